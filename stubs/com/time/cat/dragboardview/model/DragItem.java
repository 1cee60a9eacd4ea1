/*
 * Stand-in for the drag-board library's com.time.cat.dragboardview.model.DragItem (not served): one item of a
 * column.
 */
package com.time.cat.dragboardview.model;

public interface DragItem {
    int getItemIndex();

    void setItemIndex(int itemIndex);

    int getColumnIndex();

    void setColumnIndex(int columnIndex);
}
