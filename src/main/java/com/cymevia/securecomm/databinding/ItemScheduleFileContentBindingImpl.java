/*
 * Binds a schedule file item layout: a ripple root wrapping a content layout, a file image, name
 * and size texts, and a time text. The constructor maps these into a six-slot array, passes the
 * five children to the superclass, and triggers the first rebind. A schedule bean and a view model
 * are accepted by typed setters or through setVariable by numeric id, and they are kept only as
 * fields. The dirty flags, accessed under a lock on this, link invalidateAll, hasPendingBindings
 * and executeBindings; clearing them is all a rebind does.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cymevia.securecomm.R;

public class ItemScheduleFileContentBindingImpl extends ItemScheduleFileContentBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.scheduleContentLayout, 1);
        sViewsWithIds.put(R.id.scheduleFileImg, 2);
        sViewsWithIds.put(R.id.scheduleFileNameTxt, 3);
        sViewsWithIds.put(R.id.scheduleFileSizeTxt, 4);
        sViewsWithIds.put(R.id.scheduleTimeTxt, 5);
    }
    // views
    @NonNull
    private final com.balysv.materialripple.MaterialRippleLayout rippleRootLayout;
    /**
     * All bits set at first so the binding counts as pending; invalidateAll then replaces the
     * value with 0x4.
     */
    private long mDirtyFlags = -1L;

    public ItemScheduleFileContentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots: the root plus five ids.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ItemScheduleFileContentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields, so no observable is watched. The casts take slots 1 to 5 in order,
        // matching the superclass constructor's parameter order.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
            );
        this.rippleRootLayout = (com.balysv.materialripple.MaterialRippleLayout) bindings[0];
        // Clears the root's tag, and setRootTag then ties this binding to the root view.
        this.rippleRootLayout.setTag(null);
        setRootTag(root);
        // Last step, so a rebind is requested only after every view field is in place.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets bit 0x4, which hasPendingBindings reports as pending until executeBindings
                // clears it.
                mDirtyFlags = 0x4L;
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
        // This layout uses id 9 for its content bean and 18 for the view model. Other ids return
        // false, and a wrong value type for a handled id throws ClassCastException.
        if (9 == variableId) {
            setScheduleContentData((com.cymevia.securecomm.db.data.ScheduleBean) variable);
        }
        else if (18 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setScheduleContentData(@Nullable com.cymevia.securecomm.db.data.ScheduleBean ScheduleContentData) {
        // Only assigns the field; no rebind follows, so the file name and size views stay as they
        // were.
        this.mScheduleContentData = ScheduleContentData;
    }
    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel viewModel) {
        this.mViewModel = viewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // With nothing bound, a rebind only zeroes the flags.
            mDirtyFlags = 0;
        }
    }
}
