/*
 * Concrete binding for the schedule topic detail screen, whose root includes an
 * item_find_people_nearby_show_info layout with its own binding. Besides mapping the root and
 * seven views with ids, it forwards invalidation, pending-binding checks, the lifecycle owner and
 * execution to that child binding. It watches the child as observable field 0, so a full change
 * there marks this binding dirty. Dirty state is one long guarded by the binding's lock: bit 0 is
 * set for child changes, and bit 1 by invalidateAll.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.BR;
import com.cymevia.securecomm.R;

public class ActivityScheduleTopicDetailBindingImpl extends ActivityScheduleTopicDetailBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // The table covers 9 slots; only slot 0, the root, has an include, which places the
        // show-info layout's binding in slot 1.
        sIncludes = new ViewDataBinding.IncludedLayouts(9);
        sIncludes.setIncludes(0, 
            new String[] {"item_find_people_nearby_show_info"},
            new int[] {1},
            new int[] {R.layout.item_find_people_nearby_show_info});
        // Ids take slots 2 to 8, after the include in slot 1, so mapBindings gets a size of 9.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.appBar, 2);
        sViewsWithIds.put(R.id.bottomSheet, 3);
        sViewsWithIds.put(R.id.lottieAnimationView, 4);
        sViewsWithIds.put(R.id.recyclerView, 5);
        sViewsWithIds.put(R.id.refreshLayout, 6);
        sViewsWithIds.put(R.id.scheduleDetailLayout, 7);
        sViewsWithIds.put(R.id.toolbar, 8);
    }
    // views
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;

    public ActivityScheduleTopicDetailBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private ActivityScheduleTopicDetailBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 tells the parent there is one observable field, the included binding, which
        // onFieldChange handles as local field 0. showInfoLayout comes from slot 1 but is passed
        // between scheduleDetailLayout and toolbar to match the parent's parameter order.
        super(bindingComponent, root, 1
            , (com.google.android.material.appbar.AppBarLayout) bindings[2]
            , (android.widget.FrameLayout) bindings[3]
            , (com.airbnb.lottie.LottieAnimationView) bindings[4]
            , (androidx.recyclerview.widget.RecyclerView) bindings[5]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[6]
            , (android.widget.RelativeLayout) bindings[7]
            , (com.cymevia.securecomm.databinding.ItemFindPeopleNearbyShowInfoBinding) bindings[1]
            , (androidx.appcompat.widget.Toolbar) bindings[8]
            );
        this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets bit 1 only, leaving bit 0 for changes reported by the included binding.
                mDirtyFlags = 0x2L;
        }
        // The include is invalidated too, so its own bindings are rerun on a full refresh.
        showInfoLayout.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // A pending pass in the include counts here as well: with mDirtyFlags at 0 but the child
        // dirty, this still returns true.
        if (showInfoLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.viewModel == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The include gets the same owner, so any LiveData it observes follows this screen's
        // lifecycle.
        showInfoLayout.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Field 0 is the included binding; other ids are not watched and return false.
        switch (localFieldId) {
            case 0 :
                return onChangeShowInfoLayout((com.cymevia.securecomm.databinding.ItemFindPeopleNearbyShowInfoBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeShowInfoLayout(com.cymevia.securecomm.databinding.ItemFindPeopleNearbyShowInfoBinding ShowInfoLayout, int fieldId) {
        // Only a whole-binding change (BR._all) of the include sets bit 0 and returns true so a
        // rebind follows; changes to single properties are left to the include itself.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // Flags are cleared before the include's pending bindings run, so a change raised during
        // that run is kept for the next pass.
        executeBindingsOn(showInfoLayout);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
