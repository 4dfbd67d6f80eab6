// Stand-in for the SwipeMenuListView library (com.baoyz, not served by a registry): a left swipe on a row shows
// that row's menu in a popup over the row's right end; a tap on an item reports it to the listener.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /** @return true to keep the menu open */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private PopupWindow popup;
    private SwipeMenu openMenu;
    private int openPosition = INVALID_POSITION;
    private float downX, downY;
    private int downPosition = INVALID_POSITION;
    private boolean swiping;

    public SwipeMenuListView(Context context) {
        super(context);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float dx = downX - ev.getX();
                if (!swiping && downPosition != INVALID_POSITION
                        && dx > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && dx > Math.abs(ev.getY() - downY)) {
                    swiping = true;
                    // the row's own click and long press must not fire
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    openMenu(downPosition);
                }
                break;
        }
        return swiping || super.dispatchTouchEvent(ev);
    }

    /** Shows the menu of the row at this adapter position (what a left swipe does). */
    public void openMenu(int position) {
        closeMenu();
        if (menuCreator == null) {
            return;
        }
        SwipeMenu menu = new SwipeMenu();
        menuCreator.create(menu);

        View row = getChildAt(position - getFirstVisiblePosition());
        View anchor = row != null ? row : this;
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < menu.items.size(); i++) {
            SwipeMenuItem item = menu.items.get(i);
            TextView view = new TextView(getContext());
            view.setBackground(item.background);
            view.setCompoundDrawablesWithIntrinsicBounds(null, item.icon, null, null);
            view.setText(item.title);
            view.setGravity(Gravity.CENTER);
            final int index = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickMenuItem(index);
                }
            });
            content.addView(view, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        int height = anchor.getHeight() > 0 ? anchor.getHeight() : ViewGroup.LayoutParams.WRAP_CONTENT;
        // The menu is shown in a focusable PopupWindow over the row's right end, unlike the
        // library, which builds the menu into each row and reveals it by sliding the row's content
        // aside.
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, height, true);
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popup = null;
                openMenu = null;
                openPosition = INVALID_POSITION;
            }
        });
        openMenu = menu;
        openPosition = position;
        popup.showAsDropDown(anchor, 0, -anchor.getHeight(), Gravity.END);
    }

    /** A tap on item index of the open menu: reports it, then closes the menu unless the listener returns true. */
    public void clickMenuItem(int index) {
        if (openMenu == null) {
            return;
        }
        boolean keepOpen = menuItemClickListener != null
                && menuItemClickListener.onMenuItemClick(openPosition, openMenu, index);
        if (!keepOpen) {
            closeMenu();
        }
    }

    private void closeMenu() {
        if (popup != null) {
            popup.dismiss();
        }
    }
}
