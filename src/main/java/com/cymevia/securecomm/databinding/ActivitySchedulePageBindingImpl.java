/*
 * Binds the schedule page, whose layout has no nested layouts and nothing to update during a bind.
 * mapBindings fills six slots, the root plus views found by id, and the constructor passes them to
 * the base class. The dirty-flag word only records whether a bind is still pending: invalidateAll
 * sets it to 0x2 and schedules a rebind, and executeBindings just clears it.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class ActivitySchedulePageBindingImpl extends ActivitySchedulePageBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Null because this page includes no other layouts.
        sIncludes = null;
        // Each id maps to a slot: appBar to 1, the tab layout to 3, the view pager to 4 and the
        // bottom sheet to 5. Slot 0 is the root.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.cymevia.securecomm.R.id.appBar, 1);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.nested_scrollview, 2);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.tab_layout, 3);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.view_pager, 4);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.bottomSheet, 5);
    }

    public ActivitySchedulePageBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ActivitySchedulePageBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 means no local fields are observed, which is why onFieldChange can always return
        // false.
        super(bindingComponent, root, 0
            , (com.google.android.material.appbar.AppBarLayout) bindings[1]
            , (android.widget.FrameLayout) bindings[5]
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
            , (com.google.android.material.tabs.TabLayout) bindings[3]
            , (androidx.appcompat.widget.Toolbar) bindings[2]
            , (androidx.viewpager.widget.ViewPager) bindings[4]
            );
        // mainContent is slot 0, the root, already set by the base constructor. Its parsing tag is
        // cleared before setRootTag stores this binding on the root.
        this.mainContent.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 18 is the generated id of the viewModel variable
        if (18 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No field is observed, so no change report can ask for a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;

}
