/*
 * Declares the views of item_schedule_prompt (two text views, two image views and a
 * RelativeLayout) and one bindable ChatRoomViewModel. The subclass passes those views to the
 * constructor. Outside code gets the binding through the static inflate or bind methods, each of
 * which ends in a ViewDataBinding call keyed by R.layout.item_schedule_prompt and returns this
 * type.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

/**
 * Data-binding class for the item_schedule_prompt layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class ItemSchedulePromptBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.TextView schedulePromptCountTxt;
    @NonNull
    public final android.widget.ImageView schedulePromptImg;
    @NonNull
    public final android.widget.RelativeLayout schedulePromptLayout;
    @NonNull
    public final android.widget.TextView schedulePromptTxt;
    @NonNull
    public final android.widget.ImageView signArrowRight;

    /**
     * Unlike the schedule item bindings, this one's variable is a ChatRoomViewModel; setViewModel
     * is abstract, so what storing it does depends on the subclass.
     */
    @Bindable
    protected com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel mViewModel;

    protected ItemSchedulePromptBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.TextView schedulePromptCountTxt,
        android.widget.ImageView schedulePromptImg,
        android.widget.RelativeLayout schedulePromptLayout,
        android.widget.TextView schedulePromptTxt,
        android.widget.ImageView signArrowRight) {
        // Passes the component, root and observed-field count to ViewDataBinding before the five
        // final view fields are set from the arguments in declared order.
        super(_bindingComponent, _root, _localFieldCount);
        this.schedulePromptCountTxt = schedulePromptCountTxt;
        this.schedulePromptImg = schedulePromptImg;
        this.schedulePromptLayout = schedulePromptLayout;
        this.schedulePromptTxt = schedulePromptTxt;
        this.signArrowRight = signArrowRight;
    }

    public abstract void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel viewModel);

    @Nullable
    public com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static ItemSchedulePromptBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses DataBindingUtil's default component, which is the non-deprecated way to reach the
        // four-argument form.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemSchedulePromptBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Inflates item_schedule_prompt under root when attachToRoot is true, otherwise uses root
        // only for layout parameters, and returns the new binding.
        return ViewDataBinding.<ItemSchedulePromptBinding>inflateInternal(inflater, R.layout.item_schedule_prompt, root, attachToRoot, component);
    }

    @NonNull
    public static ItemSchedulePromptBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemSchedulePromptBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // Inflates with no parent at all; the caller must attach the returned root itself.
        return ViewDataBinding.<ItemSchedulePromptBinding>inflateInternal(inflater, R.layout.item_schedule_prompt, null, false, component);
    }

    @NonNull
    public static ItemSchedulePromptBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemSchedulePromptBinding bind(@NonNull View view, @Nullable Object component) {
        // Wraps a view already inflated from item_schedule_prompt; the cast relies on the lookup
        // being keyed by that layout id.
        return (ItemSchedulePromptBinding)bind(component, view, R.layout.item_schedule_prompt);
    }
}
