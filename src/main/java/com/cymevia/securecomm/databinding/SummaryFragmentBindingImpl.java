/*
 * Binds the summary fragment layout's views to typed fields and holds a ReminderViewModel. The
 * static table gives each view with an id a slot from 1 to 48. mapBindings fills a 49-slot array
 * from the root's view tree using that table, with slot 0 holding the root CoordinatorLayout. The
 * private constructor casts each slot into the base class's constructor arguments and then
 * schedules a first rebind. A dirty-flag long, guarded by this object's lock, is set by
 * invalidateAll, read by hasPendingBindings and cleared by executeBindings, which has no
 * expressions to evaluate.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class SummaryFragmentBindingImpl extends SummaryFragmentBinding  {

    /**
     * Null, so no included layouts are mapped into the bindings array.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        
        // Each slot must be unique, between 1 and 48, and below the 49 passed to mapBindings,
        // because slot 0 is reserved for the root view.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.summaryTimeLayout, 1);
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
        sViewsWithIds.put(R.id.summaryTimePickerLayout, 35);
        sViewsWithIds.put(R.id.summaryCalendarMonthTxt, 36);
        sViewsWithIds.put(R.id.summaryCalendarYearTxt, 37);
        sViewsWithIds.put(R.id.summaryCalendarTimeImg, 38);
        sViewsWithIds.put(R.id.summaryCalendarLayout, 39);
        sViewsWithIds.put(R.id.reminderContentLayout, 40);
        sViewsWithIds.put(R.id.reminderActionLayout, 41);
        sViewsWithIds.put(R.id.recyclerView, 42);
        sViewsWithIds.put(R.id.summaryEmptyLayout, 43);
        sViewsWithIds.put(R.id.summaryEmptyImg, 44);
        sViewsWithIds.put(R.id.summaryEmptyTitleTxt, 45);
        sViewsWithIds.put(R.id.summaryEmptyDescTxt, 46);
        sViewsWithIds.put(R.id.summaryProgressBar, 47);
        // bottomSheet has the highest slot, 48, which is why the array size is 49.
        sViewsWithIds.put(R.id.bottomSheet, 48);
    }
    // views
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;

    public SummaryFragmentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Resolves every mapped view once, up front, so the private constructor only has to cast
        // array entries.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 49, sIncludes, sViewsWithIds));
    }
    private SummaryFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the base constructor's parameter order, not slot order: bindings[48]
        // (bottomSheet) comes first as a FrameLayout, then bindings[6] (dateChooserLayout). A cast
        // must match the view type declared in the layout, or construction throws
        // ClassCastException. The 0 means no observable fields are tracked.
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
            , (android.widget.LinearLayout) bindings[40]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (com.haibin.calendarview.CalendarView) bindings[39]
            , (android.widget.TextView) bindings[36]
            , (android.widget.ImageView) bindings[38]
            , (android.widget.TextView) bindings[37]
            , (android.widget.TextView) bindings[46]
            , (android.widget.ImageView) bindings[44]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[43]
            , (android.widget.TextView) bindings[45]
            , (android.widget.ProgressBar) bindings[47]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[35]
            );
        // The root takes no base-constructor parameter, so slot 0 is kept in its own field.
        this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        // Clears the root's tag once mapping is done. setRootTag then records this binding on the
        // root view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Runs last, after every field is assigned, so the scheduled rebind sees a complete
        // object. This overwrites the all-ones initial flag value with 0x2.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any non-zero value counts as pending. After construction hasPendingBindings
                // returns true until executeBindings sets the flags back to 0.
                mDirtyFlags = 0x2L;
        }
        // Asks the framework to run executeBindings later rather than binding inline.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Read under the same lock as the writes in invalidateAll and executeBindings, so a
            // half-finished update is never seen.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns false for any id other than 18, telling the caller this layout has no such
        // variable.
        boolean variableSet = true;
        // 18 is the generated id of the "viewModel" variable
        if (18 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel ViewModel) {
        // Only stores the model. No dirty bit is set and no rebind is requested, which fits
        // executeBindings reading nothing from it.
        this.mViewModel = ViewModel;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // No binding expressions exist, so a rebind only resets the pending state.
            mDirtyFlags = 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false: with a local field count of 0 there are no observed fields whose change
        // could need a rebind.
        return false;
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
