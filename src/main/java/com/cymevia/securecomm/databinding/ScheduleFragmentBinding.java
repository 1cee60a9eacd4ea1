/*
 * Declares the typed handle to the schedule screen's layout: one public final field per bound
 * view, a bindable ScheduleViewModel, and static factories that inflate R.layout.schedule_fragment
 * or bind an existing view. The overloads without a component pass
 * DataBindingUtil.getDefaultComponent() to their deprecated counterparts. Those counterparts call
 * into ViewDataBinding to create the concrete binding. The constructor is protected and only
 * stores the views it receives, so instances come from the factories. The subclass decides where
 * each view comes from and implements setViewModel.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel;

/**
 * Every view field is final and assigned exactly once in the constructor. Fields are listed in
 * alphabetical name order, and the constructor parameters follow that same order.
 */
public abstract class ScheduleFragmentBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout bottomSheet;

  /**
   * dateChooserLayout is a LinearLayout, and dateChooserLayoutBg is a separate FrameLayout field,
   * so each can be reached on its own.
   */
  @NonNull
  public final LinearLayout dateChooserLayout;

  @NonNull
  public final FrameLayout dateChooserLayoutBg;

  /**
   * Seven day cells, named One through Seven, each expose four views: a LinearLayout container, a
   * week TextView, a date TextView and an ImageView named as the date's background. Alphabetical
   * order places them as Five, Four, One, Seven, Six, Three, Two, so code that walks the cells in
   * day order must list them explicitly.
   */
  @NonNull
  public final TextView dateFiveDate;

  @NonNull
  public final ImageView dateFiveDateBg;

  @NonNull
  public final LinearLayout dateFiveLayout;

  @NonNull
  public final TextView dateFiveWeek;

  @NonNull
  public final TextView dateFourDate;

  @NonNull
  public final ImageView dateFourDateBg;

  @NonNull
  public final LinearLayout dateFourLayout;

  @NonNull
  public final TextView dateFourWeek;

  @NonNull
  public final TextView dateOneDate;

  @NonNull
  public final ImageView dateOneDateBg;

  @NonNull
  public final LinearLayout dateOneLayout;

  @NonNull
  public final TextView dateOneWeek;

  @NonNull
  public final TextView dateSevenDate;

  @NonNull
  public final ImageView dateSevenDateBg;

  @NonNull
  public final LinearLayout dateSevenLayout;

  @NonNull
  public final TextView dateSevenWeek;

  @NonNull
  public final TextView dateSixDate;

  @NonNull
  public final ImageView dateSixDateBg;

  @NonNull
  public final LinearLayout dateSixLayout;

  @NonNull
  public final TextView dateSixWeek;

  @NonNull
  public final TextView dateThreeDate;

  @NonNull
  public final ImageView dateThreeDateBg;

  @NonNull
  public final LinearLayout dateThreeLayout;

  @NonNull
  public final TextView dateThreeWeek;

  @NonNull
  public final TextView dateTwoDate;

  @NonNull
  public final ImageView dateTwoDateBg;

  @NonNull
  public final LinearLayout dateTwoLayout;

  @NonNull
  public final TextView dateTwoWeek;

  /**
   * Bound from the view with id R.id.recyclerView, which has no schedule prefix, unlike most
   * fields that follow.
   */
  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final RelativeLayout scheduleActionLayout;

  /**
   * Typed as the third-party CalendarView from com.haibin.calendarview, not as a layout container,
   * even though the name ends in Layout.
   */
  @NonNull
  public final CalendarView scheduleCalendarLayout;

  @NonNull
  public final TextView scheduleCalendarMonthTxt;

  @NonNull
  public final ImageView scheduleCalendarTimeImg;

  @NonNull
  public final TextView scheduleCalendarYearTxt;

  @NonNull
  public final LinearLayout scheduleContentLayout;

  /**
   * scheduleEmptyDescTxt, scheduleEmptyImg, scheduleEmptyLayout and scheduleEmptyTitleTxt share
   * the Empty prefix; the layout among them is a ConstraintLayout.
   */
  @NonNull
  public final TextView scheduleEmptyDescTxt;

  @NonNull
  public final ImageView scheduleEmptyImg;

  @NonNull
  public final ConstraintLayout scheduleEmptyLayout;

  @NonNull
  public final TextView scheduleEmptyTitleTxt;

  @NonNull
  public final ProgressBar scheduleProgressBar;

  /**
   * The Time fields and the Calendar fields form two parallel sets, each with a month TextView, a
   * year TextView and an ImageView.
   */
  @NonNull
  public final ImageView scheduleTimeImg;

  @NonNull
  public final LinearLayout scheduleTimeLayout;

  @NonNull
  public final TextView scheduleTimeMonthTxt;

  @NonNull
  public final LinearLayout scheduleTimePickerLayout;

  @NonNull
  public final TextView scheduleTimeYearTxt;

  @Bindable
  protected ScheduleViewModel mViewModel;

  /**
   * Parameters arrive in alphabetical field order, not layout order, so a subclass must pass the
   * views in exactly this sequence. Swapping two views of the same type still compiles but stores
   * the wrong view in a field. _localFieldCount tells the base class how many observable fields to
   * track.
   */
  protected ScheduleFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FrameLayout bottomSheet, LinearLayout dateChooserLayout, FrameLayout dateChooserLayoutBg,
      TextView dateFiveDate, ImageView dateFiveDateBg, LinearLayout dateFiveLayout,
      TextView dateFiveWeek, TextView dateFourDate, ImageView dateFourDateBg,
      LinearLayout dateFourLayout, TextView dateFourWeek, TextView dateOneDate,
      ImageView dateOneDateBg, LinearLayout dateOneLayout, TextView dateOneWeek,
      TextView dateSevenDate, ImageView dateSevenDateBg, LinearLayout dateSevenLayout,
      TextView dateSevenWeek, TextView dateSixDate, ImageView dateSixDateBg,
      LinearLayout dateSixLayout, TextView dateSixWeek, TextView dateThreeDate,
      ImageView dateThreeDateBg, LinearLayout dateThreeLayout, TextView dateThreeWeek,
      TextView dateTwoDate, ImageView dateTwoDateBg, LinearLayout dateTwoLayout,
      TextView dateTwoWeek, RecyclerView recyclerView, RelativeLayout scheduleActionLayout,
      CalendarView scheduleCalendarLayout, TextView scheduleCalendarMonthTxt,
      ImageView scheduleCalendarTimeImg, TextView scheduleCalendarYearTxt,
      LinearLayout scheduleContentLayout, TextView scheduleEmptyDescTxt,
      ImageView scheduleEmptyImg, ConstraintLayout scheduleEmptyLayout,
      TextView scheduleEmptyTitleTxt, ProgressBar scheduleProgressBar, ImageView scheduleTimeImg,
      LinearLayout scheduleTimeLayout, TextView scheduleTimeMonthTxt,
      LinearLayout scheduleTimePickerLayout, TextView scheduleTimeYearTxt) {
    // Java requires this call first, so the base class holds the root and component before any
    // view field is assigned.
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomSheet = bottomSheet;
    this.dateChooserLayout = dateChooserLayout;
    this.dateChooserLayoutBg = dateChooserLayoutBg;
    this.dateFiveDate = dateFiveDate;
    this.dateFiveDateBg = dateFiveDateBg;
    this.dateFiveLayout = dateFiveLayout;
    this.dateFiveWeek = dateFiveWeek;
    this.dateFourDate = dateFourDate;
    this.dateFourDateBg = dateFourDateBg;
    this.dateFourLayout = dateFourLayout;
    this.dateFourWeek = dateFourWeek;
    this.dateOneDate = dateOneDate;
    this.dateOneDateBg = dateOneDateBg;
    this.dateOneLayout = dateOneLayout;
    this.dateOneWeek = dateOneWeek;
    this.dateSevenDate = dateSevenDate;
    this.dateSevenDateBg = dateSevenDateBg;
    this.dateSevenLayout = dateSevenLayout;
    this.dateSevenWeek = dateSevenWeek;
    this.dateSixDate = dateSixDate;
    this.dateSixDateBg = dateSixDateBg;
    this.dateSixLayout = dateSixLayout;
    this.dateSixWeek = dateSixWeek;
    this.dateThreeDate = dateThreeDate;
    this.dateThreeDateBg = dateThreeDateBg;
    this.dateThreeLayout = dateThreeLayout;
    this.dateThreeWeek = dateThreeWeek;
    this.dateTwoDate = dateTwoDate;
    this.dateTwoDateBg = dateTwoDateBg;
    this.dateTwoLayout = dateTwoLayout;
    this.dateTwoWeek = dateTwoWeek;
    this.recyclerView = recyclerView;
    this.scheduleActionLayout = scheduleActionLayout;
    this.scheduleCalendarLayout = scheduleCalendarLayout;
    this.scheduleCalendarMonthTxt = scheduleCalendarMonthTxt;
    this.scheduleCalendarTimeImg = scheduleCalendarTimeImg;
    this.scheduleCalendarYearTxt = scheduleCalendarYearTxt;
    this.scheduleContentLayout = scheduleContentLayout;
    this.scheduleEmptyDescTxt = scheduleEmptyDescTxt;
    this.scheduleEmptyImg = scheduleEmptyImg;
    this.scheduleEmptyLayout = scheduleEmptyLayout;
    this.scheduleEmptyTitleTxt = scheduleEmptyTitleTxt;
    this.scheduleProgressBar = scheduleProgressBar;
    this.scheduleTimeImg = scheduleTimeImg;
    this.scheduleTimeLayout = scheduleTimeLayout;
    this.scheduleTimeMonthTxt = scheduleTimeMonthTxt;
    this.scheduleTimePickerLayout = scheduleTimePickerLayout;
    this.scheduleTimeYearTxt = scheduleTimeYearTxt;
  }

  /**
   * The concrete binding implements this and decides what else, if anything, happens when a model
   * is set.
   */
  public abstract void setViewModel(@Nullable ScheduleViewModel viewModel);

  /**
   * Returns whatever setViewModel last stored, or null if it was never called.
   */
  @Nullable
  public ScheduleViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * With attachToRoot true, the inflated layout is added to root. With false, root only supplies
   * layout parameters, and root may be null.
   */
  @NonNull
  public static ScheduleFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Receives the DataBindingComponent instance as type Object.
   */
  @NonNull
  @Deprecated
  public static ScheduleFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Delegates to the base class with this layout's resource id. The component may be null.
    return ViewDataBinding.<ScheduleFragmentBinding>inflateInternal(inflater, R.layout.schedule_fragment, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the returned root view is attached to nothing.
   */
  @NonNull
  public static ScheduleFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Receives the DataBindingComponent instance as type Object.
   */
  @NonNull
  @Deprecated
  public static ScheduleFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and attachToRoot false, the caller must add getRoot() to a container
    // itself.
    return ViewDataBinding.<ScheduleFragmentBinding>inflateInternal(inflater, R.layout.schedule_fragment, null, false, component);
  }

  /**
   * Wraps a view already inflated from schedule_fragment, using the default component.
   */
  public static ScheduleFragmentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Receives the DataBindingComponent instance as type Object.
   */
  @Deprecated
  public static ScheduleFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    // The base class resolves the binding for this layout id, and the result is cast to this type.
    return (ScheduleFragmentBinding)bind(component, view, R.layout.schedule_fragment);
  }
}
