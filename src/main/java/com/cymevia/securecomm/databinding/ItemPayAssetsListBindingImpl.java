/*
 * Connects an inflated item_pay_assets_list tree to its binding. The constructor locates the root
 * RelativeLayout and seven id-tagged views, then passes all eight to the parent in that class's
 * parameter order. A single variable of type PayViewModel can be set by BR id or through
 * setViewModel, and it is stored in mViewModel. Rebinding is tracked by one dirty flag under the
 * instance lock, and executeBindings only resets that flag to 0.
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

public class ItemPayAssetsListBindingImpl extends ItemPayAssetsListBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 1 to 7 follow the insertion order below, and slot 0 is kept for the root.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.payAssetsAmountLayout, 1);
        sViewsWithIds.put(R.id.payAssetsAmountTxt, 2);
        sViewsWithIds.put(R.id.payAssetsAmountUsdTxt, 3);
        sViewsWithIds.put(R.id.payAssetsDescTxt, 4);
        sViewsWithIds.put(R.id.payAssetsImg, 5);
        sViewsWithIds.put(R.id.payAssetsMainLayout, 6);
        sViewsWithIds.put(R.id.payAssetsTitleTxt, 7);
    }

    public ItemPayAssetsListBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The size 8 is the root plus the seven mapped ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private ItemPayAssetsListBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The parent's parameters are not in slot order. The root in slot 0 goes sixth, as
        // payAssetsLayout, and payAssetsMainLayout in slot 6 goes seventh. For example, the first
        // argument is slot 1, payAssetsAmountLayout, which is cast to LinearLayoutCompat.
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[1]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[5]
            , (android.widget.RelativeLayout) bindings[0]
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[6]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
            );
        // Removes the marker tag that mapBindings used to find the root.
        this.payAssetsLayout.setTag(null);
        // Stores this binding on the root, so a later lookup by view returns the same instance.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The initial all-ones value drops to 1 here, and requestRebind then schedules a
                // rebind pass instead of running one immediately.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // This returns true until executeBindings clears the flag.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only BR.viewModel is handled. The cast throws for a non-PayViewModel value, while null
        // is accepted.
        if (BR.viewModel == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.pay.PayViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.pay.PayViewModel ViewModel) {
        // The value is stored only. Nothing here marks the binding dirty.
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returning false means changes reported for tracked fields never request a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // After this, hasPendingBindings returns false until the next invalidateAll.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
