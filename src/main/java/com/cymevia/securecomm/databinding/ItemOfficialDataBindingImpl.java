/*
 * Binds an IOfficialRecommendData to the official item row and shows a bracketed member count only
 * for group entries. setOfficialData stores the data, marks bit 0x1 dirty, notifies property id 4
 * and requests a rebind. executeBindings then takes the flags under the lock, reads isGroup and
 * getMemberCount once, and updates the count view's visibility and text. invalidateAll supplies
 * bit 0x2, so the constructor's first pass also binds, even before any data is set.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class ItemOfficialDataBindingImpl extends ItemOfficialDataBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slot 1 (memberCountTxt) and slot 0 (the root) are not listed here; they are the two
        // views whose tags are cleared in the constructor.
        sViewsWithIds.put(R.id.thumbFrame, 2);
        sViewsWithIds.put(R.id.officialThumbImg, 3);
        sViewsWithIds.put(R.id.officialNameTxt, 4);
    }

    public ItemOfficialDataBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemOfficialDataBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
            , (android.widget.RelativeLayout) bindings[0]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
            , (android.widget.ImageView) bindings[3]
            , (androidx.cardview.widget.CardView) bindings[2]
            );
        // Clears the tags that mapBindings used to locate these two views.
        this.memberCountTxt.setTag(null);
        this.officialItemLayout.setTag(null);
        setRootTag(root);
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
        // 4 is the generated id of the officialData variable
        if (4 == variableId) {
            setOfficialData((com.cymevia.securecomm.ui2.model.data.IOfficialRecommendData) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setOfficialData(@Nullable com.cymevia.securecomm.ui2.model.data.IOfficialRecommendData OfficialData) {
        this.mOfficialData = OfficialData;
        synchronized(this) {
            // Bit 0x1 marks the data as changed; it is ORed in so that a pending 0x2 from
            // invalidateAll is kept.
            mDirtyFlags |= 0x1L;
        }
        // Observers registered on this binding hear that property 4 changed before the rebind
        // runs.
        notifyPropertyChanged(4);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copies and clears the flags under the lock, so a setter running during this pass sets
        // fresh bits for the next rebind instead of having them wiped.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Reads the field once so the whole pass uses a single data object, even if it is replaced
        // meanwhile.
        com.cymevia.securecomm.ui2.model.data.IOfficialRecommendData officialData = mOfficialData;
        int officialDataMemberCount = 0;
        boolean officialDataIsGroup = false;
        java.lang.String memberCountTxtOpenOfficialDataMemberCount = null;
        java.lang.String memberCountTxtAndroidStringOfficialDataMemberCount = null;

        // Either bit 0x1 or bit 0x2 triggers the recompute; with null data, isGroup stays false
        // and memberCount stays 0.
        if ((dirtyFlags & 0x3L) != 0) {



                if (officialData != null) {
                    // read officialData.isGroup
                    officialDataIsGroup = officialData.isGroup();
                    // read officialData.memberCount
                    officialDataMemberCount = officialData.getMemberCount();
                }

            if((dirtyFlags & 0x3L) != 0) {
                if(officialDataIsGroup) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }


                // read ("(") + (officialData.memberCount)
                memberCountTxtOpenOfficialDataMemberCount = ("(") + (officialDataMemberCount);


                // read (("(") + (officialData.memberCount)) + (")")
                memberCountTxtAndroidStringOfficialDataMemberCount = (memberCountTxtOpenOfficialDataMemberCount) + (")");
        }
        if ((dirtyFlags & 0x3L) != 0) {

            // GONE rather than INVISIBLE, so a non-group row also gives up the space the count
            // would take.
            this.memberCountTxt.setVisibility((officialDataIsGroup) ? android.view.View.VISIBLE : android.view.View.GONE);
            // With memberCount 12 the text becomes "(12)"; with null data it is "(0)", which is
            // set even though the view is GONE.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.memberCountTxt, memberCountTxtAndroidStringOfficialDataMemberCount);
        }
    }
    /**
     * Starts with every bit set, and the constructor's invalidateAll replaces it with 0x2.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
