// Stands in for the vertical tab library app.chipu.vehicletaplay: the tab type its listener receives.
package app.chipu.vehicletaplay.c;

import android.content.Context;
import android.widget.LinearLayout;

/** A tab of VerticalTabLayout; checked means selected. */
public abstract class d extends LinearLayout {

    public d(Context context) {
        super(context);
    }

    public abstract void setChecked(boolean checked);
}
