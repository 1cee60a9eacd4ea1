/*
 * Holds typed references to the views of the summary_fragment layout, a bindable ReminderViewModel
 * slot, and static inflate and bind entry points. The constructor receives every view once, in
 * alphabetical order of field name, and stores each in a public final field, so the references
 * never change after construction. A concrete subclass locates the views and implements
 * setViewModel. Calls without a component argument look up DataBindingUtil's default component and
 * delegate to the component-taking overloads, which pass R.layout.summary_fragment to
 * ViewDataBinding to inflate a new tree or bind an existing one.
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

public abstract class SummaryFragmentBinding extends ViewDataBinding {

    @NonNull
    public final FrameLayout bottomSheet;

    @NonNull
    public final LinearLayout dateChooserLayout;

    @NonNull
    public final FrameLayout dateChooserLayoutBg;

    /**
     * Seven day slots, One through Seven, each have four views: a date TextView, a background
     * ImageView, a LinearLayout and a week TextView. They are declared alphabetically, so Five
     * comes first and Two last, not in numeric order.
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

    @NonNull
    public final RecyclerView recyclerView;

    @NonNull
    public final RelativeLayout reminderActionLayout;

    @NonNull
    public final LinearLayout reminderContentLayout;

    @NonNull
    public final ImageView reminderTimeImg;

    @NonNull
    public final TextView reminderTimeMonthTxt;

    @NonNull
    public final TextView reminderTimeYearTxt;

    @NonNull
    public final CalendarView summaryCalendarLayout;

    @NonNull
    public final TextView summaryCalendarMonthTxt;

    @NonNull
    public final ImageView summaryCalendarTimeImg;

    @NonNull
    public final TextView summaryCalendarYearTxt;

    @NonNull
    public final TextView summaryEmptyDescTxt;

    @NonNull
    public final ImageView summaryEmptyImg;

    @NonNull
    public final ConstraintLayout summaryEmptyLayout;

    @NonNull
    public final TextView summaryEmptyTitleTxt;

    @NonNull
    public final ProgressBar summaryProgressBar;

    @NonNull
    public final LinearLayout summaryTimeLayout;

    @NonNull
    public final LinearLayout summaryTimePickerLayout;

    @Bindable
    protected ReminderViewModel mViewModel;

    /**
     * _localFieldCount is the number of observable fields the base class tracks. The view
     * arguments must arrive in exactly this order; because many share a type, swapping two
     * TextViews or two LinearLayouts still compiles but stores the wrong view.
     */
    protected SummaryFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
        FrameLayout bottomSheet, LinearLayout dateChooserLayout,
        FrameLayout dateChooserLayoutBg, TextView dateFiveDate, ImageView dateFiveDateBg,
        LinearLayout dateFiveLayout, TextView dateFiveWeek, TextView dateFourDate,
        ImageView dateFourDateBg, LinearLayout dateFourLayout, TextView dateFourWeek,
        TextView dateOneDate, ImageView dateOneDateBg, LinearLayout dateOneLayout,
        TextView dateOneWeek, TextView dateSevenDate, ImageView dateSevenDateBg,
        LinearLayout dateSevenLayout, TextView dateSevenWeek, TextView dateSixDate,
        ImageView dateSixDateBg, LinearLayout dateSixLayout, TextView dateSixWeek,
        TextView dateThreeDate, ImageView dateThreeDateBg, LinearLayout dateThreeLayout,
        TextView dateThreeWeek, TextView dateTwoDate, ImageView dateTwoDateBg,
        LinearLayout dateTwoLayout, TextView dateTwoWeek, RecyclerView recyclerView,
        RelativeLayout reminderActionLayout, LinearLayout reminderContentLayout,
        ImageView reminderTimeImg, TextView reminderTimeMonthTxt, TextView reminderTimeYearTxt,
        CalendarView summaryCalendarLayout, TextView summaryCalendarMonthTxt,
        ImageView summaryCalendarTimeImg, TextView summaryCalendarYearTxt,
        TextView summaryEmptyDescTxt, ImageView summaryEmptyImg,
        ConstraintLayout summaryEmptyLayout, TextView summaryEmptyTitleTxt,
        ProgressBar summaryProgressBar, LinearLayout summaryTimeLayout,
        LinearLayout summaryTimePickerLayout) {
        // The base constructor must run first, before any view field is assigned.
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
        this.reminderContentLayout = reminderContentLayout;
        this.reminderTimeImg = reminderTimeImg;
        this.reminderTimeMonthTxt = reminderTimeMonthTxt;
        this.reminderTimeYearTxt = reminderTimeYearTxt;
        this.summaryCalendarLayout = summaryCalendarLayout;
        this.summaryCalendarMonthTxt = summaryCalendarMonthTxt;
        this.summaryCalendarTimeImg = summaryCalendarTimeImg;
        this.summaryCalendarYearTxt = summaryCalendarYearTxt;
        this.summaryEmptyDescTxt = summaryEmptyDescTxt;
        this.summaryEmptyImg = summaryEmptyImg;
        this.summaryEmptyLayout = summaryEmptyLayout;
        this.summaryEmptyTitleTxt = summaryEmptyTitleTxt;
        this.summaryProgressBar = summaryProgressBar;
        this.summaryTimeLayout = summaryTimeLayout;
        this.summaryTimePickerLayout = summaryTimePickerLayout;
    }

    /**
     * Implemented by the concrete binding, which decides whether setting the model triggers a
     * rebind.
     */
    public abstract void setViewModel(@Nullable ReminderViewModel viewModel);

    @Nullable
    public ReminderViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static SummaryFragmentBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        // Keeps root and attachToRoot as given and adds the default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static SummaryFragmentBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // inflateInternal inflates R.layout.summary_fragment under root and returns the binding
        // created for it; with attachToRoot true the tree is also added to root.
        return ViewDataBinding.<SummaryFragmentBinding>inflateInternal(inflater, R.layout.summary_fragment, root, attachToRoot, component);
    }

    @NonNull
    public static SummaryFragmentBinding inflate(@NonNull LayoutInflater inflater) {
        // Forwards, with the default component, to the parentless overload below.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static SummaryFragmentBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        // Passes a null parent and attachToRoot false, so the returned tree is detached and the
        // caller must add getRoot() to a hierarchy.
        return ViewDataBinding.<SummaryFragmentBinding>inflateInternal(inflater, R.layout.summary_fragment, null, false, component);
    }

    public static SummaryFragmentBinding bind(@NonNull View view) {
        // Wraps an already inflated view instead of inflating a new one.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static SummaryFragmentBinding bind(@NonNull View view, @Nullable Object component) {
        // The view is expected to be the root of a summary_fragment tree; the base result is cast
        // to this type.
        return (SummaryFragmentBinding)bind(component, view, R.layout.summary_fragment);
    }
}
