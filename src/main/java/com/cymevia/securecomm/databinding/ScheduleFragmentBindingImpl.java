/*
 * Connects the schedule screen's inflated view tree to the typed fields of ScheduleFragmentBinding
 * and stores an optional ScheduleViewModel. The public constructor lets mapBindings collect views
 * into a 49-slot array keyed by sViewsWithIds. The private constructor passes those slots to the
 * parent in its alphabetical parameter order and keeps the root CoordinatorLayout from slot 0.
 * Dirty state lives in mDirtyFlags under the object's lock: invalidateAll sets it and requests a
 * rebind, executeBindings clears it, and hasPendingBindings tests it. Setting the view model
 * changes no view.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class ScheduleFragmentBindingImpl extends ScheduleFragmentBinding  {

    /**
     * Null means the layout has no included layouts needing their own bindings.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Gives each layout id a slot from 1 to 48, with 0 reserved for the root, hence an array size
     * of 49. For example, R.id.scheduleTimeLayout lands in slot 1, and bindings[1] is the 45th
     * view argument, the parent's scheduleTimeLayout parameter.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.scheduleTimeLayout, 1);
        sViewsWithIds.put(R.id.scheduleTimeMonthTxt, 2);
        sViewsWithIds.put(R.id.scheduleTimeYearTxt, 3);
        sViewsWithIds.put(R.id.scheduleTimeImg, 4);
        sViewsWithIds.put(R.id.dateChooserLayoutBg, 5);
        sViewsWithIds.put(R.id.dateChooserLayout, 6);
        sViewsWithIds.put(R.id.dateOneLayout, 7);
        sViewsWithIds.put(R.id.dateOneWeek, 8);
        sViewsWithIds.put(R.id.dateOneDateBg, 9);
        sViewsWithIds.put(R.id.dateOneDate, 10);
        sViewsWithIds.put(R.id.dateTwoLayout, 11);
        sViewsWithIds.put(R.id.dateTwoWeek, 12);
        sViewsWithIds.put(R.id.dateTwoDateBg, 13);
        sViewsWithIds.put(R.id.dateTwoDate, 14);
        sViewsWithIds.put(R.id.dateThreeLayout, 15);
        sViewsWithIds.put(R.id.dateThreeWeek, 16);
        sViewsWithIds.put(R.id.dateThreeDateBg, 17);
        sViewsWithIds.put(R.id.dateThreeDate, 18);
        sViewsWithIds.put(R.id.dateFourLayout, 19);
        sViewsWithIds.put(R.id.dateFourWeek, 20);
        sViewsWithIds.put(R.id.dateFourDateBg, 21);
        sViewsWithIds.put(R.id.dateFourDate, 22);
        sViewsWithIds.put(R.id.dateFiveLayout, 23);
        sViewsWithIds.put(R.id.dateFiveWeek, 24);
        sViewsWithIds.put(R.id.dateFiveDateBg, 25);
        sViewsWithIds.put(R.id.dateFiveDate, 26);
        sViewsWithIds.put(R.id.dateSixLayout, 27);
        sViewsWithIds.put(R.id.dateSixWeek, 28);
        sViewsWithIds.put(R.id.dateSixDateBg, 29);
        sViewsWithIds.put(R.id.dateSixDate, 30);
        sViewsWithIds.put(R.id.dateSevenLayout, 31);
        sViewsWithIds.put(R.id.dateSevenWeek, 32);
        sViewsWithIds.put(R.id.dateSevenDateBg, 33);
        sViewsWithIds.put(R.id.dateSevenDate, 34);
        sViewsWithIds.put(R.id.scheduleTimePickerLayout, 35);
        sViewsWithIds.put(R.id.scheduleCalendarMonthTxt, 36);
        sViewsWithIds.put(R.id.scheduleCalendarYearTxt, 37);
        sViewsWithIds.put(R.id.scheduleCalendarTimeImg, 38);
        sViewsWithIds.put(R.id.scheduleCalendarLayout, 39);
        sViewsWithIds.put(R.id.scheduleContentLayout, 40);
        sViewsWithIds.put(R.id.scheduleActionLayout, 41);
        sViewsWithIds.put(R.id.recyclerView, 42);
        sViewsWithIds.put(R.id.scheduleEmptyLayout, 43);
        sViewsWithIds.put(R.id.scheduleEmptyImg, 44);
        sViewsWithIds.put(R.id.scheduleEmptyTitleTxt, 45);
        sViewsWithIds.put(R.id.scheduleEmptyDescTxt, 46);
        sViewsWithIds.put(R.id.scheduleProgressBar, 47);
        sViewsWithIds.put(R.id.bottomSheet, 48);
    }
    /**
     * The root CoordinatorLayout, read from slot 0 instead of through the id table.
     */
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;

    /**
     * The slot array is built in the argument to this(...), because Java evaluates that argument
     * before the delegated constructor runs.
     */
    public ScheduleFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 49, sIncludes, sViewsWithIds));
    }
    private ScheduleFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count is 0 because nothing observable is tracked. Each cast must match
        // the view's class in the layout; for example, bindings[39] must be a CalendarView for
        // scheduleCalendarLayout, or ClassCastException is thrown while the binding is built.
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[48]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.FrameLayout) bindings[5]
            , (android.widget.TextView) bindings[26]
            , (android.widget.ImageView) bindings[25]
            , (android.widget.LinearLayout) bindings[23]
            , (android.widget.TextView) bindings[24]
            , (android.widget.TextView) bindings[22]
            , (android.widget.ImageView) bindings[21]
            , (android.widget.LinearLayout) bindings[19]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[10]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[34]
            , (android.widget.ImageView) bindings[33]
            , (android.widget.LinearLayout) bindings[31]
            , (android.widget.TextView) bindings[32]
            , (android.widget.TextView) bindings[30]
            , (android.widget.ImageView) bindings[29]
            , (android.widget.LinearLayout) bindings[27]
            , (android.widget.TextView) bindings[28]
            , (android.widget.TextView) bindings[18]
            , (android.widget.ImageView) bindings[17]
            , (android.widget.LinearLayout) bindings[15]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[14]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.LinearLayout) bindings[11]
            , (android.widget.TextView) bindings[12]
            , (androidx.recyclerview.widget.RecyclerView) bindings[42]
            , (android.widget.RelativeLayout) bindings[41]
            , (com.haibin.calendarview.CalendarView) bindings[39]
            , (android.widget.TextView) bindings[36]
            , (android.widget.ImageView) bindings[38]
            , (android.widget.TextView) bindings[37]
            , (android.widget.LinearLayout) bindings[40]
            , (android.widget.TextView) bindings[46]
            , (android.widget.ImageView) bindings[44]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[43]
            , (android.widget.TextView) bindings[45]
            , (android.widget.ProgressBar) bindings[47]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.LinearLayout) bindings[35]
            , (android.widget.TextView) bindings[3]
            );
        this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        // Clears the root's tag, which mapBindings reads to find bound views, before setRootTag
        // associates this binding with the root.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Runs after the field initializer sets mDirtyFlags to all ones, so the flags become 0x2
        // and a first binding pass is scheduled.
        invalidateAll();
    }

    /**
     * Sets only bit 0x2 under the lock, then asks the base class to schedule a pass that
     * eventually calls executeBindings.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    /**
     * Returns true between any invalidateAll and the next executeBindings, including right after
     * construction.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only id 18 is handled, and its value is cast to ScheduleViewModel. Other ids return false
     * and change nothing, and a wrong type with id 18 throws ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (18 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Keeps the reference for getViewModel. No dirty bit is set and no rebind is requested.
     */
    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }

    /**
     * No fields are registered for observation, so every reported change returns false and marks
     * nothing dirty.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Resets the flags to 0 under the lock without writing any view, which ends the pending state
     * that hasPendingBindings reports.
     */
    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
