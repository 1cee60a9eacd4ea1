/*
 * Abstract data binding for the main_function_frame layout. It holds final references to the
 * layout's views, to seven nested bindings of included layouts, and to a chat room view model. The
 * constructor receives every reference already resolved by a subclass and stores it. It also
 * registers each nested binding with setContainedBinding so that binding runs as a child of this
 * one. The static inflate and bind overloads all end in ViewDataBinding calls that return an
 * instance of the concrete subclass. setViewModel is left to that subclass, and getViewModel reads
 * the shared protected field.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel;

/**
 * Left abstract so the concrete subclass can supply the view lookup and setViewModel; callers
 * normally obtain an instance through inflate or bind rather than a constructor.
 */
public abstract class MainFunctionFrameBinding extends ViewDataBinding {
    /**
     * A nested binding for an included layout, not a plain view. Like the other six fields typed
     * as bindings, the constructor registers it as a contained binding.
     */
    @NonNull
    public final AtFunctionFrameBinding atFunctionFrame;

    @NonNull
    public final BotMenuLayoutBinding botMenuLayout;

    @NonNull
    public final Button bottomActionBtn;

    @NonNull
    public final Button btnUnBlock;

    @NonNull
    public final CalendarView calendarView;

    @NonNull
    public final LinearLayout chatFrame;

    @NonNull
    public final ChatroomBottomLayoutBinding chatroomBottomLayout;

    @NonNull
    public final RelativeLayout chatroomMainBottom;

    @NonNull
    public final ChatroomFeatureBarBinding featureBarLayout;

    @NonNull
    public final FrameQuoteLayoutBinding frameQuote;

    @NonNull
    public final FrameLayout frameTopFunction;

    @NonNull
    public final ImageView imageMap;

    @NonNull
    public final FrameLayout imageMapMenuFrame;

    /**
     * The subclass fills this from slot 0 of its mapped views, which is the root view passed to
     * mapBindings.
     */
    @NonNull
    public final RelativeLayout mainFunctionFrame;

    @NonNull
    public final RelativeLayout quickChatActionLayout;

    @NonNull
    public final LinearLayout quickChatLayout;

    @NonNull
    public final QuickChatContentLayoutBinding quickChatMaskLayout;

    @NonNull
    public final FrameLayout recordVoiceFrame;

    @NonNull
    public final RecordVoiceLayoutBinding recordVoiceLayout;

    @NonNull
    public final ImageButton searchFeatureCalendarImgBtn;

    @NonNull
    public final ImageButton searchFeatureDown;

    @NonNull
    public final LinearLayout searchFeatureLayout;

    @NonNull
    public final TextView searchFeatureMonthTxt;

    @NonNull
    public final TextView searchFeatureNumberTxt;

    @NonNull
    public final TextView searchFeatureTotalTxt;

    @NonNull
    public final ImageButton searchFeatureUp;

    @NonNull
    public final TextView searchFeatureYearTxt;

    @Bindable
    protected ChatRoomViewModel mViewModel;

