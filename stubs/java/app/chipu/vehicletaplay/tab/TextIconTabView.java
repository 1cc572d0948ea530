// Stands in for the vertical tab library app.chipu.vehicletaplay: a tab with an icon and a title.
package app.chipu.vehicletaplay.tab;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

/** Icon above the title; selecting the tab switches both to their selected look. */
public class TextIconTabView extends TabView {
    private final ImageView iconView;
    private final TextView titleView;
    private TabAttributes.Title title = new TabAttributes.Title();
    private TabAttributes.Icon icon = new TabAttributes.Icon();
    private boolean checked;

    public TextIconTabView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        setPadding(pad, pad, pad, pad);
        iconView = new ImageView(context);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        addView(iconView);
        addView(titleView);
    }

    @Override
    public TabView setTitle(TabAttributes.Title title) {
        this.title = title;
        titleView.setText(title.content);
        if (title.textSizeSp > 0) titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, title.textSizeSp);
        refresh();
        return this;
    }

    @Override
    public TabView setIcon(TabAttributes.Icon icon) {
        this.icon = icon;
        LayoutParams params = (LayoutParams) iconView.getLayoutParams();
        params.bottomMargin = icon.marginPx;
        refresh();
        return this;
    }

    @Override
    public TabView setTabBackground(int resId) {
        setBackgroundResource(resId);
        return this;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        setSelected(checked);
        refresh();
    }

    private void refresh() {
        titleView.setTextColor(checked ? title.selectedColor : title.normalColor);
        int res = checked ? icon.selectedRes : icon.normalRes;
        if (res != 0) iconView.setImageResource(res);
    }
}
