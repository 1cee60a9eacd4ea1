/*
 * Exposes the progress bar and recycler view of fragment_schedule_un_send. It supplies static
 * factories that either inflate that layout or attach to a view already inflated from it.
 * Factories without a component fill in the default binding component and delegate. The ones
 * taking a component call the library with the layout's resource id. Subclasses pass the views
 * they have found through the protected constructor.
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
 * Data-binding class for the fragment_schedule_un_send layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class FragmentScheduleUnSendBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.ProgressBar progressBar;
    @NonNull
    public final androidx.recyclerview.widget.RecyclerView recyclerView;

    /**
     * _localFieldCount is the number of observable fields the subclass asks the base class to
     * track. Both views must be non-null.
     */
    protected FragmentScheduleUnSendBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.ProgressBar progressBar,
        androidx.recyclerview.widget.RecyclerView recyclerView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.progressBar = progressBar;
        this.recyclerView = recyclerView;
    }

    @NonNull
    public static FragmentScheduleUnSendBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // If attachToRoot is true, the inflated view is added to root. Otherwise root only shapes
        // its layout parameters.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentScheduleUnSendBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentScheduleUnSendBinding>inflateInternal(inflater, R.layout.fragment_schedule_un_send, root, attachToRoot, component);
    }

    @NonNull
    public static FragmentScheduleUnSendBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentScheduleUnSendBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // Passes no parent and no attach, so the returned view stands alone without container
        // layout parameters.
        return ViewDataBinding.<FragmentScheduleUnSendBinding>inflateInternal(inflater, R.layout.fragment_schedule_un_send, null, false, component);
    }

    @NonNull
    public static FragmentScheduleUnSendBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentScheduleUnSendBinding bind(@NonNull View view, @Nullable Object component) {
        // The view must have been inflated from fragment_schedule_un_send for the cast to this
        // type to hold.
        return (FragmentScheduleUnSendBinding)bind(component, view, R.layout.fragment_schedule_un_send);
    }
}
