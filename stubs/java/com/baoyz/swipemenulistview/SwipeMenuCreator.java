// Stand-in for the SwipeMenuListView library (com.baoyz, not served by a registry): fills the menu of a row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
