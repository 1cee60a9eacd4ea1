/*
 * Stand-in for the drag-board library's com.time.cat.dragboardview.helper.DragHelper (not served). It keeps the
 * state of one drag on the board: a column of the HorizontalAdapter that owns it, or an item of one column's
 * VerticalAdapter, and carries the drop out on the adapters' data (an item can move to another column). The
 * touch tracking and floating drag shadow of the library's board view are not part of this stand-in: whatever
 * handles the gesture calls updateDraggingPosition and dropItem/dropColumn.
 */
package com.time.cat.dragboardview.helper;

import com.time.cat.dragboardview.adapter.HorizontalAdapter;
import com.time.cat.dragboardview.adapter.VerticalAdapter;
import com.time.cat.dragboardview.model.DragColumn;
import com.time.cat.dragboardview.model.DragItem;

import java.util.List;

public class DragHelper {
    private final HorizontalAdapter<?> columnAdapter;

    private VerticalAdapter<?> sourceAdapter;
    private DragItem draggingItem;
    private int draggingColumn = -1;

    public DragHelper(HorizontalAdapter<?> columnAdapter) {
        this.columnAdapter = columnAdapter;
    }

    /** Starts dragging the item at position of the given column adapter. */
    public void dragItem(VerticalAdapter<?> adapter, int position) {
        List<DragItem> data = adapter.getData();
        if (position < 0 || position >= data.size()) {
            return;
        }
        cancel();
        sourceAdapter = adapter;
        draggingItem = data.get(position);
        adapter.onDrag(position);
    }

    /** Starts dragging the column at position. */
    public void dragColumn(int position) {
        if (position < 0 || position >= columnAdapter.getData().size()) {
            return;
        }
        cancel();
        draggingColumn = position;
        columnAdapter.onDrag(position);
    }

    /** Tells the adapter of the dragged item where the finger is (screen coordinates). */
    public void updateDraggingPosition(float rawX, float rawY) {
        if (sourceAdapter != null) {
            sourceAdapter.updateDraggingPosition(rawX, rawY);
        }
    }

    /**
     * Drops the dragged item at row toRow of column toColumn: it leaves its old column's list and the target
     * column's adapter (or, when that column is not on screen, its item list) takes it.
     */
    public void dropItem(int toColumn, int toRow, float rawX, float rawY) {
        if (draggingItem == null) {
            return;
        }
        DragItem item = draggingItem;
        VerticalAdapter<?> source = sourceAdapter;
        sourceAdapter = null;
        draggingItem = null;

        List<DragColumn> columns = columnAdapter.getData();
        if (toColumn < 0 || toColumn >= columns.size()) {
            source.cancelDrag();
            return;
        }
        VerticalAdapter<?> target = columnAdapter.getColumnAdapter(toColumn);
        if (target != source) {
            int from = source.getData().indexOf(item);
            if (from >= 0) {
                source.getData().remove(from);
                source.notifyItemRemoved(from);
            }
            source.cancelDrag();
        }
        if (target != null) {
            target.onDrop(toColumn, toRow, item, rawX, rawY);
        } else {
            List<DragItem> items = columns.get(toColumn).getItemList();
            items.remove(item);
            int row = Math.max(0, Math.min(toRow, items.size()));
            items.add(row, item);
            VerticalAdapter.reindex(items, toColumn);
            columnAdapter.notifyItemChanged(toColumn);
        }
    }

    /** Drops the dragged column at toPosition. */
    public void dropColumn(int toPosition) {
        if (draggingColumn < 0) {
            return;
        }
        int from = draggingColumn;
        draggingColumn = -1;
        List<DragColumn> columns = columnAdapter.getData();
        if (from >= columns.size()) {
            return;
        }
        int to = Math.max(0, Math.min(toPosition, columns.size() - 1));
        columnAdapter.onDrop(from, to, columns.get(from));
    }

    /** Ends the current drag without moving anything. */
    public void cancel() {
        if (sourceAdapter != null) {
            sourceAdapter.cancelDrag();
        }
        sourceAdapter = null;
        draggingItem = null;
        if (draggingColumn >= 0) {
            columnAdapter.cancelDrag();
        }
        draggingColumn = -1;
    }
}