    /**
     * _localFieldCount is how many observable fields the base class tracks, and the subclass
     * passes 7, one per nested binding. Parameters follow the alphabetical order of the field
     * names. Several share a type, so two swapped arguments still compile but wire the wrong view.
     */
    protected MainFunctionFrameBinding(Object _bindingComponent, View _root, int _localFieldCount,
            AtFunctionFrameBinding atFunctionFrame, BotMenuLayoutBinding botMenuLayout, Button bottomActionBtn,
            Button btnUnBlock, CalendarView calendarView, LinearLayout chatFrame,
            ChatroomBottomLayoutBinding chatroomBottomLayout, RelativeLayout chatroomMainBottom,
            ChatroomFeatureBarBinding featureBarLayout, FrameQuoteLayoutBinding frameQuote,
            FrameLayout frameTopFunction, ImageView imageMap, FrameLayout imageMapMenuFrame,
            RelativeLayout mainFunctionFrame, RelativeLayout quickChatActionLayout, LinearLayout quickChatLayout,
            QuickChatContentLayoutBinding quickChatMaskLayout, FrameLayout recordVoiceFrame,
            RecordVoiceLayoutBinding recordVoiceLayout, ImageButton searchFeatureCalendarImgBtn,
            ImageButton searchFeatureDown, LinearLayout searchFeatureLayout, TextView searchFeatureMonthTxt,
            TextView searchFeatureNumberTxt, TextView searchFeatureTotalTxt, ImageButton searchFeatureUp,
            TextView searchFeatureYearTxt) {
        // ViewDataBinding sizes its table of local field listeners from _localFieldCount.
        super(_bindingComponent, _root, _localFieldCount);
        this.atFunctionFrame = atFunctionFrame;
        // setContainedBinding marks this binding as the child's container, so a rebind the child
        // requests is routed through this parent instead of being scheduled on its own.
        setContainedBinding(this.atFunctionFrame);
        this.botMenuLayout = botMenuLayout;
        setContainedBinding(this.botMenuLayout);
        this.bottomActionBtn = bottomActionBtn;
        this.btnUnBlock = btnUnBlock;
        this.calendarView = calendarView;
        this.chatFrame = chatFrame;
        this.chatroomBottomLayout = chatroomBottomLayout;
        setContainedBinding(this.chatroomBottomLayout);
        this.chatroomMainBottom = chatroomMainBottom;
        this.featureBarLayout = featureBarLayout;
        setContainedBinding(this.featureBarLayout);
        this.frameQuote = frameQuote;
        setContainedBinding(this.frameQuote);
        this.frameTopFunction = frameTopFunction;
        this.imageMap = imageMap;
        this.imageMapMenuFrame = imageMapMenuFrame;
        this.mainFunctionFrame = mainFunctionFrame;
        this.quickChatActionLayout = quickChatActionLayout;
        this.quickChatLayout = quickChatLayout;
        this.quickChatMaskLayout = quickChatMaskLayout;
        setContainedBinding(this.quickChatMaskLayout);
        this.recordVoiceFrame = recordVoiceFrame;
        this.recordVoiceLayout = recordVoiceLayout;
        setContainedBinding(this.recordVoiceLayout);
        this.searchFeatureCalendarImgBtn = searchFeatureCalendarImgBtn;
        this.searchFeatureDown = searchFeatureDown;
        this.searchFeatureLayout = searchFeatureLayout;
        this.searchFeatureMonthTxt = searchFeatureMonthTxt;
        this.searchFeatureNumberTxt = searchFeatureNumberTxt;
        this.searchFeatureTotalTxt = searchFeatureTotalTxt;
        this.searchFeatureUp = searchFeatureUp;
        this.searchFeatureYearTxt = searchFeatureYearTxt;
    }

    /**
     * Implemented by the subclass; MainFunctionFrameBindingImpl stores the model in mViewModel.
     */
    public abstract void setViewModel(@Nullable ChatRoomViewModel viewModel);

    @Nullable
    public ChatRoomViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * Uses the default DataBindingComponent and delegates to the four-argument overload.
     */
    @NonNull
    public static MainFunctionFrameBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static MainFunctionFrameBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        // inflateInternal inflates R.layout.main_function_frame into root, attaching it only when
        // attachToRoot is true, and returns the binding created for that view tree.
        return ViewDataBinding.<MainFunctionFrameBinding>inflateInternal(inflater, R.layout.main_function_frame, root, attachToRoot, component);
    }

    @NonNull
    public static MainFunctionFrameBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attachment, through the two-argument overload below.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static MainFunctionFrameBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // With a null root, LayoutInflater does not apply a parent's layout params to the inflated
        // root at inflate time.
        return ViewDataBinding.<MainFunctionFrameBinding>inflateInternal(inflater, R.layout.main_function_frame, null, false, component);
    }

    /**
     * Takes a view already inflated from main_function_frame and uses the default component.
     */
    public static MainFunctionFrameBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static MainFunctionFrameBinding bind(@NonNull View view, @Nullable Object component) {
        // Looks up or creates the binding for the existing view through ViewDataBinding's
        // layout-id route, then casts it to this type.
        return (MainFunctionFrameBinding)bind(component, view, R.layout.main_function_frame);
    }
}
