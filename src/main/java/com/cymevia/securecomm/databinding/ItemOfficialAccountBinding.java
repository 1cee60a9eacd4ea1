/*
 * Gives callers a binding for item_official_account, exposing three views (the item's
 * RelativeLayout, the name AppCompatTextView and the thumbnail ImageView) and an
 * OfficialAccountData variable. Overloads with no component argument fetch
 * DataBindingUtil.getDefaultComponent() and forward to the deprecated overloads, which hand
 * R.layout.item_official_account to ViewDataBinding so the library builds the concrete subclass.
 * That subclass supplies the three views to the constructor and implements setOfficialAccount;
 * getOfficialAccount returns the stored value.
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
 * Data-binding class for the item_official_account layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class ItemOfficialAccountBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.RelativeLayout officialItemLayout;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView officialNameTxt;
    @NonNull
    public final android.widget.ImageView officialThumbImg;

    @Bindable
    protected com.cymevia.securecomm.ui2.model.data.OfficialAccountData mOfficialAccount;

    /**
     * Views arrive already cast, in the order officialItemLayout, officialNameTxt,
     * officialThumbImg, and are kept in final fields.
     */
    protected ItemOfficialAccountBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.RelativeLayout officialItemLayout,
        androidx.appcompat.widget.AppCompatTextView officialNameTxt,
        android.widget.ImageView officialThumbImg) {
        super(_bindingComponent, _root, _localFieldCount);
        this.officialItemLayout = officialItemLayout;
        this.officialNameTxt = officialNameTxt;
        this.officialThumbImg = officialThumbImg;
    }

    /**
     * Implemented by the concrete subclass; null is allowed.
     */
    public abstract void setOfficialAccount(@Nullable com.cymevia.securecomm.ui2.model.data.OfficialAccountData officialAccount);

    @Nullable
    public com.cymevia.securecomm.ui2.model.data.OfficialAccountData getOfficialAccount() {
        return mOfficialAccount;
    }

    @NonNull
    public static ItemOfficialAccountBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemOfficialAccountBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // attachToRoot true adds the new view to root; false returns it detached, with root used
        // only for layout params.
        return ViewDataBinding.<ItemOfficialAccountBinding>inflateInternal(inflater, R.layout.item_official_account, root, attachToRoot, component);
    }

    @NonNull
    public static ItemOfficialAccountBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemOfficialAccountBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // Inflates with no parent, so root-level layout attributes have no container to resolve
        // against.
        return ViewDataBinding.<ItemOfficialAccountBinding>inflateInternal(inflater, R.layout.item_official_account, null, false, component);
    }

    @NonNull
    public static ItemOfficialAccountBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemOfficialAccountBinding bind(@NonNull View view, @Nullable Object component) {
        return (ItemOfficialAccountBinding)bind(component, view, R.layout.item_official_account);
    }
}
