/*
 * Concrete binding for item_schedule_video_content_card. It maps the card root and five inner
 * views into slots, passes them to ItemScheduleVideoContentCardBinding in that class's field
 * order, and stores the ScheduleBean and ScheduleViewModel variables. Construction clears the root
 * tag, registers the binding on the root and schedules a rebind, and that rebind only clears the
 * dirty flag.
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

public class ItemScheduleVideoContentCardBindingImpl extends ItemScheduleVideoContentCardBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slot numbers follow this table, not the superclass field order: layout 1, lost 2,
        // content 3, play 4, time 5, with the card root at 0.
        sViewsWithIds.put(R.id.scheduleContentLayout, 1);
        sViewsWithIds.put(R.id.scheduleVideoLost, 2);
        sViewsWithIds.put(R.id.scheduleVideoContent, 3);
        sViewsWithIds.put(R.id.scheduleVideoPlay, 4);
        sViewsWithIds.put(R.id.scheduleTimeTxt, 5);
    }

    public ItemScheduleVideoContentCardBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ItemScheduleVideoContentCardBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Worked mapping: the third argument (scheduleTimeTxt) is slot 5, the fourth
        // (scheduleVideoContent) slot 3, the fifth (scheduleVideoLost) slot 2 and the sixth
        // (scheduleVideoPlay) slot 4. Changing only this list or only the id table would cross the
        // views.
        super(bindingComponent, root, 0
            , (androidx.cardview.widget.CardView) bindings[0]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.TextView) bindings[5]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[4]
            );
        // scheduleCardView is already assigned by the superclass constructor, so its tag can be
        // cleared here.
        this.scheduleCardView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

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

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // The cast happens before storing, so a wrongly typed value throws and leaves the old
        // value in place.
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
