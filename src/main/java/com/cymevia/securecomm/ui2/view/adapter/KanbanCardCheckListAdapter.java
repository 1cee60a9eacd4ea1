/*
 * Shows a card's checklist in a RecyclerView, with one row per CheckBean and, when editable, one
 * extra trailing row for typing a new item. Rows below list.size() are check rows and the row at
 * list.size() is the add row; getItemCount adds offset so that row exists only in editable mode.
 * Each KanbanCheckItemHolder sends checkbox taps, Enter presses and focus loss to the adapter's
 * single CheckItemListener. That listener edits the bound CheckBean in place, restyles the row and
 * reports the change through the KanbanCheckItemListener given to setCheckListener. Adding an item
 * is only reported, so the caller must supply a new list through setDataList.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class KanbanCardCheckListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = KanbanCardCheckListAdapter.class.getName();

    private Context mContext;

    private List<BoardCardItem.CheckBean> list;

    private boolean isEditable;

    private KanbanCheckItemListener mKanbanCheckClickListener;

    /**
     * One-shot flag set by setDataList and consumed on the next bind of the add row, which empties
     * that row's text and resets the flag; later binds keep whatever is typed.
     */
    private boolean isClearEditText;

    /**
     * Count of rows beyond the list: 1 for the add row when editable, 0 otherwise. For example, 3
     * items in editable mode give 4 rows, and the last is the add row.
     */
    private int offset = 1;

    /**
     * In create mode, holders are built with isCheckable false, so tapping the check frame does
     * nothing, and onFocusLeave saves text even for items whose id is -1.
     */
    private boolean isCreateMode;

    public static final int VIEW_TYPE_CHECK_ITEM = 0;
    public static final int VIEW_TYPE_ADD_ITEM = 1;


    /**
     * Shared by every holder. Holders pass their current position and the listener reads and
     * mutates the matching element of list directly.
     */
    private CheckItemListener mListener = new CheckItemListener() {
        @Override
        public void onCheckClick(KanbanCheckItemHolder holder, int position) {

            BoardCardItem.CheckBean item = getItem(position);
            // Items with id -1 cannot be toggled; a tap on them changes neither the bean, the row
            // nor the outside listener.
            if (item.getItemId() != -1) {
                boolean isChecked = !item.isChecked();

                // The bean stores the state as an int, so true is written as 1 and false as 0.
                item.setChecked(isChecked ? 1 : 0);
                // The box view is set directly instead of rebinding the row. Focus is then moved
                // to focusFrame after 200 ms on the main thread, so if the text field had focus it
                // loses it and its focus-loss handling runs.
                holder.checkItemBox.setChecked(isChecked);
                // delay and then focus
                Observable.timer(200, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> holder.focusFrame.requestFocus());

                // OR adds the strike-through bit and AND with its complement clears only that bit,
                // so other paint flags on the text stay as they were.
                if (isChecked) {
                    holder.checkItemText.setPaintFlags(holder.checkItemText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    holder.checkItemText.setPaintFlags(holder.checkItemText.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                }
                // Local changes are kept even when no outside listener is set; only the report is
                // skipped.
                if (mKanbanCheckClickListener != null) {
                    mKanbanCheckClickListener.modifyCheckItemValue(position, isChecked);
                }
            }
        }

        /**
         * Called when Enter is pressed in the item text.
         * @param position
         */
        @Override
        public void onKeyDown(KanbanCheckItemHolder holder, int position) {
            BoardCardItem.CheckBean item = getItem(position);
            String text = holder.checkItemText.getText().toString();
            // Enter on empty text is ignored, so a blank title is never saved and a blank item is
            // never added.
            if (text.isEmpty()) {
                return;
            }
            if (getItemViewType(position) == VIEW_TYPE_CHECK_ITEM) {
                // For a check row whose id is -1, the typed text is thrown away and the stored
                // title is shown again.
                if (item.getItemId() == -1) {
                    holder.checkItemText.setText(item.getTitle());
                } else {
                    // The bean's title is updated before the listener is told, so a later rebind
                    // shows the new text.
                    item.setTitle(text);
                    if (mKanbanCheckClickListener != null) {
                        mKanbanCheckClickListener.modifyCheckItemText(position, text);
                    }
                }
            } else if (getItemViewType(position) == VIEW_TYPE_ADD_ITEM) {
                // Here getItem returned a fresh placeholder bean. The field is cleared and the
                // text is handed to addCheckItem only when a listener is set; without one the
                // typed text stays in the field.
                if (mKanbanCheckClickListener != null) {
                    holder.checkItemText.setText("");
                    mKanbanCheckClickListener.addCheckItem(text);
                }
            }
        }

        @Override
        public void onFocusLeave(KanbanCheckItemHolder holder, int position) {

            // getAdapterPosition gives -1 (RecyclerView.NO_POSITION) when the holder is no longer
            // tied to an adapter item, so nothing is saved in that case.
            if (position == -1) {
                return;
            }

            BoardCardItem.CheckBean item = getItem(position);
            // Only check rows register focus loss, so this item comes from list. Outside create
            // mode, items with id -1 revert to their stored title.
            if (item.getItemId() == -1 && !isCreateMode) {
                holder.checkItemText.setText(item.getTitle());
            } else {
                String text = holder.checkItemText.getText().toString();
                // Blank text restores the old title instead of saving it. Text equal to the
                // current title is not reported, so simply leaving an unchanged row sends no
                // modify call.
                if (text.isEmpty()) {
                    holder.checkItemText.setText(item.getTitle());
                } else if (!text.equals(item.getTitle())) {
                    item.setTitle(text);
                    if (mKanbanCheckClickListener != null) {
                        mKanbanCheckClickListener.modifyCheckItemText(position, text);
                    }
                }
            }
        }
    };

    public KanbanCardCheckListAdapter(Context context, List<BoardCardItem.CheckBean> list, boolean isEditable) {
        // Defaults to non-create mode.
        this(context, list, isEditable, false);
    }


    public KanbanCardCheckListAdapter(Context context, List<BoardCardItem.CheckBean> list, boolean isEditable, boolean isCreateMode) {
        this.list = list;
        this.mContext = context;
        this.isEditable = isEditable;
        this.isCreateMode = isCreateMode;
        this.offset = isEditable ? 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_kanban_check_item, parent, false);
        // Both row types use one layout. The holder wires listeners according to viewType, and
        // isCheckable is the inverse of create mode.
        return new KanbanCheckItemHolder(view, viewType, isEditable, !isCreateMode, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
       this.onBindHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Payloads are only logged; the row is always fully rebound.
        Log.i(TAG, "payload "+payloads.toString());
        this.onBindHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return this.list.size() + offset;
    }

    public BoardCardItem.CheckBean getItem(int position) {
        // Positions at or past the list size stand for the add row and get a new empty CheckBean
        // on every call, so changes made to it are not kept.
        if (position < this.list.size()) {
            return this.list.get(position);
        }
        // add Button
        return new BoardCardItem.CheckBean();
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on position: 2 items make positions 0 and 1 check rows and
        // position 2 the add row.
        if (position < this.list.size()) {
            return VIEW_TYPE_CHECK_ITEM;
        } else {
            return VIEW_TYPE_ADD_ITEM;
        }
    }

    private void onBindHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        KanbanCheckItemHolder vh = (KanbanCheckItemHolder) holder;
        if (getItemViewType(position) == VIEW_TYPE_ADD_ITEM) {
            // The add row shows its plus image and hint. Its checkbox visibility is left to the
            // row's focus listener.
            vh.addItemImg.setVisibility(View.VISIBLE);
            if (isClearEditText) {
                vh.checkItemText.setText("");
                isClearEditText = false;
            }
            vh.checkItemText.setHint(R.string.item_add_item);
        } else {
            // Holders are created per view type, so a check-row holder is only rebound as a check
            // row and its box must be shown here.
            BoardCardItem.CheckBean item = this.list.get(position);
            vh.checkItemBox.setVisibility(View.VISIBLE);
            vh.checkItemText.setText(item.getTitle());
            vh.checkItemBox.setChecked(item.isChecked());
            if (item.isChecked()) {
                vh.checkItemText.setPaintFlags(vh.checkItemText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                vh.checkItemText.setPaintFlags(vh.checkItemText.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
            }
        }
    }

    public void setDataList(List<BoardCardItem.CheckBean> list) {
        // The caller's list is kept by reference, so the outside code and this adapter share it,
        // and the checklist listener's edits appear in it.
        this.list = list;
        this.isClearEditText = true;
        notifyDataSetChanged();
    }

    /**
     * Lets callers convert between adapter positions and list indexes; the add row sits at list
     * index list.size().
     */
    public int getOffset() {
        return offset;
    }

    public List<BoardCardItem.CheckBean> getDataList() {
        // Returns the same list that the checklist listener edits in place.
        return list;
    }

    public void setCheckListener(KanbanCheckItemListener listener) {
        this.mKanbanCheckClickListener = listener;
    }


    /**
     * Listeners are attached once when the holder is created. Each event reads the holder's
     * position at that moment, so a recycled holder reports the row it currently shows.
     */
    public static class KanbanCheckItemHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        CheckBox checkItemBox;
        ImageView addItemImg;
        EditText checkItemText;
        ViewGroup mainView;
        /**
         * The row kind this holder was built for, which decides the listeners it gets.
         */
        int itemViewType;
        ViewGroup checkFrame;
        ViewGroup focusFrame;

        public KanbanCheckItemHolder(@NonNull View itemView, int itemViewType, boolean isEditable, boolean isCheckable, CheckItemListener clickListener) {
            super(itemView);

            this.itemViewType = itemViewType;
            mainView = itemView.findViewById(R.id.mainView);
            checkItemBox = itemView.findViewById(R.id.checkItemBox);
            addItemImg = itemView.findViewById(R.id.addItemImg);
            checkItemText = itemView.findViewById(R.id.checkItemText);
            checkFrame = itemView.findViewById(R.id.checkFrame);
            focusFrame = itemView.findViewById(R.id.focusFrame);

            // When not editable the text is disabled and no listeners are attached, so every row
            // is read-only.
            if (!isEditable) {
                checkItemText.setEnabled(false);
                return;
            }

            if (itemViewType == VIEW_TYPE_CHECK_ITEM) {

                // Only check rows get the long-press context menu, which offers deletion.
                itemView.setOnCreateContextMenuListener(this);

                checkFrame.setOnClickListener(v -> {
                    // When not checkable, taps on the frame are swallowed without any change.
                    if (isCheckable) {
                        clickListener.onCheckClick(KanbanCheckItemHolder.this, getLayoutPosition());
                    }
                });

                checkItemText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean b) {
                        if (!b) {
                            // Passes getAdapterPosition, which may be -1; onFocusLeave returns
                            // early for that value.
                            clickListener.onFocusLeave(KanbanCheckItemHolder.this, getAdapterPosition());
                        }
                    }
                });
            } else if (itemViewType == VIEW_TYPE_ADD_ITEM) {
                checkItemText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean b) {
                        // While focused, the add row shows the checkbox in place of the plus
                        // image.
                        checkItemBox.setVisibility(b ? View.VISIBLE : View.GONE);
                        addItemImg.setVisibility(b ? View.GONE : View.VISIBLE);
                        // On focus loss the typed text is cleared, so text not sent with Enter is
                        // dropped, and the hint gets its green color again.
                        if (b) {
                            ((EditText) v).setHintTextColor(Tools.getAttrColor(itemView.getContext(), R.attr.color_text_hint));
                        } else {
                            ((EditText) v).setText("");
                            ((EditText) v).setHintTextColor( itemView.getContext().getColor(R.color.colorGreen_009632));
                        }
                    }
                });
            }

            checkItemText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the ACTION_DOWN of Enter is handled and consumed, so the field never
                    // gets that newline; every other key event is passed on.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        //處理事件
                        if (keyCode == KeyEvent.KEYCODE_ENTER) {
                            clickListener.onKeyDown(KanbanCheckItemHolder.this, getLayoutPosition());
                            return true;
                        }
                    }
                    return false;
                }
            });
        }


        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {

            Bundle bundle = new Bundle();
            // The menu item's Intent carries a bundle under "data" holding the row position and a
            // "checkItem" data type for whoever handles the Delete choice.
            bundle.putInt("position", getLayoutPosition());  //儲存內容
            bundle.putString("data_type", "checkItem");
            Intent i = new Intent();
            i.putExtra("data",bundle);  //放入KEY名稱及bundle項目
            menu.add(0, v.getId(), 0, R.string.btn_delete)
                    .setIntent(i);

            // Moving focus off the text before the menu shows runs onFocusLeave, so pending edits
            // are saved first.
            if (checkItemText.hasFocus()) {
                focusFrame.requestFocus();
            }
        }
    }


    /**
     * Outward callbacks. Positions are adapter positions, which equal list indexes for check rows.
     */
    public interface KanbanCheckItemListener {
        void modifyCheckItemValue(int position, boolean checked);
        void modifyCheckItemText(int position, String text);
        void addCheckItem(String checkItem);
    }


    /**
     * Holder-to-adapter callbacks that mRow events are routed through before any outside listener
     * sees them.
     */
    public interface CheckItemListener {
        void onCheckClick(KanbanCheckItemHolder holder, int position);
        void onKeyDown(KanbanCheckItemHolder holder, int position);
        void onFocusLeave(KanbanCheckItemHolder holder, int position);
    }

}
