/*
 * Declares typed handles for the five views of the video-content reminder row, together with the
 * bindable ReminderBean and ReminderViewModel a subclass stores. Static inflate overloads build an
 * instance from item_reminder_video_content, and bind attaches to a view already inflated from it.
 * The overloads without a component pass DataBindingUtil's default component on to the deprecated
 * ones, which call inflateInternal or the superclass bind. The concrete subclass supplies the
 * views through the constructor and implements both setters that the getters read back.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ReminderBean;
import com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel;

public abstract class ItemReminderVideoContentBinding extends ViewDataBinding {
    @NonNull
    public final TextView reminderTimeTxt;
    @NonNull
    public final ImageView reminderVideoContent;
    @NonNull
    public final LinearLayout reminderVideoContentLayout;
    /**
     * Two image views in addition to reminderVideoContent; no code in this class sets their
     * visibility or content.
     */
    @NonNull
    public final ImageView reminderVideoLost;
    @NonNull
    public final ImageView reminderVideoPlay;
    /**
     * Holds the last value given to setReminderContentData, or null before any call.
     */
    @Bindable
    protected ReminderBean mReminderContentData;
    @Bindable
    protected ReminderViewModel mViewModel;

    /**
     * Each of the five views is assigned once to a final field, in parameter order with the time
     * text first, so the subclass's casts must follow that same order.
     */
    protected ItemReminderVideoContentBinding(Object _bindingComponent, View _root,
        int _localFieldCount, TextView reminderTimeTxt, ImageView reminderVideoContent,
        LinearLayout reminderVideoContentLayout, ImageView reminderVideoLost,
        ImageView reminderVideoPlay) {
        super(_bindingComponent, _root, _localFieldCount);
        this.reminderTimeTxt = reminderTimeTxt;
        this.reminderVideoContent = reminderVideoContent;
        this.reminderVideoContentLayout = reminderVideoContentLayout;
        this.reminderVideoLost = reminderVideoLost;
        this.reminderVideoPlay = reminderVideoPlay;
    }

    /**
     * Implemented by the subclass, which also routes its numeric variable id here.
     */
    public abstract void setReminderContentData(@Nullable ReminderBean reminderContentData);

    @Nullable
    public ReminderBean getReminderContentData() {
        return mReminderContentData;
    }

    /**
     * Implemented by the subclass; getViewModel returns what it stored last.
     */
    public abstract void setViewModel(@Nullable ReminderViewModel viewModel);

    @Nullable
    public ReminderViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static ItemReminderVideoContentBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        // Adds the default component and keeps root and attachToRoot as given.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemReminderVideoContentBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // attachToRoot true adds the inflated view to root; false uses root only for layout
        // parameters.
        return ViewDataBinding.<ItemReminderVideoContentBinding>inflateInternal(inflater, R.layout.item_reminder_video_content, root, attachToRoot, component);
    }

    @NonNull
    public static ItemReminderVideoContentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemReminderVideoContentBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        // Inflates with no parent and without attaching, so the caller must place the returned
        // root view.
        return ViewDataBinding.<ItemReminderVideoContentBinding>inflateInternal(inflater, R.layout.item_reminder_video_content, null, false, component);
    }

    @NonNull
    public static ItemReminderVideoContentBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemReminderVideoContentBinding bind(@NonNull View view,
        @Nullable Object component) {
        // The cast assumes view was inflated from item_reminder_video_content.
        return (ItemReminderVideoContentBinding)bind(component, view, R.layout.item_reminder_video_content);
    }
}
