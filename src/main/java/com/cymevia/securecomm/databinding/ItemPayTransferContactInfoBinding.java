/*
 * Holds the three views of the item_pay_transfer_contact_info layout and gives static entry points
 * that either inflate a new view tree or attach to one that exists. Every overload without a
 * component argument forwards DataBindingUtil.getDefaultComponent() to its deprecated twin. That
 * twin passes the layout id to ViewDataBinding and returns the matching binding. A subclass
 * supplies the views to the protected constructor, and the fields never change afterwards.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

/**
 * Data-binding class for the item_pay_transfer_contact_info layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class ItemPayTransferContactInfoBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.ImageView payTransferContactInfoImg;
    @NonNull
    public final android.widget.LinearLayout payTransferContactInfoLayout;
    @NonNull
    public final android.widget.TextView payTransferContactInfoTitleTxt;

    /**
     * _localFieldCount goes straight to ViewDataBinding, where it sizes the table of observed
     * fields.
     */
    protected ItemPayTransferContactInfoBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.ImageView payTransferContactInfoImg,
        android.widget.LinearLayout payTransferContactInfoLayout,
        android.widget.TextView payTransferContactInfoTitleTxt) {
        super(_bindingComponent, _root, _localFieldCount);
        this.payTransferContactInfoImg = payTransferContactInfoImg;
        this.payTransferContactInfoLayout = payTransferContactInfoLayout;
        this.payTransferContactInfoTitleTxt = payTransferContactInfoTitleTxt;
    }

    /**
     * With attachToRoot true the new tree is added to root. With false, root, if not null, only
     * supplies layout parameters.
     */
    @NonNull
    public static ItemPayTransferContactInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayTransferContactInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ItemPayTransferContactInfoBinding>inflateInternal(inflater, R.layout.item_pay_transfer_contact_info, root, attachToRoot, component);
    }

    @NonNull
    public static ItemPayTransferContactInfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayTransferContactInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // A null parent and false mean the tree is returned detached, with no layout parameters
        // from a parent.
        return ViewDataBinding.<ItemPayTransferContactInfoBinding>inflateInternal(inflater, R.layout.item_pay_transfer_contact_info, null, false, component);
    }

    @NonNull
    public static ItemPayTransferContactInfoBinding bind(@NonNull View view) {
        // Use this form for a view already inflated from this layout; no new views are created.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayTransferContactInfoBinding bind(@NonNull View view, @Nullable Object component) {
        return (ItemPayTransferContactInfoBinding)bind(component, view, R.layout.item_pay_transfer_contact_info);
    }
}
