/*
 * Fills the app bar binding's view fields in one pass over the inflated tree: the static table
 * maps view ids to slots in a 24-element array, mapBindings fills that array, and the private
 * constructor casts each slot into the matching superclass field. Slot 0 is the root AppBarLayout.
 * No expressions are bound, so executeBindings only clears the dirty flags. The mDirtyFlags long,
 * guarded by synchronized(this), is the state shared by invalidateAll, hasPendingBindings and
 * executeBindings.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class ChatRoomAppbarBindingImpl extends ChatRoomAppbarBinding  {

    /**
     * Null because this layout has no include tags, so there are no nested bindings.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Each entry maps a view id to its index in the bindings array; the indices run from 1 to
        // 23 because index 0 is the root.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(2131300463, 1);
        sViewsWithIds.put(R.id.layout, 2);
        sViewsWithIds.put(R.id.back_btn, 3);
        sViewsWithIds.put(R.id.frameTitle, 4);
        sViewsWithIds.put(R.id.titleLayout, 5);
        sViewsWithIds.put(R.id.toolbar_official_img, 6);
        sViewsWithIds.put(R.id.toolbar_suspicious_user_img, 7);
        sViewsWithIds.put(R.id.toolbarTitleTxt, 8);
        sViewsWithIds.put(R.id.chatroomDescLayout, 9);
        sViewsWithIds.put(R.id.chatroomDescLayoutImg, 10);
        sViewsWithIds.put(R.id.chatroomDescLayoutTxt, 11);
        sViewsWithIds.put(R.id.topBarActionLayout, 12);
        sViewsWithIds.put(R.id.postLayout, 13);
        sViewsWithIds.put(R.id.showPostsSwitchImgBtn, 14);
        sViewsWithIds.put(R.id.btnPostDisplayPrompt, 15);
        sViewsWithIds.put(R.id.btnRtcCall, 16);
        sViewsWithIds.put(R.id.btnTopFunction, 17);
        sViewsWithIds.put(R.id.searchFrame, 18);
        sViewsWithIds.put(R.id.search_cancel, 19);
        sViewsWithIds.put(R.id.searchLabelTxt, 20);
        sViewsWithIds.put(R.id.searchKeywordEdt, 21);
        sViewsWithIds.put(R.id.frameIllegalAlert, 22);
        sViewsWithIds.put(R.id.titleIllegalAlert, 23);
    }

    public ChatRoomAppbarBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 24 is the array length and must be one more than the highest index in sViewsWithIds,
        // which is 23.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 24, sIncludes, sViewsWithIds));
    }
    private ChatRoomAppbarBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A local field count of 0 means nothing is observed. Each cast index must match the
        // table, for example back_btn maps to 3, so bindings[3] becomes backBtn.
        super(bindingComponent, root, 0
            , (com.google.android.material.appbar.AppBarLayout) bindings[0]
            , (android.widget.ImageButton) bindings[3]
            , (android.view.View) bindings[15]
            , (android.widget.ImageButton) bindings[16]
            , (android.widget.ImageButton) bindings[17]
            , (android.widget.LinearLayout) bindings[9]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[10]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[11]
            , (android.widget.LinearLayout) bindings[22]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.RelativeLayout) bindings[2]
            , (android.widget.RelativeLayout) bindings[13]
            , (android.widget.TextView) bindings[19]
            , (android.widget.RelativeLayout) bindings[18]
            , (androidx.appcompat.widget.AppCompatEditText) bindings[21]
            , (android.widget.TextView) bindings[20]
            , (android.widget.ImageButton) bindings[14]
            , (android.widget.TextView) bindings[23]
            , (android.widget.LinearLayout) bindings[5]
            , (androidx.appcompat.widget.Toolbar) bindings[1]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[6]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[7]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[8]
            , (android.widget.LinearLayout) bindings[12]
            );
        // Clears the tag on the root view once it has been mapped, then setRootTag links this
        // binding to the root for later lookups.
        this.appBar.setTag(null);
        setRootTag(root);
        // Marks the binding dirty so that the first pending-bindings pass runs executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any nonzero value counts as pending; here 0x2L is the only bit set.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The read is done under the same lock that invalidateAll and executeBindings use.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Ids that do not match return false, so the caller can tell that the variable does not
        // belong to this layout.
        boolean variableSet = true;
        // 18 is the id of the viewModel variable
        if (18 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel ViewModel) {
        // Only stores the reference; no dirty bit is set and no rebind is requested.
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With zero local fields there is nothing to react to, so every change is reported as
        // unhandled.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // There are no bound expressions, so running the bindings means only clearing the
            // pending state.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
