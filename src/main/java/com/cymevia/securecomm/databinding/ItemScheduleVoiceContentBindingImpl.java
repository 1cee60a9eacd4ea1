/*
 * Fills the schedule voice item binding from one pass over the inflated view tree, which puts each
 * id-mapped view into its slot of an array; the constructor then casts each slot into the matching
 * base class field. A single dirty-flag word, guarded by the instance lock, records whether a
 * rebind is pending. Construction sets it and requests a rebind, and executeBindings clears it,
 * which is what hasPendingBindings reports. The two variable setters store their values without
 * touching any view.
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

public class ItemScheduleVoiceContentBindingImpl extends ItemScheduleVoiceContentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot 0 is kept for the root, so the four ids take slots 1 to 4, and mapBindings is asked
        // for an array of 5.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.scheduleContentLayout, 1);
        sViewsWithIds.put(R.id.scheduleVoiceStatusImg, 2);
        sViewsWithIds.put(R.id.scheduleVoiceDurationTxt, 3);
        sViewsWithIds.put(R.id.scheduleTimeTxt, 4);
    }
    // views
    @NonNull
    private final com.balysv.materialripple.MaterialRippleLayout mboundView0;

    public ItemScheduleVoiceContentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemScheduleVoiceContentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[1]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[2]
            );
        // The ripple root in slot 0 has no public field, so it is held here. Its tag is cleared
        // before setRootTag records this binding on the root view.
        this.mboundView0 = (com.balysv.materialripple.MaterialRippleLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // By now the field initializer has set every dirty bit; this narrows the flags to the
        // single bit 0x1 and schedules the first rebind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // The lock keeps this write consistent with the clear in executeBindings on another
        // thread. requestRebind is called outside the lock.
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
        if (BR.scheduleContentData == variableId) {
            setScheduleContentData((com.cymevia.securecomm.db.data.ScheduleBean) variable);
        }
        else if (BR.viewModel == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setScheduleContentData(@Nullable com.cymevia.securecomm.db.data.ScheduleBean ScheduleContentData) {
        this.mScheduleContentData = ScheduleContentData;
    }

    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel ViewModel) {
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
