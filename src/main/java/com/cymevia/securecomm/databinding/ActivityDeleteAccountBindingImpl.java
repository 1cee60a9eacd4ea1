/*
 * Concrete binding for the delete-account layout: it finds thirteen views by slot index, hands
 * twelve of them to the parent constructor and keeps the root RelativeLayout itself. sViewsWithIds
 * maps each view id to a slot in the array that mapBindings fills, and the private constructor
 * reads the same slots back, so the two must stay in step. State is one long of dirty bits guarded
 * by this. invalidateAll sets a bit and requests a rebind, and executeBindings takes and clears
 * the bits without writing to any view.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cymevia.securecomm.R;

public class ActivityDeleteAccountBindingImpl extends ActivityDeleteAccountBinding {

    /**
     * This layout has no include tags, so mapBindings receives null for them.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slot 0 is kept for the root view and ids take slots 1 to 12, which is why mapBindings is
        // asked for 13 slots.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.appBar, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.textFail, 3);
        sViewsWithIds.put(R.id.deleteAccountLayout, 4);
        sViewsWithIds.put(R.id.deleteAccountTitle, 5);
        sViewsWithIds.put(R.id.deleteAccountContent1, 6);
        sViewsWithIds.put(R.id.deleteAccountContent2, 7);
        sViewsWithIds.put(R.id.deleteAccountContent3, 8);
        sViewsWithIds.put(R.id.enterPhoneLayout, 9);
        sViewsWithIds.put(R.id.textCountryCode, 10);
        sViewsWithIds.put(R.id.editPhoneNumber, 11);
        sViewsWithIds.put(R.id.deleteAccountBtn, 12);
    }
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public ActivityDeleteAccountBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the tree under root and returns an array indexed as in sViewsWithIds;
        // for example, R.id.deleteAccountBtn ends up in bindings[12].
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private ActivityDeleteAccountBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes 0 as the local field count because nothing in this layout is observed. A cast
        // here fails if the view with that id has a different type.
        super(bindingComponent, root, 0
            , (com.google.android.material.appbar.AppBarLayout) bindings[1]
            , (android.widget.Button) bindings[12]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[8]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (com.cymevia.securecomm.ui2.view.widget.CustomEditText) bindings[11]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[3]
            , (androidx.appcompat.widget.Toolbar) bindings[2]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // The root's tag is cleared before setRootTag records this binding on root.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Makes the first frame after construction run a binding pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, so the all-ones starting value is replaced by the
                // single bit 0x2.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending. The flags are read under the same lock that
            // invalidateAll and executeBindings use.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 3 is the generated id of the viewModel variable
        if (3 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.DeleteAccountViewModel) variable);
        }
        else {
            // Any other id changes no state and reports false, telling the caller the variable
            // does not belong to this layout.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.DeleteAccountViewModel ViewModel) {
        // Only stores the reference; unlike invalidateAll, it does not call requestRebind.
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no change is ever reported.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Reads and clears the bits in one locked step, so a change arriving during binding sets
        // them again for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
