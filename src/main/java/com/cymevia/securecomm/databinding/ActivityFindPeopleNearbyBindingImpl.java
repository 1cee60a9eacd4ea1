/*
 * Concrete binding for the find-people-nearby layout, which also drives the binding of an included
 * info layout. The static tables tell mapBindings where each view and the include go in a
 * twelve-slot array, and the private constructor reads those slots back. State is a long of dirty
 * bits guarded by this: a whole-object change reported by the included binding sets 0x1,
 * invalidateAll sets 0x4, and executeBindings clears them and then runs the included binding's
 * pending work. invalidateAll and setLifecycleOwner are passed on to the child as well.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cymevia.securecomm.R;

public class ActivityFindPeopleNearbyBindingImpl extends ActivityFindPeopleNearbyBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Sized to the twelve slots. setIncludes(0, ...) says the root in slot 0 holds one
        // include, tagged item_find_people_nearby_show_info, whose binding goes to slot 3.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(12);
        sIncludes.setIncludes(0, 
            new String[] {"item_find_people_nearby_show_info"},
            new int[] {3},
            new int[] {com.cymevia.securecomm.R.layout.item_find_people_nearby_show_info});
        sViewsWithIds = new android.util.SparseIntArray();
        // Slots 1 and 3 are missing here: slot 3 is the include, and slot 1, findPeopleLayout, is
        // found by its tag rather than by an id.
        sViewsWithIds.put(R.id.findPeopleNoneLayout, 2);
        sViewsWithIds.put(R.id.appBar, 4);
        sViewsWithIds.put(R.id.toolbar, 5);
        sViewsWithIds.put(R.id.refreshLayout, 6);
        sViewsWithIds.put(R.id.shareLocationLayout, 7);
        sViewsWithIds.put(R.id.shareLocationImg, 8);
        sViewsWithIds.put(R.id.shareLocationTxt, 9);
        sViewsWithIds.put(R.id.recyclerView, 10);
        sViewsWithIds.put(R.id.lottieAnimationView, 11);
    }
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public ActivityFindPeopleNearbyBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Asks for 12 slots, one more than the highest index, 11, used below.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private ActivityFindPeopleNearbyBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 1 reserves field 0 for watching showInfoLayout, which case 0 in
        // onFieldChange handles.
        super(bindingComponent, root, 1
            , (com.google.android.material.appbar.AppBarLayout) bindings[4]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.view.View) bindings[2]
            , (com.airbnb.lottie.LottieAnimationView) bindings[11]
            , (androidx.recyclerview.widget.RecyclerView) bindings[10]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[6]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.TextView) bindings[9]
            , (com.cymevia.securecomm.databinding.ItemFindPeopleNearbyShowInfoBinding) bindings[3]
            , (androidx.appcompat.widget.Toolbar) bindings[5]
            );
        // Clears the tag by which findPeopleLayout was located.
        this.findPeopleLayout.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces all bits with 0x4, and the child is then invalidated too, so both
                // bindings run a full pass.
                mDirtyFlags = 0x4L;
        }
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
        // Pending work in the included layout also counts, even when this binding's own bits are
        // all clear.
        if (showInfoLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 3 is the generated id of the viewModel variable
        if (3 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.FindPeopleNearbyViewModel) variable);
        }
        else {
            variableSet = false;
        }
            // Returns false for any id other than 3, leaving the view model unchanged.
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.FindPeopleNearbyViewModel ViewModel) {
        // Only stores the reference; it does not set a dirty bit or request a rebind.
        this.mViewModel = ViewModel;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Forwarded so the included binding observes with the same lifecycle owner as this one.
        showInfoLayout.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 0 is the only one, the included binding; any other id reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeShowInfoLayout((com.cymevia.securecomm.databinding.ItemFindPeopleNearbyShowInfoBinding) object, fieldId);
        }
        return false;
    }
    /**
     * Returns true and sets bit 0x1 only when fieldId is 0. A change to a single field of the
     * child returns false and sets nothing.
     */
    private boolean onChangeShowInfoLayout(com.cymevia.securecomm.databinding.ItemFindPeopleNearbyShowInfoBinding ShowInfoLayout, int fieldId) {
        // field id 0 stands for a change of all fields
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reads and clears the bits under the lock, so a change that arrives mid-pass sets
            // them again for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Runs the included binding's pending bindings in the same pass, so rebinding this layout
        // also updates the views inside the include.
        executeBindingsOn(showInfoLayout);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
