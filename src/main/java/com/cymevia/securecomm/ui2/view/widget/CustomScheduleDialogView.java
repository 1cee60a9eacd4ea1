/*
 * Lists a schedule item's beans in one column inside a FrameLayout, with the list height held at
 * or below the height passed to init. init inflates the shared recycler layout, attaches a
 * ScheduleCardContentAdapter and routes a tapped ScheduleBean to the OnCallbackListener.
 * chatMessageRecyclerView is assigned only in init, so onMeasure depends on init having been
 * called first.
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
import com.cymevia.securecomm.db.data.ScheduleBean;
import com.cymevia.securecomm.db.data.ScheduleItemBean;
import com.cymevia.securecomm.ui2.view.adapter.ScheduleCardContentAdapter;
import com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel;

public class CustomScheduleDialogView extends FrameLayout {

    private static String TAG = CustomScheduleDialogView.class.getSimpleName();

    private String textContent = "";

    RecyclerView chatMessageRecyclerView;

    /**
     * Pixel cap for the list height; zero until init sets it.
     */
    int consMaxHeight = 0;

    public interface OnCallbackListener{
        void showBottomSheet(ScheduleBean scheduleBean);
    }

    public CustomScheduleDialogView(Context context, String textContent) {
        super(context);
    }

    public CustomScheduleDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScheduleDialogView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
    }

    /**
     * Repeated calls inflate further copies of the layout into this view.
     */
    public void init(Context context, ScheduleItemBean scheduleItemBean, ScheduleViewModel scheduleViewModel, String prompt, int height, OnCallbackListener onCallbackListener) {

        consMaxHeight = height;

        inflate(context, R.layout.custom_recycler_layout, this);

        chatMessageRecyclerView = findViewById(R.id.chatMessageRecyclerView);

        // The bean list goes to the adapter both at construction and through setData just after.
        ScheduleCardContentAdapter scheduleCardContentAdapter = new ScheduleCardContentAdapter(context, scheduleItemBean.getScheduleBeans(), scheduleViewModel, prompt);
        chatMessageRecyclerView.setHasFixedSize(true);
        // A GridLayoutManager with a span count of 1 lays rows out as a single vertical column.
        chatMessageRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        scheduleCardContentAdapter.setData(scheduleItemBean.getScheduleBeans());

        // Taps reach onCallbackListener with no null check, so init needs a non-null listener.
        scheduleCardContentAdapter.setOnItemClickListener((v, scheduleBean) -> {
            onCallbackListener.showBottomSheet(scheduleBean);
        });

        chatMessageRecyclerView.setAdapter(scheduleCardContentAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the current params first so the list's own content height is known before
        // capping.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ViewGroup.LayoutParams layoutParams = chatMessageRecyclerView.getLayoutParams();

        // Caps the list height. With a cap of 600 and content measured at 400 the list gets 400;
        // at 900 it gets 600. The params change after measuring, so the view is measured again
        // with them.
        if(consMaxHeight > chatMessageRecyclerView.getMeasuredHeight()) {
            layoutParams.height = chatMessageRecyclerView.getMeasuredHeight();
            invalidate();
        } else {
            layoutParams.height = consMaxHeight;
            invalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
