/*
 * Concrete binding for search_result_fragment. Its constructor maps the tree into an eight-slot
 * array, keeps slot 0, the root CoordinatorLayout, in a private field and hands slots 1 to 7 to
 * the base class. No expressions are evaluated, so the dirty-flag cycle is bookkeeping only:
 * invalidateAll marks the binding pending and requests a rebind, executeBindings clears the mark,
 * and hasPendingBindings reports it.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class SearchResultFragmentBindingImpl extends SearchResultFragmentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Lists the id to array-slot map. Seven ids fill slots 1 to 7 and the root takes slot 0,
        // which gives the array size of 8 used in the public constructor.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.searchDefaultModeLayout, 1);
        sViewsWithIds.put(R.id.searchTabLayout, 2);
        sViewsWithIds.put(R.id.searchViewPager, 3);
        sViewsWithIds.put(R.id.searchProgressBar, 4);
        sViewsWithIds.put(R.id.searchContactModeLayout, 5);
        sViewsWithIds.put(R.id.searchContactModeContainer, 6);
        sViewsWithIds.put(R.id.bottomSheet, 7);
    }
    /**
     * The root view has no public field of its own, so it is held here rather than in the base
     * class.
     */
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;

    public SearchResultFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private SearchResultFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[7]
            , (android.widget.FrameLayout) bindings[6]
            , (android.widget.RelativeLayout) bindings[5]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.ProgressBar) bindings[4]
            , (com.google.android.material.tabs.TabLayout) bindings[2]
            , (androidx.viewpager.widget.ViewPager) bindings[3]
            );
        // bindings[0] is always the root view of the mapped tree, which here is a
        // CoordinatorLayout; any other root type would fail this cast.
        this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        // The root's tag is cleared once mapping is done. The next call then stores this binding
        // on the root so it can be found again from that view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Field initializers run after super() returns, so mDirtyFlags is all ones at this point.
        // This call narrows it to 0x2 and asks for the first rebind.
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
            // The check is synchronized because invalidateAll and executeBindings change the flag
            // under the same lock.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 18 is the id of the viewModel variable
        if (18 == variableId) {
            // Only id 18 is accepted; for any other id the method returns false without touching
            // the binding.
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.SearchResultViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.SearchResultViewModel ViewModel) {
        // Stores the model but sets no dirty bit and requests no rebind, so assigning a model
        // changes nothing on screen through this class.
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flag is all a rebind does here, since no view attribute is bound to an
            // expression.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
