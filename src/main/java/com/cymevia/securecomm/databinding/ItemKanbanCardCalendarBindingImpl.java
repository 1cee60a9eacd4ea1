/*
 * Concrete binding for the kanban calendar card layout, holding 53 views found in one walk of the
 * view tree plus a settable KanbanCardItem. The static table sends 51 view ids to slots 2 to 52;
 * mapBindings fills those slots and slots 0 and 1, and the private constructor casts each slot and
 * hands it to the superclass. Setting the item only stores it: executeBindings clears the dirty
 * flags and writes nothing, so no view content is set from this class. The flags start as all
 * ones, invalidateAll sets them to bit 0, and all access is under synchronized(this).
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

public class ItemKanbanCardCalendarBindingImpl extends ItemKanbanCardCalendarBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Keys are view ids and values are slot indices in the bindings array; for example
        // R.id.kanbanCardTitleTxt maps to 34, so bindings[34] is later cast to a TextView.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.delegateFrame1, 2);
        sViewsWithIds.put(R.id.delegateFrame2, 3);
        sViewsWithIds.put(R.id.delegateFrame3, 4);
        sViewsWithIds.put(R.id.delegateFrame4, 5);
        sViewsWithIds.put(R.id.delegateFrame5, 6);
        sViewsWithIds.put(R.id.delegateFrame6, 7);
        sViewsWithIds.put(R.id.delegateFrame7, 8);
        sViewsWithIds.put(R.id.delegateFrame8, 9);
        sViewsWithIds.put(R.id.delegateFrame9, 10);
        sViewsWithIds.put(R.id.delegateFrame10, 11);
        sViewsWithIds.put(R.id.kanbanCardItemLayout, 12);
        sViewsWithIds.put(R.id.kanbanCardPreviewImg, 13);
        sViewsWithIds.put(R.id.tagTitle1, 14);
        sViewsWithIds.put(R.id.tagTitle2, 15);
        sViewsWithIds.put(R.id.tagTitle3, 16);
        sViewsWithIds.put(R.id.tagTitle4, 17);
        sViewsWithIds.put(R.id.tagTitle5, 18);
        sViewsWithIds.put(R.id.tagTitle6, 19);
        sViewsWithIds.put(R.id.tagTitle7, 20);
        sViewsWithIds.put(R.id.tagTitle8, 21);
        sViewsWithIds.put(R.id.tagTitle9, 22);
        sViewsWithIds.put(R.id.tagTitle10, 23);
        sViewsWithIds.put(R.id.tagTitle11, 24);
        sViewsWithIds.put(R.id.tagTitle12, 25);
        sViewsWithIds.put(R.id.tagTitle13, 26);
        sViewsWithIds.put(R.id.tagTitle14, 27);
        sViewsWithIds.put(R.id.tagTitle15, 28);
        sViewsWithIds.put(R.id.tagTitle16, 29);
        sViewsWithIds.put(R.id.tagTitle17, 30);
        sViewsWithIds.put(R.id.tagTitle18, 31);
        sViewsWithIds.put(R.id.tagTitle19, 32);
        sViewsWithIds.put(R.id.tagTitle20, 33);
        sViewsWithIds.put(R.id.kanbanCardTitleTxt, 34);
        sViewsWithIds.put(R.id.kanbanCardContentTxt, 35);
        sViewsWithIds.put(R.id.kanbanCardAttachLayout, 36);
        sViewsWithIds.put(R.id.kanbanCardExpireLayout, 37);
        sViewsWithIds.put(R.id.kanbanCardExpireBg, 38);
        sViewsWithIds.put(R.id.kanbanCardExpireImg, 39);
        sViewsWithIds.put(R.id.kanbanCardExpireTxt, 40);
        sViewsWithIds.put(R.id.kanbanCardFilePhotoLayout, 41);
        sViewsWithIds.put(R.id.kanbanCardFileIconLayout, 42);
        sViewsWithIds.put(R.id.kanbanCardFileIconImg, 43);
        sViewsWithIds.put(R.id.kanbanCardFileCountTxt, 44);
        sViewsWithIds.put(R.id.kanbanCardPhotoIconLayout, 45);
        sViewsWithIds.put(R.id.kanbanCardPhotoIconImg, 46);
        sViewsWithIds.put(R.id.kanbanCardPhotoCountTxt, 47);
        sViewsWithIds.put(R.id.kanbanCardCheckIconLayout, 48);
        sViewsWithIds.put(R.id.kanbanCardCheckIconImg, 49);
        sViewsWithIds.put(R.id.kanbanCardCheckCountTxt, 50);
        sViewsWithIds.put(R.id.kanbanBottomLayout, 51);
        sViewsWithIds.put(R.id.kanbanCardFolderImg, 52);
    }

    public ItemKanbanCardCalendarBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 53 slots: indices 2 to 52 come from the id table, and slots 0 and 1 are filled from
        // tagged views, with the root CardView in slot 0.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 53, sIncludes, sViewsWithIds));
    }
    private ItemKanbanCardCalendarBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the superclass constructor's parameter order, not slot order. The ids
        // behind them run in string order of their names, so delegateFrame10 (slot 11) comes right
        // after delegateFrame1 (slot 2), and tagTitle10 to tagTitle19 (slots 23 to 32) come before
        // tagTitle2 (slot 15). Reordering these would hand views to the wrong fields, and a type
        // mismatch throws ClassCastException.
        super(bindingComponent, root, 0
            , (android.view.View) bindings[2]
            , (android.view.View) bindings[11]
            , (android.view.View) bindings[3]
            , (android.view.View) bindings[4]
            , (android.view.View) bindings[5]
            , (android.view.View) bindings[6]
            , (android.view.View) bindings[7]
            , (android.view.View) bindings[8]
            , (android.view.View) bindings[9]
            , (android.view.View) bindings[10]
            , (android.widget.RelativeLayout) bindings[51]
            , (android.widget.LinearLayout) bindings[36]
            , (android.widget.TextView) bindings[50]
            , (android.widget.ImageView) bindings[49]
            , (android.widget.LinearLayout) bindings[48]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[38]
            , (android.widget.ImageView) bindings[39]
            , (androidx.cardview.widget.CardView) bindings[37]
            , (android.widget.TextView) bindings[40]
            , (android.widget.TextView) bindings[44]
            , (android.widget.ImageView) bindings[43]
            , (android.widget.LinearLayout) bindings[42]
            , (android.widget.LinearLayout) bindings[41]
            , (android.widget.ImageView) bindings[52]
            , (android.widget.LinearLayout) bindings[12]
            , (androidx.cardview.widget.CardView) bindings[0]
            , (android.widget.TextView) bindings[47]
            , (android.widget.ImageView) bindings[46]
            , (android.widget.LinearLayout) bindings[45]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.TextView) bindings[34]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[23]
            , (android.widget.TextView) bindings[24]
            , (android.widget.TextView) bindings[25]
            , (android.widget.TextView) bindings[26]
            , (android.widget.TextView) bindings[27]
            , (android.widget.TextView) bindings[28]
            , (android.widget.TextView) bindings[29]
            , (android.widget.TextView) bindings[30]
            , (android.widget.TextView) bindings[31]
            , (android.widget.TextView) bindings[32]
            , (android.widget.TextView) bindings[15]
            , (android.widget.TextView) bindings[33]
            , (android.widget.TextView) bindings[16]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TextView) bindings[18]
            , (android.widget.TextView) bindings[19]
            , (android.widget.TextView) bindings[20]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[22]
            );
        // Clears the tags of these two views; setRootTag then marks the root with this binding.
        this.kanbanCardLayout.setTag(null);
        this.kanbanCardExcutorListLayout.setTag(null);
        setRootTag(root);
        // Field initializers have already set the flags to all ones; this replaces them with bit 0
        // and schedules the first pass.
        invalidateAll();
    }

    /**
     * Bit 0 is the only flag used; requestRebind schedules executePendingBindings, which ends in
     * executeBindings.
     */
    @Override
    public void invalidateAll() {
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

    /**
     * Returns true only for BR.kanbanCardItem; any other id is left unset and reported as false.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.kanbanCardItem == variableId) {
            // A variable that is neither null nor a KanbanCardItem throws ClassCastException here.
            setKanbanCardItem((com.cymevia.securecomm.ui2.model.data.KanbanCardItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Only stores the reference: no dirty bit is set and no rebind is requested, and
     * executeBindings reads nothing from it.
     */
    @Override
    public void setKanbanCardItem(@Nullable com.cymevia.securecomm.ui2.model.data.KanbanCardItem KanbanCardItem) {
        this.mKanbanCardItem = KanbanCardItem;
    }

    /**
     * No fields are observed (the local field count is 0), so nothing can trigger a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Clears the pending state; no expression is evaluated and no view is written.
     */
    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
