/*
 * Builds the binding for the nearby-people info item: it locates the layout's views by id, hands
 * them to the base class, and keeps a dirty-flag word that the rebinding cycle reads and clears.
 * No variable or observable field feeds any view, so executeBindings only resets the flags.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class ItemFindPeopleNearbyShowInfoBindingImpl extends ItemFindPeopleNearbyShowInfoBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Maps each view id to its slot in the array built by mapBindings; slot 0 is kept for the
        // root layout, which is why the constructor asks for 5 slots.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.lottieAnimationView, 1);
        sViewsWithIds.put(R.id.showInfoTitleTxt, 2);
        sViewsWithIds.put(R.id.showInfoDesTxt, 3);
        sViewsWithIds.put(R.id.goToSettingsBtn, 4);
    }

    public ItemFindPeopleNearbyShowInfoBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    /**
     * The casts must match the slots set in sViewsWithIds: the button is slot 4, the animation 1,
     * the two texts 3 and 2, and the root RelativeLayout 0.
     */
    private ItemFindPeopleNearbyShowInfoBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.Button) bindings[4]
            , (com.airbnb.lottie.LottieAnimationView) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.TextView) bindings[2]
            );
        // Clears the root's marker tag so it is not mapped again, then records this binding on the
        // root view so it can be looked up from the view later.
        this.showInfoLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // One set bit is enough to mark pending work; requestRebind then schedules
                // executeBindings.
                mDirtyFlags = 0x1L;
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
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Reports success for any variable id and stores nothing, since this binding holds no
        // variable field.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Taking the snapshot and zeroing the flags under the lock makes hasPendingBindings return
        // false afterwards; the snapshot itself drives no view update.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
