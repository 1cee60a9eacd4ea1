/*
 * Exposes the pay-history tab's swipe container, recycler list and empty-state frame. It offers
 * static ways to get the binding, either by inflating fragment_pay_history_tab or by attaching to
 * a view already inflated from it. Overloads without a component fill in the default binding
 * component and forward. Those that take a component call the library directly with this layout's
 * resource id. A concrete subclass fills the three view fields through the protected constructor.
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
 * Data-binding class for the fragment_pay_history_tab layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class FragmentPayHistoryTabBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.FrameLayout emptyFrame;
    @NonNull
    public final androidx.recyclerview.widget.RecyclerView payHistoryRecyclerView;
    @NonNull
    public final androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipeContainer;

    /**
     * _localFieldCount tells the base class how many observable fields the subclass watches. The
     * views passed in must already have been found in the inflated tree.
     */
    protected FragmentPayHistoryTabBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.FrameLayout emptyFrame,
        androidx.recyclerview.widget.RecyclerView payHistoryRecyclerView,
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipeContainer) {
        super(_bindingComponent, _root, _localFieldCount);
        this.emptyFrame = emptyFrame;
        this.payHistoryRecyclerView = payHistoryRecyclerView;
        this.swipeContainer = swipeContainer;
    }

    @NonNull
    public static FragmentPayHistoryTabBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // root supplies layout parameters for the new view. attachToRoot set to true also adds the
        // view to root.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentPayHistoryTabBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentPayHistoryTabBinding>inflateInternal(inflater, R.layout.fragment_pay_history_tab, root, attachToRoot, component);
    }

    @NonNull
    public static FragmentPayHistoryTabBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentPayHistoryTabBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // With a null parent and no attach, the view comes back unattached and gets no layout
        // parameters from a container.
        return ViewDataBinding.<FragmentPayHistoryTabBinding>inflateInternal(inflater, R.layout.fragment_pay_history_tab, null, false, component);
    }

    @NonNull
    public static FragmentPayHistoryTabBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentPayHistoryTabBinding bind(@NonNull View view, @Nullable Object component) {
        // The view must come from fragment_pay_history_tab. The cast relies on the library finding
        // or building that layout's binding for it.
        return (FragmentPayHistoryTabBinding)bind(component, view, R.layout.fragment_pay_history_tab);
    }
}
