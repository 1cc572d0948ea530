// Stands in for the vertical tab library app.chipu.vehicletaplay (a repackaged VerticalTabLayout): a plain tab strip.
package app.chipu.vehicletaplay;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.chipu.vehicletaplay.c.d;
import app.chipu.vehicletaplay.tab.TabView;

/**
 * Tabs stacked from the top. The first tab added is selected; a tap selects a tab and tells the
 * listeners (a: selected, b: tapped again while selected).
 */
public class VerticalTabLayout extends LinearLayout {
    private final List<b> listeners = new ArrayList<>();
    private d selected;

    public VerticalTabLayout(Context context) {
        this(context, null);
    }

    public VerticalTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Adds a tab. */
    public void a(final TabView tab) {
        addView(tab, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (selected == null) {
            selected = tab;
            tab.setChecked(true);
        }
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = indexOfChild(tab);
                if (tab == selected) {
                    for (b listener : listeners) listener.b(tab, position);
                    return;
                }
                selected.setChecked(false);
                selected = tab;
                tab.setChecked(true);
                for (b listener : listeners) listener.a(tab, position);
            }
        });
    }

    /** Adds a tab listener. */
    public void a(b listener) {
        listeners.add(listener);
    }

    /** Tab listener: a = selected, b = reselected. */
    public interface b {
        void a(d tab, int position);

        void b(d tab, int position);
    }
}
