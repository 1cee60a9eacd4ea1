/*
 * Exposes the views of the kanban calendar layout as final fields and holds a
 * KanbanCalendarViewModel for the screen. The static inflate methods load
 * R.layout.activity_kanban_calendar through ViewDataBinding.inflateInternal, and the bind methods
 * wrap an already inflated view of that layout. The overloads that take no component forward
 * DataBindingUtil's default component to the deprecated ones. The view model is stored by the
 * abstract setViewModel and returned by getViewModel.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.KanbanCalendarViewModel;

public abstract class ActivityKanbanCalendarBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout appBar;

  /**
   * A CalendarView from the com.haibin calendarview library, not the Android widget of the same
   * name, so its API is that library's.
   */
  @NonNull
  public final CalendarView kanbanCalendarLayout;

  @NonNull
  public final TextView kanbanCalendarMonthTxt;

  @NonNull
  public final TextView kanbanCalendarYearTxt;

  /**
   * Held separately from the RecyclerView below, so the empty state and the list are two views the
   * caller can show or hide on their own.
   */
  @NonNull
  public final RelativeLayout kanbanDueCardEmptyLayout;

  @NonNull
  public final RecyclerView kanbanDueCardRecyclerView;

  @NonNull
  public final Toolbar toolbar;

  @Bindable
  protected KanbanCalendarViewModel mViewModel;

  /**
   * The view arguments must follow this order. The month and year TextViews have the same type, so
   * swapping them still compiles but shows the wrong text in each.
   */
  protected ActivityKanbanCalendarBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AppBarLayout appBar, CalendarView kanbanCalendarLayout,
      TextView kanbanCalendarMonthTxt, TextView kanbanCalendarYearTxt,
      RelativeLayout kanbanDueCardEmptyLayout, RecyclerView kanbanDueCardRecyclerView,
      Toolbar toolbar) {
    // Passes the component, root and observed-field count to ViewDataBinding before any view field
    // is set.
    super(_bindingComponent, _root, _localFieldCount);
    this.appBar = appBar;
    this.kanbanCalendarLayout = kanbanCalendarLayout;
    this.kanbanCalendarMonthTxt = kanbanCalendarMonthTxt;
    this.kanbanCalendarYearTxt = kanbanCalendarYearTxt;
    this.kanbanDueCardEmptyLayout = kanbanDueCardEmptyLayout;
    this.kanbanDueCardRecyclerView = kanbanDueCardRecyclerView;
    this.toolbar = toolbar;
  }

  /**
   * The subclass decides what, if anything, storing a new view model triggers.
   */
  public abstract void setViewModel(@Nullable KanbanCalendarViewModel viewModel);

  @Nullable
  public KanbanCalendarViewModel getViewModel() {
    // Returns null before any setViewModel call, or after a call with null.
    return mViewModel;
  }

  @NonNull
  public static ActivityKanbanCalendarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // root lends layout parameters and becomes the parent only when attachToRoot is true.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_kanban_calendar, root, attachToRoot, component)
   */
  @Deprecated
  @NonNull
  public static ActivityKanbanCalendarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout id is fixed, so the binding always matches activity_kanban_calendar.
    return ViewDataBinding.<ActivityKanbanCalendarBinding>inflateInternal(inflater, R.layout.activity_kanban_calendar, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityKanbanCalendarBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so nothing is attached and no container layout parameters apply.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_kanban_calendar, null, false, component)
   */
  @Deprecated
  @NonNull
  public static ActivityKanbanCalendarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityKanbanCalendarBinding>inflateInternal(inflater, R.layout.activity_kanban_calendar, null, false, component);
  }

  public static ActivityKanbanCalendarBinding bind(@NonNull View view) {
    // The view must come from activity_kanban_calendar for the lookup below to return this binding
    // type.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ActivityKanbanCalendarBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The library selects the binding by this layout id, and the cast assumes the view belongs to
    // that layout.
    return (ActivityKanbanCalendarBinding)bind(component, view, R.layout.activity_kanban_calendar);
  }
}
