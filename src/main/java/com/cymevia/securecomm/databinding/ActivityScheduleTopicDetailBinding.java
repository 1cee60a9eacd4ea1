/*
 * Declares the binding for the schedule topic detail screen: public final references to the app
 * bar, bottom sheet, an animation view, a recycler view, a swipe-refresh layout, a relative
 * container, a toolbar and one nested show-info binding, plus a bindable ScheduleViewModel field.
 * A subclass resolves the views and calls the constructor, which stores them and registers the
 * nested binding. Every static inflate and bind method resolves to activity_schedule_topic_detail.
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

import com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel;

public abstract class ActivityScheduleTopicDetailBinding extends ViewDataBinding {

    @NonNull
    public final com.google.android.material.appbar.AppBarLayout appBar;
    @NonNull
    public final android.widget.FrameLayout bottomSheet;
    @NonNull
    public final com.airbnb.lottie.LottieAnimationView lottieAnimationView;
    @NonNull
    public final androidx.recyclerview.widget.RecyclerView recyclerView;
    @NonNull
    public final androidx.swiperefreshlayout.widget.SwipeRefreshLayout refreshLayout;
    @NonNull
    public final android.widget.RelativeLayout scheduleDetailLayout;
    @NonNull
    public final com.cymevia.securecomm.databinding.ItemFindPeopleNearbyShowInfoBinding showInfoLayout;
    @NonNull
    public final androidx.appcompat.widget.Toolbar toolbar;
    @Bindable
    protected ScheduleViewModel mViewModel;

    /**
     * _localFieldCount is passed straight to ViewDataBinding and gives the number of observed
     * fields that the subclass handles.
     */
    protected ActivityScheduleTopicDetailBinding(Object _bindingComponent, View _root, int _localFieldCount,
        com.google.android.material.appbar.AppBarLayout appBar,
        android.widget.FrameLayout bottomSheet,
        com.airbnb.lottie.LottieAnimationView lottieAnimationView,
        androidx.recyclerview.widget.RecyclerView recyclerView,
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout refreshLayout,
        android.widget.RelativeLayout scheduleDetailLayout,
        com.cymevia.securecomm.databinding.ItemFindPeopleNearbyShowInfoBinding showInfoLayout,
        androidx.appcompat.widget.Toolbar toolbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.appBar = appBar;
        this.bottomSheet = bottomSheet;
        this.lottieAnimationView = lottieAnimationView;
        this.recyclerView = recyclerView;
        this.refreshLayout = refreshLayout;
        this.scheduleDetailLayout = scheduleDetailLayout;
        this.showInfoLayout = showInfoLayout;
        // Marks showInfoLayout as contained in this binding so its rebind requests go through this
        // one. The other fields are plain views.
        setContainedBinding(this.showInfoLayout);
        this.toolbar = toolbar;
    }
    /**
     * Implementations store the model in mViewModel for getViewModel.
     */
    public abstract void setViewModel(@Nullable ScheduleViewModel viewModel);
    @Nullable
    public ScheduleViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static ActivityScheduleTopicDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // The short forms pass DataBindingUtil's default component, which is null unless the app
        // set one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ActivityScheduleTopicDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot false, root only lends layout parameters and the inflated view is not
        // added to it.
        return ViewDataBinding.<ActivityScheduleTopicDetailBinding>inflateInternal(inflater, com.cymevia.securecomm.R.layout.activity_schedule_topic_detail, root, attachToRoot, component);
    }
    @NonNull
    public static ActivityScheduleTopicDetailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ActivityScheduleTopicDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Inflates with no parent view, so the root view gets no parent layout parameters.
        return ViewDataBinding.<ActivityScheduleTopicDetailBinding>inflateInternal(inflater, com.cymevia.securecomm.R.layout.activity_schedule_topic_detail, null, false, component);
    }
    @NonNull
    public static ActivityScheduleTopicDetailBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ActivityScheduleTopicDetailBinding bind(@NonNull View view, @Nullable Object component) {
        // Succeeds only when view is the root of an activity_schedule_topic_detail layout, since
        // the result is cast to this binding type.
        return (ActivityScheduleTopicDetailBinding)bind(component, view, com.cymevia.securecomm.R.layout.activity_schedule_topic_detail);
    }
}
