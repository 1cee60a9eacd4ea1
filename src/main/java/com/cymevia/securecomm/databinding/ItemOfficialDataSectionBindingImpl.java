/*
 * Concrete binding for the section header row. A static table maps the title and count view ids to
 * slots 1 and 2, the root LinearLayout fills slot 0, and a dirty-flag word tracks pending rebinds.
 * setVariable sends id 5 to setOfficialSection, which only stores the value. executeBindings
 * writes nothing to the views, so the title and count text come from the layout or from other
 * code.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class ItemOfficialDataSectionBindingImpl extends ItemOfficialDataSectionBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.sectionTitleTxt, 1);
        sViewsWithIds.put(R.id.sectionCountTxt, 2);
    }
    /**
     * The root is held here because the base type has no field for it.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ItemOfficialDataSectionBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ItemOfficialDataSectionBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 2 goes to sectionCountTxt and slot 1 to sectionTitleTxt, following the base
        // constructor's parameter order.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the tag that mapBindings used to find the root, before setRootTag attaches this
        // binding to it.
        this.mboundView0.setTag(null);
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
        // 5 is the generated id of the officialSection variable
        if (5 == variableId) {
            setOfficialSection((com.cymevia.securecomm.ui2.model.data.IOfficialRecommendData) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setOfficialSection(@Nullable com.cymevia.securecomm.ui2.model.data.IOfficialRecommendData OfficialSection) {
        // No dirty bit or rebind follows, so changing the section leaves the views untouched.
        this.mOfficialSection = OfficialSection;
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
    /**
     * Starts with all bits set; invalidateAll in the constructor narrows it to 0x2 until the first
     * executeBindings clears it.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
