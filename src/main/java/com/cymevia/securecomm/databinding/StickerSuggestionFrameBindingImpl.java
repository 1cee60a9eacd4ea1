/*
 * Concrete binding for the sticker suggestion frame. The public constructor has mapBindings
 * collect the root and six id'd views into a seven-slot array, and the private constructor casts
 * those slots into StickerSuggestionFrameBinding's fields, then schedules a first rebind.
 * mDirtyFlags, guarded by synchronized(this), records pending work: invalidateAll sets it and
 * requests a rebind, executeBindings clears it without touching any view, and hasPendingBindings
 * tests it.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cymevia.securecomm.R;

public class StickerSuggestionFrameBindingImpl extends StickerSuggestionFrameBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.frameStickerSuggestion, 1);
        sViewsWithIds.put(R.id.stickerSuggestionDots, 2);
        sViewsWithIds.put(R.id.pagerStickerSuggestion, 3);
        sViewsWithIds.put(R.id.framePreviewSuggestion, 4);
        sViewsWithIds.put(R.id.imgPreviewSuggestion, 5);
        sViewsWithIds.put(R.id.imgClosePreviewSuggestion, 6);
    }

    public StickerSuggestionFrameBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private StickerSuggestionFrameBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the parent constructor's order, so slot 4 comes first as
        // framePreviewSuggestion and slot 0 last as the main frame; a cast that disagrees with the
        // layout's view type throws ClassCastException here.
        super(bindingComponent, root, 0
            , (android.widget.RelativeLayout) bindings[4]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.ImageButton) bindings[6]
            , (android.widget.ImageView) bindings[5]
            , (androidx.viewpager.widget.ViewPager) bindings[3]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.RelativeLayout) bindings[0]
            );
        // The root has no separate field in this class; its tag is cleared through the parent's
        // field before setRootTag links this binding to the root view.
        this.stickerSuggestionMainFrame.setTag(null);
        setRootTag(root);
        // Called after all fields are assigned, so the first scheduled rebind sees a complete
        // binding.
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
        // Only id 18 is handled, cast to ChatRoomViewModel; other ids return false and store
        // nothing.
        if (18 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel ViewModel) {
        // Stores the model without marking dirty flags, so no rebind follows.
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
