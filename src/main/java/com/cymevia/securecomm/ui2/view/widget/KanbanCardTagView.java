/*
 * Lays out a card's tags as a single horizontal row of labelled chips that fits the measured
 * width. Each onMeasure pass clears the container and rebuilds the row. A scratch chip measures
 * each tag in turn, summing widths until the row would overflow. Tags are then dropped so that a
 * "+N" chip for the hidden ones also fits. Each shown chip gets a default background for color 0
 * and a theme color looked up by name otherwise.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.List;

public class KanbanCardTagView extends LinearLayout {
    private final String TAG = KanbanCardTagView.class.getSimpleName();
    private FrameLayout kanbanTagContainer;
    private Context context;
    /**
     * Latest measured width, which the fitting loop compares its running sum against.
     */
    private int measureWidth;
    private List<BoardCardItem.TagBean> tagBeans;
    private ConstantUtil.KanbanDisplayMode displayMode;

    public KanbanCardTagView(Context context) {
        super(context);
        init();
    }

    public KanbanCardTagView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KanbanCardTagView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Only this constructor sets the tag list, context and mode that onMeasure relies on.
     */
    public KanbanCardTagView(Context context, List<BoardCardItem.TagBean> tags, ConstantUtil.KanbanDisplayMode displayMode) {
        super(context);
        this.tagBeans = tags;
        this.context = context;
        this.displayMode = displayMode;
        init();
    }

    private void init(){
        View view = inflate(getContext(), R.layout.kanban_card_tags_layout,this);
        kanbanTagContainer = view.findViewById(R.id.kanbanTagContainer);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureWidth  = MeasureSpec.getSize(widthMeasureSpec);
        // Clearing before rebuilding keeps one row in the container no matter how often the parent
        // measures.
        kanbanTagContainer.removeAllViews();
        addDelegatesLayout(kanbanTagContainer, tagBeans);
    }

    private void addDelegatesLayout(FrameLayout kanbanCardWatcherContainer, List<BoardCardItem.TagBean> tags) {
        LinearLayout outLayout =new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        outLayout.setLayoutParams(layoutParams);
        outLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Margin on each side of a chip; it is counted twice per chip when summing widths.
        int margin = Tools.dpToPx(3);

        int canShowCount = 0;
        int moreTxtShowCount = 0;

        //计算可显示数量
        TextView textView = LayoutInflater.from(context).inflate(R.layout.kanban_card_tag_layout, kanbanCardWatcherContainer, false).findViewById(R.id.kanbanCardTagTxt);
        int sumWidth = 0;
        // Stops after the first tag that makes the sum reach the width, so that tag is counted in
        // canShowCount and sumWidth even though it does not fit. For example, with width 200 px,
        // margin 3 px and chip widths 50, 60, 70, 40, the sums run 56, 122, 198, 244, leaving
        // canShowCount at 4.
        for (; sumWidth < measureWidth && canShowCount < tags.size(); canShowCount++) {
            int size = getTextMeasureWidth(textView, tags.get(canShowCount).getTitle());
            sumWidth += (margin * 2 + size);
        }
        if (canShowCount > 0 && sumWidth >= measureWidth) {  // 计算+x的时候需要判断布局是否溢出, 是否需要-1显示(例如：+9 ---> +10)
            canShowCount = canShowCount - 1;  // 计算+x 的时候需要考虑+x本身占据宽度
            moreTxtShowCount = tags.size() - canShowCount;
            String moreCountStr = getMoreTextCountStr(moreTxtShowCount);
            // Clears the minimum width so the badge is measured at its text width rather than at
            // any minimum the chip layout sets.
            textView.setMinWidth(0);
            // Operands are evaluated left to right, so getMeasuredWidth still holds the
            // overflowing tag's width before the badge is measured; the total is the kept tags
            // plus the badge. Continuing the example with 5 tags and a 24 px "+2" badge: 244 - 46
            // + 24 + 6 = 228 > 200, so one more tag goes, leaving two chips and "+3".
            if (sumWidth - (textView.getMeasuredWidth() + margin * 2) + getTextMeasureWidth(textView, moreCountStr) + margin * 2 > measureWidth) {
                canShowCount = canShowCount - 1;
                moreTxtShowCount = tags.size() - canShowCount;
            }
        }
        // moreTxtShowCount stays 0 unless the loop overflowed, and in that case the else branch
        // adds every tag.
        if (moreTxtShowCount > 0) {
            for (int i = 0; i < canShowCount; i++) {
                View view = LayoutInflater.from(context).inflate(R.layout.kanban_card_tag_layout, kanbanCardWatcherContainer, false);
                TextView txt = view.findViewById(R.id.kanbanCardTagTxt);
                setTagTxtByDisplayMode(txt, displayMode);
                BoardCardItem.TagBean bean = tags.get(i);
                txt.setText(bean.getTitle());
                int beanColor = bean.getColor();
                // A nonzero color is resolved as a theme attribute named chat_bubble_ followed by
                // the number.
                String colorTag = "chat_bubble_" + beanColor;
                if (beanColor == 0){  // 0就直接使用缺省值
                    txt.setBackgroundResource(R.drawable.item_tag_background);
                } else {
                    int txtColor = Tools.getAttrColorByName(context, colorTag);
                    txt.setBackground(Tools.getCustomDialog(txtColor, 100, 100, 100, 100));
                }
                outLayout.addView(view);
            }
            // The badge chip gets no colored background, and its text comes from
            // getMoreTextCountStr.
            View view = LayoutInflater.from(context).inflate(R.layout.kanban_card_tag_layout, kanbanCardWatcherContainer, false);
            TextView txt = view.findViewById(R.id.kanbanCardTagTxt);
            txt.setMinWidth(0);
            txt.setVisibility(VISIBLE);
            txt.setText(getMoreTextCountStr(moreTxtShowCount));
            setTagTxtByDisplayMode(txt, displayMode);
            outLayout.addView(view);

        } else {
            for (int i = 0; i < tags.size(); i++) {
                View view = LayoutInflater.from(context).inflate(R.layout.kanban_card_tag_layout, kanbanCardWatcherContainer, false);
                TextView txt = view.findViewById(R.id.kanbanCardTagTxt);
                setTagTxtByDisplayMode(txt, displayMode);
                BoardCardItem.TagBean bean = tags.get(i);
                txt.setText(bean.getTitle());
                int beanColor = bean.getColor();
                String colorTag = "chat_bubble_" + beanColor;
                if (beanColor == 0){  // 0就直接使用缺省值
                    txt.setBackgroundResource(R.drawable.item_tag_background);
                } else {
                    int txtColor = Tools.getAttrColorByName(context, colorTag);
                    txt.setBackground(Tools.getCustomDialog(txtColor, 100, 100, 100, 100));
                }
                outLayout.addView(view);
            }
        }
        // Any earlier row was already removed by onMeasure, so this is the only row in the
        // container.
        kanbanCardWatcherContainer.addView(outLayout);
    }

    private String  getMoreTextCountStr(int count) {
        // Only counts above 99 collapse to 99+, so a count of exactly 99 still shows +99.
        return count > 99 ? "99+" : "+" + count;
    }

    /**
     * Applies the mode's text size first so the width matches what the chip will show. measure(0,
     * 0) passes unspecified specs, which yields the text's natural width.
     */
    private int getTextMeasureWidth(TextView view, String text) {
        setTagTxtByDisplayMode(view, displayMode);
        view.setText(text);
        view.measure(0, 0);
        return view.getMeasuredWidth();
    }

    /**
     * 根据展示模式设置文字大小
     * @param textView
     * @param displayMode
     */
    private void setTagTxtByDisplayMode(TextView textView, ConstantUtil.KanbanDisplayMode displayMode) {
        switch (displayMode) {
            case NORMAL:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);  // 普通模式卡片标签文字大小
                break;
            case SMALL:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8); // 小尺寸模式卡片标签文字大小
                break;
            case NORMAL_GRID:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);  // 普通模式(网格)卡片标签文字大小
                break;
            case SMALL_GRID:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8); // 小尺寸模式(网格)卡片标签文字大小
                break;
        }
    }

}
