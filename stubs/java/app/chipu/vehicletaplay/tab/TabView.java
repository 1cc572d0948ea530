// Stands in for the vertical tab library app.chipu.vehicletaplay: the tab built by callers.
package app.chipu.vehicletaplay.tab;

import android.content.Context;

import app.chipu.vehicletaplay.c.d;

/** A tab with a title, an icon and a background; each setter returns the tab. */
public abstract class TabView extends d {

    public TabView(Context context) {
        super(context);
    }

    public abstract TabView setTitle(TabAttributes.Title title);

    public abstract TabView setIcon(TabAttributes.Icon icon);

    public abstract TabView setTabBackground(int resId);
}
