/*
 * Gives typed, non-null references to the views of reminder_fragment and holds a ReminderViewModel
 * slot that subclasses fill through setViewModel. Every view reference is final and is set once in
 * the constructor, which takes the base-class arguments first and then one argument per view. Each
 * static inflate and bind overload ends in ViewDataBinding.inflateInternal or bind with
 * R.layout.reminder_fragment. The overloads without a component pass
 * DataBindingUtil.getDefaultComponent(), and the data binding library picks the concrete class
 * that comes back from that layout id.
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
import com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel;

public abstract class ReminderFragmentBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout bottomSheet;

  @NonNull
  public final LinearLayout dateChooserLayout;

  @NonNull
  public final FrameLayout dateChooserLayoutBg;

  /**
   * Seven day groups follow, listed in alphabetical order (Five, Four, One, Seven, Six, Three,
   * Two). Each group has a date TextView, an ImageView, a LinearLayout and a week TextView.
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
   * The RecyclerView is exposed as is; this class assigns it no adapter or layout manager.
   */
  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final RelativeLayout reminderActionLayout;

  /**
   * This is com.haibin.calendarview.CalendarView from the imports, not
   * android.widget.CalendarView, so its API differs from the platform widget.
   */
  @NonNull
  public final CalendarView reminderCalendarLayout;

  @NonNull
  public final TextView reminderCalendarMonthTxt;

  @NonNull
  public final ImageView reminderCalendarTimeImg;

  @NonNull
  public final TextView reminderCalendarYearTxt;

  @NonNull
  public final LinearLayout reminderContentLayout;

  @NonNull
  public final TextView reminderEmptyDescTxt;

  @NonNull
  public final ImageView reminderEmptyImg;

  /**
   * The empty-state views are grouped under a ConstraintLayout from androidx, while the other
   * containers here are LinearLayout, FrameLayout or RelativeLayout.
   */
  @NonNull
  public final ConstraintLayout reminderEmptyLayout;

  @NonNull
  public final TextView reminderEmptyTitleTxt;

  @NonNull
  public final ProgressBar reminderProgressBar;

  /**
   * The reminderTime views, like the reminderCalendar ones above, pair an ImageView with month and
   * year TextViews; this group adds two LinearLayouts.
   */
  @NonNull
  public final ImageView reminderTimeImg;

  @NonNull
  public final LinearLayout reminderTimeLayout;

  @NonNull
  public final TextView reminderTimeMonthTxt;

  @NonNull
  public final LinearLayout reminderTimePickerLayout;

  @NonNull
  public final TextView reminderTimeYearTxt;

  @Bindable
  protected ReminderViewModel mViewModel;

  /**
   * Parameters arrive in alphabetical name order and are assigned one to one. Most share the types
   * TextView, ImageView or LinearLayout, so two swapped arguments of the same type would still
   * compile and quietly bind the wrong view.
   */
  protected ReminderFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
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
      TextView dateTwoWeek, RecyclerView recyclerView, RelativeLayout reminderActionLayout,
      CalendarView reminderCalendarLayout, TextView reminderCalendarMonthTxt,
      ImageView reminderCalendarTimeImg, TextView reminderCalendarYearTxt,
      LinearLayout reminderContentLayout, TextView reminderEmptyDescTxt, ImageView reminderEmptyImg,
      ConstraintLayout reminderEmptyLayout, TextView reminderEmptyTitleTxt,
      ProgressBar reminderProgressBar, ImageView reminderTimeImg, LinearLayout reminderTimeLayout,
      TextView reminderTimeMonthTxt, LinearLayout reminderTimePickerLayout,
      TextView reminderTimeYearTxt) {
    // _localFieldCount is passed straight through for the base class to size its tracking of
    // observable fields.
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
    this.reminderActionLayout = reminderActionLayout;
    this.reminderCalendarLayout = reminderCalendarLayout;
    this.reminderCalendarMonthTxt = reminderCalendarMonthTxt;
    this.reminderCalendarTimeImg = reminderCalendarTimeImg;
    this.reminderCalendarYearTxt = reminderCalendarYearTxt;
    this.reminderContentLayout = reminderContentLayout;
    this.reminderEmptyDescTxt = reminderEmptyDescTxt;
    this.reminderEmptyImg = reminderEmptyImg;
    this.reminderEmptyLayout = reminderEmptyLayout;
    this.reminderEmptyTitleTxt = reminderEmptyTitleTxt;
    this.reminderProgressBar = reminderProgressBar;
    this.reminderTimeImg = reminderTimeImg;
    this.reminderTimeLayout = reminderTimeLayout;
    this.reminderTimeMonthTxt = reminderTimeMonthTxt;
    this.reminderTimePickerLayout = reminderTimePickerLayout;
    this.reminderTimeYearTxt = reminderTimeYearTxt;
  }

  /**
   * This is left to subclasses; this class only holds mViewModel.
   */
  public abstract void setViewModel(@Nullable ReminderViewModel viewModel);

  @Nullable
  public ReminderViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ReminderFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default DataBindingComponent, which is null unless one was set through
    // DataBindingUtil.setDefaultComponent.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ReminderFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Passing a component per call is deprecated; inflateInternal inflates the layout into root,
    // attaching it only when attachToRoot is true, and returns its binding.
    return ViewDataBinding.<ReminderFragmentBinding>inflateInternal(inflater, R.layout.reminder_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static ReminderFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent given, this delegates to the overload below using the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ReminderFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attach false returns the inflated view detached, without layout params
    // from any parent.
    return ViewDataBinding.<ReminderFragmentBinding>inflateInternal(inflater, R.layout.reminder_fragment, null, false, component);
  }

  public static ReminderFragmentBinding bind(@NonNull View view) {
    // Binds a view that is already inflated instead of inflating a new one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ReminderFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id lets the library choose the matching binding class, and the cast assumes the
    // view was inflated from this layout.
    return (ReminderFragmentBinding)bind(component, view, R.layout.reminder_fragment);
  }
}
