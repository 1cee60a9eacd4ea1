/*
 * Declares the view fields, the bindable account variable and the static factories for the
 * item_official_account_section layout. Every inflate and bind overload ends in
 * ViewDataBinding.inflateInternal or ViewDataBinding.bind with
 * R.layout.item_official_account_section, and the result is cast to this type. The shorter
 * overloads fill in DataBindingUtil.getDefaultComponent(). A subclass supplies setOfficialAccount,
 * which writes the mOfficialAccount value that getOfficialAccount returns.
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
 * Data-binding class for the item_official_account_section layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class ItemOfficialAccountSectionBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.TextView sectionCountTxt;
    @NonNull
    public final android.widget.TextView sectionTitleTxt;

    @Bindable
    protected com.cymevia.securecomm.ui2.model.data.OfficialAccountData mOfficialAccount;

    /**
     * _localFieldCount tells the parent how many observable fields to track. The two text views
     * arrive already located, and the fields are final, so they cannot be swapped later.
     */
    protected ItemOfficialAccountSectionBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.TextView sectionCountTxt,
        android.widget.TextView sectionTitleTxt) {
        super(_bindingComponent, _root, _localFieldCount);
        this.sectionCountTxt = sectionCountTxt;
        this.sectionTitleTxt = sectionTitleTxt;
    }

    /**
     * Implementations decide how the new value reaches the views. Passing null is allowed.
     */
    public abstract void setOfficialAccount(@Nullable com.cymevia.securecomm.ui2.model.data.OfficialAccountData officialAccount);

    @Nullable
    public com.cymevia.securecomm.ui2.model.data.OfficialAccountData getOfficialAccount() {
        return mOfficialAccount;
    }

    @NonNull
    public static ItemOfficialAccountSectionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // When attachToRoot is true, the inflated view is added to root. Either way, root, if
        // given, supplies the layout parameters.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemOfficialAccountSectionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // component is handed through to the binding. Because it is typed as Object, a wrong type
        // is only caught inside the library.
        return ViewDataBinding.<ItemOfficialAccountSectionBinding>inflateInternal(inflater, R.layout.item_official_account_section, root, attachToRoot, component);
    }

    @NonNull
    public static ItemOfficialAccountSectionBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates the layout detached, with no parent and the default component.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemOfficialAccountSectionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // Passing a null parent with false leaves the view unattached and without parent layout
        // parameters, so the caller must add it to a container.
        return ViewDataBinding.<ItemOfficialAccountSectionBinding>inflateInternal(inflater, R.layout.item_official_account_section, null, false, component);
    }

    @NonNull
    public static ItemOfficialAccountSectionBinding bind(@NonNull View view) {
        // view should be the root of an already inflated item_official_account_section layout.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemOfficialAccountSectionBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast relies on the layout id matching this class. If the view already carries a
        // binding, the library returns that binding.
        return (ItemOfficialAccountSectionBinding)bind(component, view, R.layout.item_official_account_section);
    }
}
