// Stand-in for the SwipeMenuListView library (com.baoyz, not served by a registry): one menu item (background, width, icon, title).
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {

    private final Context context;
    Drawable background;
    Drawable icon;
    int width;
    String title;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    /** Sets the background. */
    public void setBackground(Drawable background) {
        this.background = background;
    }

    /** Sets the width in pixels. */
    public void setWidth(int width) {
        this.width = width;
    }

    /** Sets the icon from a drawable resource. */
    public void setIcon(int iconRes) {
        this.icon = context.getResources().getDrawable(iconRes);
    }

    /** Sets the word shown under the icon. */
    public void setTitle(String title) {
        this.title = title;
    }
}
