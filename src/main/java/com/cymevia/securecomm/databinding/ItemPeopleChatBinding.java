/*
 * Holds the views of the item_people_chat layout plus one bindable profile value, and gives static
 * methods to inflate the layout or attach to an existing tree. The subclass implements
 * setUserProfile to store into mUserProfile, and getUserProfile reads it back. Overloads without a
 * component forward DataBindingUtil.getDefaultComponent() to deprecated forms that pass the layout
 * id to ViewDataBinding.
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
 * Data-binding class for the item_people_chat layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class ItemPeopleChatBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.LinearLayout lytParent;
    @NonNull
    public final android.widget.TextView userDisTxt;
    @NonNull
    public final android.widget.TextView userNameTxt;
    @NonNull
    public final android.widget.ImageView userThumbImg;

    @Bindable
    protected com.cymevia.securecomm.db.data.UserProfileBean mUserProfile;

    protected ItemPeopleChatBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.LinearLayout lytParent,
        android.widget.TextView userDisTxt,
        android.widget.TextView userNameTxt,
        android.widget.ImageView userThumbImg) {
        super(_bindingComponent, _root, _localFieldCount);
        this.lytParent = lytParent;
        this.userDisTxt = userDisTxt;
        this.userNameTxt = userNameTxt;
        this.userThumbImg = userThumbImg;
    }

    /**
     * Implemented by the subclass; the getter below returns whatever this last stored, null
     * included.
     */
    public abstract void setUserProfile(@Nullable com.cymevia.securecomm.db.data.UserProfileBean userProfile);

    @Nullable
    public com.cymevia.securecomm.db.data.UserProfileBean getUserProfile() {
        return mUserProfile;
    }

    @NonNull
    public static ItemPeopleChatBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // attachToRoot true adds the new tree to root. False leaves it detached, with root only
        // supplying layout parameters.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPeopleChatBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ItemPeopleChatBinding>inflateInternal(inflater, R.layout.item_people_chat, root, attachToRoot, component);
    }

    @NonNull
    public static ItemPeopleChatBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPeopleChatBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // A null parent and false return a detached tree with no layout parameters from a parent.
        return ViewDataBinding.<ItemPeopleChatBinding>inflateInternal(inflater, R.layout.item_people_chat, null, false, component);
    }

    @NonNull
    public static ItemPeopleChatBinding bind(@NonNull View view) {
        // Attaches to a tree already inflated from this layout rather than inflating again.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPeopleChatBinding bind(@NonNull View view, @Nullable Object component) {
        return (ItemPeopleChatBinding)bind(component, view, R.layout.item_people_chat);
    }
}
