/*
 * Typed entry points for the at_function_frame layout. Each inflate or bind factory resolves to
 * ViewDataBinding with R.layout.at_function_frame. The shorter overloads add DataBindingUtil's
 * default component before delegating to the deprecated ones.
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
 * Data-binding class for the at_function_frame layout. The layout has no views with ids, so the
 * class holds only the root.
 */
public abstract class AtFunctionFrameBinding extends ViewDataBinding {

    protected AtFunctionFrameBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        // Only the root is bound, so this just forwards to ViewDataBinding; the subclass passes 0
        // observable fields.
        super(_bindingComponent, _root, _localFieldCount);
    }

    @NonNull
    public static AtFunctionFrameBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // attachToRoot true adds the new tree to root; false uses root only for layout parameters.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static AtFunctionFrameBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<AtFunctionFrameBinding>inflateInternal(inflater, R.layout.at_function_frame, root, attachToRoot, component);
    }

    @NonNull
    public static AtFunctionFrameBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static AtFunctionFrameBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // Passes no parent and attachToRoot false, so the caller attaches the returned root.
        return ViewDataBinding.<AtFunctionFrameBinding>inflateInternal(inflater, R.layout.at_function_frame, null, false, component);
    }

    @NonNull
    public static AtFunctionFrameBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static AtFunctionFrameBinding bind(@NonNull View view, @Nullable Object component) {
        // Works on a view already inflated from this layout; the cast narrows the generic result.
        return (AtFunctionFrameBinding)bind(component, view, R.layout.at_function_frame);
    }
}
