/*
 * Typed factories for the bot_menu_layout layout. Every inflate and bind overload ends in
 * ViewDataBinding using R.layout.bot_menu_layout. The shorter overloads supply DataBindingUtil's
 * default component and delegate to the deprecated ones that accept it explicitly.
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
 * Data-binding class for the bot_menu_layout layout. The layout has no views with ids, so the
 * class holds only the root.
 */
public abstract class BotMenuLayoutBinding extends ViewDataBinding {

    protected BotMenuLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        // With only the root bound, this simply forwards to ViewDataBinding; the subclass passes 0
        // for the observable field count.
        super(_bindingComponent, _root, _localFieldCount);
    }

    @NonNull
    public static BotMenuLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // When attachToRoot is true the inflated tree joins root; otherwise root only supplies
        // layout parameters.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static BotMenuLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<BotMenuLayoutBinding>inflateInternal(inflater, R.layout.bot_menu_layout, root, attachToRoot, component);
    }

    @NonNull
    public static BotMenuLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static BotMenuLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // Inflates with no parent and attachToRoot false, leaving the caller to attach the
        // returned root.
        return ViewDataBinding.<BotMenuLayoutBinding>inflateInternal(inflater, R.layout.bot_menu_layout, null, false, component);
    }

    @NonNull
    public static BotMenuLayoutBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static BotMenuLayoutBinding bind(@NonNull View view, @Nullable Object component) {
        // Used for a view already inflated from this layout; the generic result is cast to this
        // type.
        return (BotMenuLayoutBinding)bind(component, view, R.layout.bot_menu_layout);
    }
}
