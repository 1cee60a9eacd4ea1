/*
 * Gives callers typed access to the four views of the image-content reminder row and to the
 * reminder bean and view model bound to it. Static inflate and bind methods turn
 * item_reminder_image_content into an instance. The overloads without a component fill in
 * DataBindingUtil's default component and forward to the deprecated ones, which call
 * inflateInternal or the superclass bind. The concrete subclass passes the views into the
 * constructor and implements the setters whose values the getters return.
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

public abstract class ItemReminderImageContentBinding extends ViewDataBinding {
    @NonNull
    public final ImageView reminderImageContent;
    @NonNull
    public final LinearLayout reminderImageContentLayout;
    /**
     * A second image view alongside reminderImageContent; no code in this class changes the
     * visibility of either one.
     */
    @NonNull
    public final ImageView reminderImageLost;
    @NonNull
    public final TextView reminderTimeTxt;
    /**
     * Holds the last value passed to setReminderContentData, or null if none has been set.
     */
    @Bindable
    protected ReminderBean mReminderContentData;
    @Bindable
    protected ReminderViewModel mViewModel;

    /**
     * Assigns each view once to its final field; the parameter order must match the casts the
     * subclass makes from its bindings array.
     */
    protected ItemReminderImageContentBinding(Object _bindingComponent, View _root,
        int _localFieldCount, ImageView reminderImageContent,
        LinearLayout reminderImageContentLayout, ImageView reminderImageLost,
        TextView reminderTimeTxt) {
        super(_bindingComponent, _root, _localFieldCount);
        this.reminderImageContent = reminderImageContent;
        this.reminderImageContentLayout = reminderImageContentLayout;
        this.reminderImageLost = reminderImageLost;
        this.reminderTimeTxt = reminderTimeTxt;
    }

    /**
     * The subclass setter stores the bean in mReminderContentData, which getReminderContentData
     * reads back.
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
    public static ItemReminderImageContentBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default component and keeps the caller's root and attach choice.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemReminderImageContentBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Inflates the layout by its resource id; when attachToRoot is true, the new view is added
        // to root.
        return ViewDataBinding.<ItemReminderImageContentBinding>inflateInternal(inflater, R.layout.item_reminder_image_content, root, attachToRoot, component);
    }

    @NonNull
    public static ItemReminderImageContentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemReminderImageContentBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        // Inflates without a parent, leaving the caller to attach the returned root view.
        return ViewDataBinding.<ItemReminderImageContentBinding>inflateInternal(inflater, R.layout.item_reminder_image_content, null, false, component);
    }

    @NonNull
    public static ItemReminderImageContentBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemReminderImageContentBinding bind(@NonNull View view,
        @Nullable Object component) {
        // Gets the binding for a view already inflated from this layout and casts it to this type.
        return (ItemReminderImageContentBinding)bind(component, view, R.layout.item_reminder_image_content);
    }
}
