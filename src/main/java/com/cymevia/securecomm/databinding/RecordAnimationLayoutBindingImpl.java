/*
 * Binds a LinearLayout root, a RecordVolumeView and a TextView to the fields of
 * RecordAnimationLayoutBinding. mapBindings fills a three-slot array using the id table below, and
 * the private constructor casts each slot into the superclass fields. It then calls invalidateAll
 * to mark the binding dirty and request a rebind. mDirtyFlags is the shared state, guarded by
 * synchronized(this) in each method that touches it: invalidateAll sets it, hasPendingBindings
 * tests it for non-zero, and executeBindings clears it.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel;

public class RecordAnimationLayoutBindingImpl extends RecordAnimationLayoutBinding {

    @androidx.annotation.Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @androidx.annotation.Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot 0 is the root, which mapBindings fills without an entry here, so the volume view
        // goes to slot 1 and the text view to slot 2.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.recordVolumeView, 1);
        sViewsWithIds.put(R.id.recordAnimationTxt, 2);
    }

    @Override
    public void setViewModel(@androidx.annotation.Nullable ChatRoomViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }

    public RecordAnimationLayoutBindingImpl(@androidx.annotation.Nullable androidx.databinding.DataBindingComponent bindingComponent, @androidx.annotation.NonNull View root) {
        // 3 is the array size: the root plus the two views mapped above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private RecordAnimationLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 0 local observable fields are declared, so onFieldChange has nothing to match and always
        // returns false.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[0]
            , (android.widget.TextView) bindings[2]
            , (com.cymevia.securecomm.ui2.view.widget.RecordVolumeView) bindings[1]
            );
        this.recordAnimationLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This is plain assignment, so 0x2 replaces any earlier bits; being non-zero, it
                // keeps hasPendingBindings true until executeBindings runs.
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
    public boolean setVariable(int variableId, @androidx.annotation.Nullable Object variable)  {
        boolean variableSet = true;
            // Only id 18 is taken; any other id leaves mViewModel as it was and returns false, so
            // the caller can tell the variable was not applied.
            if (18 == variableId) {
                setViewModel((com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel) variable);
        }
        else {
            variableSet = false;
            }
        return variableSet;
    }



    @Override
    protected void executeBindings() {
        synchronized(this) {
            // All flags are reset at once, so a later hasPendingBindings reports false until
            // invalidateAll runs again.
            mDirtyFlags = 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            default:
                return false;
        }
    }


    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
