/*
 * Builds the summary card binding from a ten-slot array. mapBindings walks the layout once, puts
 * the RelativeLayout root at slot 0 and the nine id-mapped views at slots 1 to 9, and the
 * constructor casts each slot to the type the base class expects. The summary item record and
 * summary view model are the bindable variables; their setters store the values as given. A
 * lock-guarded dirty word tracks the pending rebind from construction until executeBindings.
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

public class ItemSummaryCardBindingImpl extends ItemSummaryCardBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Nine ids at slots 1 to 9, plus the root at slot 0, give the array length of 10. The ids
        // are registered in the same order as the base constructor parameters, so slot n feeds
        // parameter n; for example, summaryContentView at slot 6 is cast to RecyclerView.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.imgGroupIcon, 1);
        sViewsWithIds.put(R.id.maskLayout, 2);
        sViewsWithIds.put(R.id.postCreatorImg, 3);
        sViewsWithIds.put(R.id.summaryCardView, 4);
        sViewsWithIds.put(R.id.summaryConsLayout, 5);
        sViewsWithIds.put(R.id.summaryContentView, 6);
        sViewsWithIds.put(R.id.summaryExpandImg, 7);
        sViewsWithIds.put(R.id.summarySenderTxt, 8);
        sViewsWithIds.put(R.id.thumbView, 9);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public ItemSummaryCardBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private ItemSummaryCardBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots 4 and 9 are both CardViews, so swapping their ids in the map would still cast and
        // run, but would put the wrong card in each field.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.widget.FrameLayout) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (androidx.cardview.widget.CardView) bindings[4]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , (androidx.recyclerview.widget.RecyclerView) bindings[6]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.TextView) bindings[8]
            , (androidx.cardview.widget.CardView) bindings[9]
            );
        // The root layout is only reachable through this private field. Its tag is cleared so that
        // setRootTag can record this binding on it.
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Narrows the all-ones initial flags to 0x1 and asks for the first rebind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // The lock keeps this write consistent with executeBindings, which clears the same word.
        synchronized(this) {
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
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.summaryItemData == variableId) {
            setSummaryItemData((com.cymevia.securecomm.db.data.SummaryItemBean) variable);
        }
        else if (BR.viewModel == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.SummaryViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setSummaryItemData(@Nullable com.cymevia.securecomm.db.data.SummaryItemBean SummaryItemData) {
        this.mSummaryItemData = SummaryItemData;
    }

    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.SummaryViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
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
