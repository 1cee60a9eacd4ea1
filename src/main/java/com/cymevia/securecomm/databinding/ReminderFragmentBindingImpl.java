/*
 * Binds the reminder screen's inflated view tree to typed view references and holds an optional
 * ReminderViewModel. The public constructor has mapBindings walk the tree and place each view
 * whose id appears in sViewsWithIds into a 49-slot array, with the root CoordinatorLayout in slot
 * 0. The private constructor then hands those slots to the parent class as typed views.
 * mDirtyFlags is guarded by this object's monitor: invalidateAll sets it, executeBindings clears
 * it, and hasPendingBindings tests whether it is nonzero. Storing the view model writes to no
 * view.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class ReminderFragmentBindingImpl extends ReminderFragmentBinding  {

    /**
     * Null tells mapBindings there are no included layouts to attach as child bindings.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each layout id to its slot in the bindings array. Slots run from 1 to 48, and slot 0 is
     * kept for the root, which is why 49 is passed to mapBindings. A view whose id is missing from
     * this table gets no slot, so its constructor argument below would be null.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.reminderTimeLayout, 1);
        sViewsWithIds.put(R.id.reminderTimeMonthTxt, 2);
        sViewsWithIds.put(R.id.reminderTimeYearTxt, 3);
        sViewsWithIds.put(R.id.reminderTimeImg, 4);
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
        sViewsWithIds.put(R.id.reminderTimePickerLayout, 35);
        sViewsWithIds.put(R.id.reminderCalendarMonthTxt, 36);
        sViewsWithIds.put(R.id.reminderCalendarYearTxt, 37);
        sViewsWithIds.put(R.id.reminderCalendarTimeImg, 38);
        sViewsWithIds.put(R.id.reminderCalendarLayout, 39);
        sViewsWithIds.put(R.id.reminderContentLayout, 40);
        sViewsWithIds.put(R.id.reminderActionLayout, 41);
        sViewsWithIds.put(R.id.recyclerView, 42);
        sViewsWithIds.put(R.id.reminderEmptyLayout, 43);
        sViewsWithIds.put(R.id.reminderEmptyImg, 44);
        sViewsWithIds.put(R.id.reminderEmptyTitleTxt, 45);
        sViewsWithIds.put(R.id.reminderEmptyDescTxt, 46);
        sViewsWithIds.put(R.id.reminderProgressBar, 47);
        sViewsWithIds.put(R.id.bottomSheet, 48);
    }
    /**
     * The root CoordinatorLayout, taken from slot 0 rather than through the id table.
     */
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;

    /**
     * The slot array must exist before any parent constructor runs, so it is built in the argument
     * to this(...), which Java evaluates before delegating.
     */
    public ReminderFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 49, sIncludes, sViewsWithIds));
    }
    private ReminderFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes 0 as the local field count because no observable fields are tracked. Each later
        // argument is cast from its slot; for example, bindings[48] is R.id.bottomSheet and
        // bindings[6] is R.id.dateChooserLayout. A view of a different class at one of these ids
        // throws ClassCastException here.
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
        // Clears the root's tag, which mapBindings reads when it recognises bound views, before
        // setRootTag associates this binding with the root view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Runs after the mDirtyFlags field initializer, so it replaces the all-ones start value
        // with 0x2 and schedules the first binding pass.
        invalidateAll();
    }

    /**
     * Sets the single dirty bit 0x2 and asks the base class to schedule a pass that ends in
     * executeBindings. The 64-bit write is made under the lock, so hasPendingBindings on another
     * thread reads either the old value or the new one.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    /**
     * Returns true from construction until the first executeBindings resets the flags to 0, and
     * again after each later invalidateAll.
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
     * Accepts only variable id 18 and casts the value to ReminderViewModel. Any other id leaves
     * state unchanged and returns false, telling the caller the variable was not set. A non-null
     * object of another type passed with id 18 throws ClassCastException.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (18 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the model so getViewModel returns it. No dirty bit is set and no rebind is requested.
     */
    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }

    /**
     * No observable fields are registered, so a field change reported here never marks the binding
     * dirty.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Only clears the dirty flags under the lock. No view is written, so a binding pass just ends
     * the pending state.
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
