/*
 * Concrete binding for search_result_dialog. The public constructor maps the inflated tree into a
 * six-slot array and passes the views to the base constructor by index. No layout expressions are
 * bound, so the dirty flag only records that a rebind is pending: invalidateAll sets it,
 * executeBindings clears it, and hasPendingBindings reports whether it is non-zero.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class SearchResultDialogBindingImpl extends SearchResultDialogBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array. Slot 0 is taken by the root, which
        // is why numbering starts at 1 and the array below has 6 entries; for example, closeBtn
        // ends up in bindings[2].
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.appBar, 1);
        sViewsWithIds.put(R.id.closeBtn, 2);
        sViewsWithIds.put(R.id.searchResultDialogTitle, 3);
        sViewsWithIds.put(R.id.searchResultDialogContainer, 4);
        sViewsWithIds.put(R.id.searchProgressBar, 5);
    }

    public SearchResultDialogBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private SearchResultDialogBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.google.android.material.appbar.AppBarLayout) bindings[1]
            , (android.widget.ImageButton) bindings[2]
            , (android.widget.ProgressBar) bindings[5]
            , (android.widget.FrameLayout) bindings[4]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.TextView) bindings[3]
            );
        // The root RelativeLayout sits in bindings[0] and is passed on as
        // searchResultDialogLayout, so it needs no separate field. Its tag is cleared once mapping
        // is done.
        this.searchResultDialogLayout.setTag(null);
        // Records this binding on the root view so later lookups from that root find the same
        // instance.
        setRootTag(root);
        // Runs after the field initializer has set mDirtyFlags to all ones, so this replaces it
        // with 0x2 and schedules the first rebind.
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
        // 18 is the id of the viewModel variable
        if (18 == variableId) {
            // A value of any other type throws ClassCastException here. Any other id returns
            // false, which tells the caller the variable does not belong to this layout.
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.SearchResultViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.SearchResultViewModel ViewModel) {
        // Only stores the model. No dirty bit is set and no rebind is requested, and
        // executeBindings reads nothing from the model.
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The local field count is 0, so no observable is tracked and a field change never dirties
        // the binding.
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
