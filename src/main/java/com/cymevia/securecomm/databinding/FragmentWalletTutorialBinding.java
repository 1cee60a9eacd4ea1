/*
 * Exposes the wallet tutorial layout's start button, dots row and ViewPager2. It offers static
 * factories that either inflate fragment_wallet_tutorial or attach to a view already inflated from
 * it. Variants without a component pass the default binding component on. The component-taking
 * variants call the library directly with the layout's resource id. A subclass supplies the three
 * views once through the protected constructor.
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
 * Data-binding class for the fragment_wallet_tutorial layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class FragmentWalletTutorialBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.Button btnStart;
    @NonNull
    public final android.widget.LinearLayout dotsLayout;
    @NonNull
    public final androidx.viewpager2.widget.ViewPager2 viewPager;

    /**
     * _localFieldCount is the number of observable fields the subclass will track. The three views
     * are stored exactly as given.
     */
    protected FragmentWalletTutorialBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.Button btnStart,
        android.widget.LinearLayout dotsLayout,
        androidx.viewpager2.widget.ViewPager2 viewPager) {
        super(_bindingComponent, _root, _localFieldCount);
        this.btnStart = btnStart;
        this.dotsLayout = dotsLayout;
        this.viewPager = viewPager;
    }

    @NonNull
    public static FragmentWalletTutorialBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // When attachToRoot is true, the new view is added to root. Otherwise root only provides
        // layout parameters.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentWalletTutorialBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentWalletTutorialBinding>inflateInternal(inflater, R.layout.fragment_wallet_tutorial, root, attachToRoot, component);
    }

    @NonNull
    public static FragmentWalletTutorialBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentWalletTutorialBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // No parent and no attach: the view returns standalone, without container layout
        // parameters.
        return ViewDataBinding.<FragmentWalletTutorialBinding>inflateInternal(inflater, R.layout.fragment_wallet_tutorial, null, false, component);
    }

    @NonNull
    public static FragmentWalletTutorialBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentWalletTutorialBinding bind(@NonNull View view, @Nullable Object component) {
        // Needs a view inflated from fragment_wallet_tutorial. The cast relies on the library
        // returning that layout's binding.
        return (FragmentWalletTutorialBinding)bind(component, view, R.layout.fragment_wallet_tutorial);
    }
}
