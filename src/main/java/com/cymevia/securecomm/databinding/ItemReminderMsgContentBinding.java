/*
 * Exposes the text-message reminder row's layout, message text and time views as typed fields, and
 * keeps the ReminderBean and ReminderViewModel assigned to it. The static inflate overloads build
 * the view tree from item_reminder_msg_content, and bind attaches to a view already inflated from
 * that layout. The shorter overloads supply DataBindingUtil's default component before forwarding.
 * A concrete subclass implements the two setters, and the getters return what those setters
 * stored.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public abstract class ItemReminderMsgContentBinding extends ViewDataBinding {
    @NonNull
    public final LinearLayout reminderMsgContentLayout;
    @NonNull
    public final TextView reminderMsgContentTxt;
    @NonNull
    public final TextView reminderTimeTxt;
    /**
     * Holds the last bean given to setReminderContentData, or null before any call.
     */
    @Bindable
    protected ReminderBean mReminderContentData;
    @Bindable
    protected ReminderViewModel mViewModel;

    /**
     * Each view is stored once in a final field; the subclass must pass them in this order, layout
     * first, then message text, then time.
     */
    protected ItemReminderMsgContentBinding(Object _bindingComponent, View _root,
        int _localFieldCount, LinearLayout reminderMsgContentLayout, TextView reminderMsgContentTxt,
        TextView reminderTimeTxt) {
        super(_bindingComponent, _root, _localFieldCount);
        this.reminderMsgContentLayout = reminderMsgContentLayout;
        this.reminderMsgContentTxt = reminderMsgContentTxt;
        this.reminderTimeTxt = reminderTimeTxt;
    }

    /**
     * The subclass both stores the value here and routes its numeric variable id to this method.
     */
    public abstract void setReminderContentData(@Nullable ReminderBean reminderContentData);

    @Nullable
    public ReminderBean getReminderContentData() {
        return mReminderContentData;
    }

    public abstract void setViewModel(@Nullable ReminderViewModel viewModel);

    @Nullable
    public ReminderViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static ItemReminderMsgContentBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        // Forwards with the default component, keeping root and attachToRoot unchanged.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemReminderMsgContentBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // When attachToRoot is false, root only supplies layout parameters and the view is not
        // added to it.
        return ViewDataBinding.<ItemReminderMsgContentBinding>inflateInternal(inflater, R.layout.item_reminder_msg_content, root, attachToRoot, component);
    }

    @NonNull
    public static ItemReminderMsgContentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemReminderMsgContentBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        // No parent and no attaching, so the caller places the returned view.
        return ViewDataBinding.<ItemReminderMsgContentBinding>inflateInternal(inflater, R.layout.item_reminder_msg_content, null, false, component);
    }

    @NonNull
    public static ItemReminderMsgContentBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemReminderMsgContentBinding bind(@NonNull View view,
        @Nullable Object component) {
        // The cast assumes view was inflated from item_reminder_msg_content.
        return (ItemReminderMsgContentBinding)bind(component, view, R.layout.item_reminder_msg_content);
    }
}
