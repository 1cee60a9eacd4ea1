/*
 * Holds the three views of the item_schedule_message_detail layout and one bindable message value,
 * with static methods to inflate the layout or attach to an existing view tree. The abstract
 * setScheduleMessage is left to a subclass, while getScheduleMessage returns the stored field.
 * Overloads without a component pass DataBindingUtil.getDefaultComponent() to deprecated forms
 * that give the layout id to ViewDataBinding.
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
 * Data-binding class for the item_schedule_message_detail layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class ItemScheduleMessageDetailBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.LinearLayout lytParent;
    @NonNull
    public final android.widget.TextView scheduleMessageSendTimeTxt;
    @NonNull
    public final android.widget.TextView scheduleMessageTxt;

    /**
     * Protected so the subclass setter can write it; it stays null until setScheduleMessage is
     * called, and the getter returns null until then.
     */
    @Bindable
    protected com.cymevia.securecomm.db.data.ScheduleMessageBean mScheduleMessage;

    /**
     * Views are stored in the given order, which a subclass must match when it casts its bindings.
     */
    protected ItemScheduleMessageDetailBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.LinearLayout lytParent,
        android.widget.TextView scheduleMessageSendTimeTxt,
        android.widget.TextView scheduleMessageTxt) {
        super(_bindingComponent, _root, _localFieldCount);
        this.lytParent = lytParent;
        this.scheduleMessageSendTimeTxt = scheduleMessageSendTimeTxt;
        this.scheduleMessageTxt = scheduleMessageTxt;
    }

    public abstract void setScheduleMessage(@Nullable com.cymevia.securecomm.db.data.ScheduleMessageBean scheduleMessage);

    @Nullable
    public com.cymevia.securecomm.db.data.ScheduleMessageBean getScheduleMessage() {
        return mScheduleMessage;
    }

    @NonNull
    public static ItemScheduleMessageDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // attachToRoot true adds the inflated tree to root. False leaves it detached, with root
        // only giving layout parameters.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemScheduleMessageDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ItemScheduleMessageDetailBinding>inflateInternal(inflater, R.layout.item_schedule_message_detail, root, attachToRoot, component);
    }

    @NonNull
    public static ItemScheduleMessageDetailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemScheduleMessageDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // A null parent and false give a detached tree without layout parameters from any parent.
        return ViewDataBinding.<ItemScheduleMessageDetailBinding>inflateInternal(inflater, R.layout.item_schedule_message_detail, null, false, component);
    }

    @NonNull
    public static ItemScheduleMessageDetailBinding bind(@NonNull View view) {
        // Attaches to a tree already inflated from this layout; no views are created.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemScheduleMessageDetailBinding bind(@NonNull View view, @Nullable Object component) {
        return (ItemScheduleMessageDetailBinding)bind(component, view, R.layout.item_schedule_message_detail);
    }
}
