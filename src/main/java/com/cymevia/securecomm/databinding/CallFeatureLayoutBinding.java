/*
 * Typed factories for the call_feature_layout layout. Each inflate and bind overload reaches
 * ViewDataBinding with R.layout.call_feature_layout. The overloads without a component argument
 * add DataBindingUtil's default component and call the deprecated ones that take it.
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
 * Data-binding class for the call_feature_layout layout. The layout has no views with ids, so the
 * class holds only the root.
 */
public abstract class CallFeatureLayoutBinding extends ViewDataBinding {

    protected CallFeatureLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        // Only the root is bound, so this forwards to ViewDataBinding unchanged; the subclass
        // passes 0 observable fields.
        super(_bindingComponent, _root, _localFieldCount);
    }

    @NonNull
    public static CallFeatureLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // attachToRoot true makes root the parent of the inflated tree; false lets root provide
        // only layout parameters.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static CallFeatureLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<CallFeatureLayoutBinding>inflateInternal(inflater, R.layout.call_feature_layout, root, attachToRoot, component);
    }

    @NonNull
    public static CallFeatureLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static CallFeatureLayoutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // Passes no parent and attachToRoot false, so attaching the returned root is up to the
        // caller.
        return ViewDataBinding.<CallFeatureLayoutBinding>inflateInternal(inflater, R.layout.call_feature_layout, null, false, component);
    }

    @NonNull
    public static CallFeatureLayoutBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static CallFeatureLayoutBinding bind(@NonNull View view, @Nullable Object component) {
        // Binds a view already inflated from this layout and narrows the generic result by cast.
        return (CallFeatureLayoutBinding)bind(component, view, R.layout.call_feature_layout);
    }
}
