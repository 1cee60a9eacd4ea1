/*
 * Declares the typed handle for one like-entry row. It holds four public view references fixed at
 * construction and a bindable SocialLikeDataBean, which subclasses must accept through
 * setSocialData. Every static inflate and bind factory ends in the data-binding library with
 * R.layout.item_social_like and returns whatever binding the library creates for that layout.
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
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.SocialLikeDataBean;

public abstract class ItemSocialLikeBinding extends ViewDataBinding {
    @NonNull
    public final LinearLayout lytParent;
    @NonNull
    public final CardView thumbFrame;
    @NonNull
    public final TextView userNameTxt;
    @NonNull
    public final ImageView userThumbImg;
    /**
     * Returned by getSocialData. Subclasses write it inside setSocialData.
     */
    @Bindable
    protected SocialLikeDataBean mSocialData;

    /**
     * The base class receives only the component, the root and the count of observed fields; the
     * views arrive already resolved and are kept here.
     */
    protected ItemSocialLikeBinding(Object _bindingComponent, View _root, int _localFieldCount
        , LinearLayout lytParent
        , CardView thumbFrame
        , TextView userNameTxt
        , ImageView userThumbImg
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.lytParent = lytParent;
        this.thumbFrame = thumbFrame;
        this.userNameTxt = userNameTxt;
        this.userThumbImg = userThumbImg;
    }

    public abstract void setSocialData(@Nullable SocialLikeDataBean SocialData);

    @Nullable
    public SocialLikeDataBean getSocialData() {
        return mSocialData;
    }
    /**
     * Convenience overload that supplies the library's default component.
     */
    @NonNull
    public static ItemSocialLikeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemSocialLikeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Inflates item_social_like with root as parent. With attachToRoot false, root only
        // supplies layout params and the row is not added to it.
        return ViewDataBinding.<ItemSocialLikeBinding>inflateInternal(inflater, R.layout.item_social_like, root, attachToRoot, component);
    }
    @NonNull
    public static ItemSocialLikeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemSocialLikeBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // With no parent, the row is created detached and without parent layout params.
        return ViewDataBinding.<ItemSocialLikeBinding>inflateInternal(inflater, R.layout.item_social_like, null, false, component);
    }
    @NonNull
    public static ItemSocialLikeBinding bind(@NonNull View view) {
        return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemSocialLikeBinding bind(@NonNull View view, @Nullable Object component) {
        // Wraps a view that is already inflated. The cast assumes the view came from
        // item_social_like.
        return (ItemSocialLikeBinding)bind(component, view, R.layout.item_social_like);
    }
}
