/*
 * Exposes the schedule-sent layout's progress bar and recycler view. It gives static ways to get a
 * binding, either by inflating fragment_schedule_sent or by attaching to an already inflated view.
 * Overloads without a component forward the default binding component. Those that take one pass
 * this layout's resource id straight to the library. The protected constructor receives the views
 * that a subclass has found.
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
 * Data-binding class for the fragment_schedule_sent layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class FragmentScheduleSentBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.ProgressBar progressBar;
    @NonNull
    public final androidx.recyclerview.widget.RecyclerView recyclerView;

    /**
     * _localFieldCount tells the base class how many observable fields the subclass tracks.
     */
    protected FragmentScheduleSentBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.ProgressBar progressBar,
        androidx.recyclerview.widget.RecyclerView recyclerView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.progressBar = progressBar;
        this.recyclerView = recyclerView;
    }

    @NonNull
    public static FragmentScheduleSentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // With attachToRoot true, the new view is added to root. With false, root is used only for
        // layout parameters.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentScheduleSentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentScheduleSentBinding>inflateInternal(inflater, R.layout.fragment_schedule_sent, root, attachToRoot, component);
    }

    @NonNull
    public static FragmentScheduleSentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentScheduleSentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // A null parent and no attach return the view unattached, with no container layout
        // parameters.
        return ViewDataBinding.<FragmentScheduleSentBinding>inflateInternal(inflater, R.layout.fragment_schedule_sent, null, false, component);
    }

    @NonNull
    public static FragmentScheduleSentBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentScheduleSentBinding bind(@NonNull View view, @Nullable Object component) {
        // Expects a view inflated from fragment_schedule_sent. The cast assumes the library
        // returns that layout's binding.
        return (FragmentScheduleSentBinding)bind(component, view, R.layout.fragment_schedule_sent);
    }
}
