/*
 * Declares the schedule page's binding: public final references to the app bar, bottom sheet, the
 * coordinator layout, a tab strip, a toolbar and a view pager, plus a bindable ScheduleViewModel
 * field that subclasses set. No nested layout bindings are held, so the constructor registers no
 * contained bindings. Every static inflate and bind method resolves to the activity_schedule_page
 * layout, and the short forms use the default binding component.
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

public abstract class ActivitySchedulePageBinding extends ViewDataBinding {

    @NonNull
    public final com.google.android.material.appbar.AppBarLayout appBar;
    @NonNull
    public final android.widget.FrameLayout bottomSheet;
    /**
     * The coordinator layout is exposed under this name. ActivitySchedulePageBindingImpl fills it
     * from slot 0, the layout's root.
     */
    @NonNull
    public final androidx.coordinatorlayout.widget.CoordinatorLayout mainContent;
    @NonNull
    public final com.google.android.material.tabs.TabLayout tabLayout;
    @NonNull
    public final androidx.appcompat.widget.Toolbar toolbar;
    @NonNull
    public final androidx.viewpager.widget.ViewPager viewPager;
    @Bindable
    protected ScheduleViewModel mViewModel;

    protected ActivitySchedulePageBinding(Object _bindingComponent, View _root, int _localFieldCount,
        com.google.android.material.appbar.AppBarLayout appBar,
        android.widget.FrameLayout bottomSheet,
        androidx.coordinatorlayout.widget.CoordinatorLayout mainContent,
        com.google.android.material.tabs.TabLayout tabLayout,
        androidx.appcompat.widget.Toolbar toolbar,
        androidx.viewpager.widget.ViewPager viewPager) {
        super(_bindingComponent, _root, _localFieldCount);
        this.appBar = appBar;
        this.bottomSheet = bottomSheet;
        this.mainContent = mainContent;
        this.tabLayout = tabLayout;
        this.toolbar = toolbar;
        this.viewPager = viewPager;
    }
    /**
     * Implementations store the model in mViewModel, which getViewModel returns.
     */
    public abstract void setViewModel(@Nullable ScheduleViewModel viewModel);
    @Nullable
    public ScheduleViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static ActivitySchedulePageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Passes DataBindingUtil's default component, which stays null unless the app set one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ActivitySchedulePageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // attachToRoot decides whether the inflated view is added to root, and root may be null.
        return ViewDataBinding.<ActivitySchedulePageBinding>inflateInternal(inflater, com.cymevia.securecomm.R.layout.activity_schedule_page, root, attachToRoot, component);
    }
    @NonNull
    public static ActivitySchedulePageBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ActivitySchedulePageBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // No parent is given, so the inflated root view gets no layout parameters from one.
        return ViewDataBinding.<ActivitySchedulePageBinding>inflateInternal(inflater, com.cymevia.securecomm.R.layout.activity_schedule_page, null, false, component);
    }
    @NonNull
    public static ActivitySchedulePageBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ActivitySchedulePageBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast holds only when view is the root of an activity_schedule_page layout.
        return (ActivitySchedulePageBinding)bind(component, view, com.cymevia.securecomm.R.layout.activity_schedule_page);
    }
}
