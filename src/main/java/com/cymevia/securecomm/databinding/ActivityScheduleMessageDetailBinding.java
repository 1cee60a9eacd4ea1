/*
 * Abstract binding for activity_schedule_message_detail that holds its five views and a
 * ScheduleMessageDetailViewModel. Instances come from the static inflate and bind methods, which
 * route through ViewDataBinding by layout id. The concrete subclass finds the views, passes them
 * into the protected constructor and supplies setViewModel.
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
 * Data-binding class for the activity_schedule_message_detail layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class ActivityScheduleMessageDetailBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.FrameLayout bottomSheet;
    @NonNull
    public final com.airbnb.lottie.LottieAnimationView lottieAnimationView;
    @NonNull
    public final androidx.recyclerview.widget.RecyclerView recyclerView;
    @NonNull
    public final androidx.swiperefreshlayout.widget.SwipeRefreshLayout refreshLayout;
    @NonNull
    public final androidx.appcompat.widget.Toolbar toolbar;

    @Bindable
    protected com.cymevia.securecomm.ui2.viewmodel.ScheduleMessageDetailViewModel mViewModel;

    /**
     * Views arrive in alphabetical parameter order, which differs from their slots in the bindings
     * array; for example, bottomSheet comes first here but sits in slot 5, and the subclass does
     * the mapping.
     */
    protected ActivityScheduleMessageDetailBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.FrameLayout bottomSheet,
        com.airbnb.lottie.LottieAnimationView lottieAnimationView,
        androidx.recyclerview.widget.RecyclerView recyclerView,
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refreshLayout,
        androidx.appcompat.widget.Toolbar toolbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.bottomSheet = bottomSheet;
        this.lottieAnimationView = lottieAnimationView;
        this.recyclerView = recyclerView;
        this.refreshLayout = refreshLayout;
        this.toolbar = toolbar;
    }

    /**
     * Implemented by the concrete binding, and setVariable with BR.viewModel routes here as well.
     */
    public abstract void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ScheduleMessageDetailViewModel viewModel);

    @Nullable
    public com.cymevia.securecomm.ui2.viewmodel.ScheduleMessageDetailViewModel getViewModel() {
        // Returns null until a view model has been set.
        return mViewModel;
    }

    @NonNull
    public static ActivityScheduleMessageDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the app-wide default DataBindingComponent, which is null unless one was registered.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityScheduleMessageDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Inflates the layout and returns the binding created for its root; with attachToRoot
        // true, the tree is also added to root.
        return ViewDataBinding.<ActivityScheduleMessageDetailBinding>inflateInternal(inflater, R.layout.activity_schedule_message_detail, root, attachToRoot, component);
    }

    @NonNull
    public static ActivityScheduleMessageDetailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityScheduleMessageDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // root is null, so the tree comes back detached and the caller must add binding.getRoot()
        // to a parent.
        return ViewDataBinding.<ActivityScheduleMessageDetailBinding>inflateInternal(inflater, R.layout.activity_schedule_message_detail, null, false, component);
    }

    @NonNull
    public static ActivityScheduleMessageDetailBinding bind(@NonNull View view) {
        // For views already inflated from this layout, such as after setContentView.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityScheduleMessageDetailBinding bind(@NonNull View view, @Nullable Object component) {
        // Looks up or creates the binding for this view by layout id and casts it to this type.
        return (ActivityScheduleMessageDetailBinding)bind(component, view, R.layout.activity_schedule_message_detail);
    }
}
