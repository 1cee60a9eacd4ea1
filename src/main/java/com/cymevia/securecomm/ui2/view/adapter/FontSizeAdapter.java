/*
 * Lists font-size choices in a RecyclerView. Each row shows its name drawn at the size it stands
 * for, plus a checkbox ticked when its value equals currentSize. Tapping a row or its checkbox
 * makes that value current and rebinds every row so the ticks follow, and the caller reads the
 * choice back with getCurrentSize. fontSize and fontName are parallel arrays indexed by position,
 * and fontName must be at least as long as fontSize.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.FontSizeUtil;

public class FontSizeAdapter extends RecyclerView.Adapter<FontSizeAdapter.ViewHolder> {

    private int[] fontSize;
    private String[] fontName;
    private int currentSize;
    private Context context;

    /**
     * fontSize entries are offsets in sp added to this base. For example, an entry of 2 previews
     * at 16sp, converted to pixels.
     */
    private final static int BASE_SIZE = 14;

    public FontSizeAdapter(Context context, int[] fontSize, String[] fontName, int currentSize) {
        this.fontSize = fontSize;
        this.fontName = fontName;
        this.currentSize = currentSize;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_with_check, parent, false);

        // create ViewHolder

        return new ViewHolder(itemLayoutView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // Every row whose value equals currentSize is ticked, so duplicate values are ticked
        // together.
        holder.checkSelect.setChecked(fontSize[position] == currentSize);
        holder.textFontSize.setText(fontName[position]);
        holder.textFontSize.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSizeUtil.spToPixel(context, fontSize[position] + BASE_SIZE));
    }

    @Override
    public int getItemCount() {
        return fontSize.length;
    }

    public int getCurrentSize() {
        return currentSize;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textFontSize;
        CheckBox checkSelect;
        RelativeLayout itemFrame;


        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            checkSelect = itemLayoutView.findViewById(R.id.checkSelect);
            textFontSize = itemLayoutView.findViewById(R.id.textItemName);
            itemFrame = itemLayoutView.findViewById(R.id.itemFrame);
            // Sizes the row's text from the saved preference. The preview text is resized again in
            // onBindViewHolder, which runs after this constructor, so that later size wins for
            // textFontSize.
            FontSizeUtil.setTextSize(context, itemLayoutView, PreferenceUtil.getInstance().getFontSize());
            itemFrame.setOnClickListener(v -> {
                // The position is read at tap time, so the value matches the row as it is
                // currently laid out rather than as it was when the holder was created.
                currentSize = fontSize[getLayoutPosition()];
                notifyDataSetChanged();
            });

            checkSelect.setOnClickListener(v -> {
                currentSize = fontSize[getLayoutPosition()];
                notifyDataSetChanged();
            });
        }
    }
}
