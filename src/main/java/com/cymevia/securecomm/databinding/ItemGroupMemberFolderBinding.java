/*
 * Gives callers a binding object for item_group_member_folder, either by inflating that layout or
 * by attaching to a view already inflated from it. The overloads without a component argument look
 * up DataBindingUtil.getDefaultComponent() and forward to the deprecated overloads. Those hand
 * R.layout.item_group_member_folder to ViewDataBinding's inflateInternal or bind, so the library
 * can construct the concrete subclass for that id.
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
 * Data-binding class for the item_group_member_folder layout. The layout has no views with ids, so the
 * class holds only the root.
 */
public abstract class ItemGroupMemberFolderBinding extends ViewDataBinding {

    /**
     * The local field count is handed straight to ViewDataBinding; the shown subclass passes 0
     * because it observes nothing.
     */
    protected ItemGroupMemberFolderBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    @NonNull
    public static ItemGroupMemberFolderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemGroupMemberFolderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ItemGroupMemberFolderBinding>inflateInternal(inflater, R.layout.item_group_member_folder, root, attachToRoot, component);
    }

    @NonNull
    public static ItemGroupMemberFolderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemGroupMemberFolderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // Inflates with no parent and without attaching, so the root's layout attributes in the
        // XML have no container to resolve against.
        return ViewDataBinding.<ItemGroupMemberFolderBinding>inflateInternal(inflater, R.layout.item_group_member_folder, null, false, component);
    }

    @NonNull
    public static ItemGroupMemberFolderBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemGroupMemberFolderBinding bind(@NonNull View view, @Nullable Object component) {
        // The result is cast to this type, so view must be the root of an item_group_member_folder
        // inflation.
        return (ItemGroupMemberFolderBinding)bind(component, view, R.layout.item_group_member_folder);
    }
}
