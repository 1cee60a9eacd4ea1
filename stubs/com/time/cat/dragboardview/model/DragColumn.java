/*
 * Stand-in for the drag-board library's com.time.cat.dragboardview.model.DragColumn (no coordinate known, not
 * served): one column of the board, holding its items.
 */
package com.time.cat.dragboardview.model;

import java.util.List;

public interface DragColumn {
    int getColumnIndex();

    void setColumnIndex(int columnIndex);

    /** The column's own item list; the adapters change it in place. */
    List<DragItem> getItemList();
}
