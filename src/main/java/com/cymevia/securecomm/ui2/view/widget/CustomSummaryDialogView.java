/*
 * Hosts a one-column list of summary content in a FrameLayout, with the list height capped at the
 * value passed to init. The first init overload shows original chat or group messages depending on
 * the data model's type and hands a tapped message, typed as Object, to OnCallbackListener. The
 * second shows summary cards and hands a tapped SummaryBean to OnItemCallbackListener. onMeasure
 * uses chatMessageRecyclerView, which only the init overloads assign, so one of them must run
 * first.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.SummaryBean;
import com.cymevia.securecomm.db.data.SummaryItemBean;
import com.cymevia.securecomm.ui2.model.SummaryDataModel;
import com.cymevia.securecomm.ui2.view.adapter.SummaryCardContentAdapter;
import com.cymevia.securecomm.ui2.view.adapter.SummaryChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.adapter.SummaryGroupMessageAdapter;
import com.cymevia.securecomm.ui2.viewmodel.SummaryViewModel;

public class CustomSummaryDialogView extends FrameLayout {

    private static String TAG = CustomSummaryDialogView.class.getSimpleName();

    private String textContent = "";

    RecyclerView chatMessageRecyclerView;

    int consMaxHeight = 0;

    /**
     * Used by the first init overload; the parameter is Object so a message from either the chat
     * or the group adapter can be passed.
     */
    public interface OnCallbackListener{
        void showBottomSheet(Object summaryMessage);
    }
    /**
     * Used by the second init overload to pass the tapped SummaryBean.
     */
    public interface OnItemCallbackListener{
        void showBottomSheet(SummaryBean messageBean);
    }

    public CustomSummaryDialogView(Context context, String textContent) {
        super(context);
    }

    public CustomSummaryDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSummaryDialogView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
    }

    public void init(Context context, SummaryDataModel summaryBean, int height, OnCallbackListener onCallbackListener) {

        consMaxHeight = height;

        inflate(context, R.layout.custom_recycler_layout, this);

        chatMessageRecyclerView = findViewById(R.id.chatMessageRecyclerView);
        // This overload sets the layout manager but not setHasFixedSize, unlike the card overload
        // below.
        chatMessageRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));

        // Type 1 selects the chat message list; every other value, not only one specific second
        // type, selects the group message list.
        if(summaryBean.getDataType() == 1) {
            SummaryChatMessageAdapter summaryChatMessageAdapter = new SummaryChatMessageAdapter(summaryBean.getmOriginChatMessageList());
            summaryChatMessageAdapter.setOnItemClickListener((v, message, position) -> {
                onCallbackListener.showBottomSheet(message);
            });
            chatMessageRecyclerView.setAdapter(summaryChatMessageAdapter);
        } else {
            SummaryGroupMessageAdapter summaryGroupMessageAdapter = new SummaryGroupMessageAdapter(summaryBean.getmOriginGroupChatMessageList());
            summaryGroupMessageAdapter.setOnItemClickListener((v, message, position) -> {
                onCallbackListener.showBottomSheet(message);
            });
            chatMessageRecyclerView.setAdapter(summaryGroupMessageAdapter);
        }
    }

    /**
     * Builds the summary-card list the same way as the reminder and schedule views in this
     * package: adapter from the item's beans, one column, fixed size.
     */
    public void init(Context context,
                     SummaryItemBean summaryItemBean,
                     SummaryViewModel summaryViewModel,
                     String prompt,
                     int height,
                     OnItemCallbackListener onCallbackListener) {

        consMaxHeight = height;

        inflate(context, R.layout.custom_recycler_layout, this);

        chatMessageRecyclerView = findViewById(R.id.chatMessageRecyclerView);

        SummaryCardContentAdapter summaryCardContentAdapter = new SummaryCardContentAdapter(context, summaryItemBean.getSummaryBeans(), summaryViewModel, prompt);

        chatMessageRecyclerView.setHasFixedSize(true);
        chatMessageRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        summaryCardContentAdapter.setData(summaryItemBean.getSummaryBeans());

        // The listener is called without a null check, so a tap needs a non-null listener.
        summaryCardContentAdapter.setOnItemClickListener((v, summaryBean) -> {
            onCallbackListener.showBottomSheet(summaryBean);
        });

        chatMessageRecyclerView.setAdapter(summaryCardContentAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass gives the list's uncapped content height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ViewGroup.LayoutParams layoutParams = chatMessageRecyclerView.getLayoutParams();

        // Caps the list height. A cap of 600 with content measured at 400 gives 400; content at
        // 900 gives 600. When the cap applies, the list is measured again with the capped height.
        if(consMaxHeight > chatMessageRecyclerView.getMeasuredHeight()) {
            // Below the cap the new height is stored but no second measure runs here, so it takes
            // effect on the next measure pass.
            layoutParams.height = chatMessageRecyclerView.getMeasuredHeight();
            invalidate();
        } else {
            layoutParams.height = consMaxHeight;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
