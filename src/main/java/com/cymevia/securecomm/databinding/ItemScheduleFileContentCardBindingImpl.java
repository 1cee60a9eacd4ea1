/*
 * Maps the inflated file card views into the base class fields, tracks pending work in one
 * dirty-flag field, and routes generic variable writes to the typed setters. The public
 * constructor runs mapBindings and passes the resulting array to the private constructor. That
 * constructor tags the root and calls invalidateAll, so a fresh binding reports pending bindings.
 * executeBindings only clears the flags, and the setters store references without touching them.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ScheduleBean;
import com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel;

public class ItemScheduleFileContentCardBindingImpl extends ItemScheduleFileContentCardBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Gives each child view id its slot in the bindings array, leaving slot 0 for the root.
        // For example, scheduleFileImg lands in slot 2, which the private constructor casts to
        // ImageView.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.scheduleContentLayout, 1);
        sViewsWithIds.put(R.id.scheduleFileImg, 2);
        sViewsWithIds.put(R.id.scheduleFileNameTxt, 3);
        sViewsWithIds.put(R.id.scheduleFileSizeTxt, 4);
        sViewsWithIds.put(R.id.scheduleTimeTxt, 5);
    }

    public ItemScheduleFileContentCardBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots hold the root plus the five ids registered above. The count has to grow
        // together with the map.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ItemScheduleFileContentCardBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (CardView) bindings[0]
            , (LinearLayout) bindings[1]
            , (ImageView) bindings[2]
            , (TextView) bindings[3]
            , (TextView) bindings[4]
            , (AppCompatTextView) bindings[5]
            );
        // Clears the tag on the root card once its views have been mapped.
        this.scheduleCardView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any non-zero value makes hasPendingBindings return true until executeBindings
                // resets it to 0.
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
        // Id 9 goes to the bean setter and id 18 to the view-model setter. A value of the wrong
        // type throws ClassCastException, and any other id returns false without changing
        // anything.
        if (9 == variableId) {
            setScheduleContentData((ScheduleBean) variable);
        }
        else if (18 == variableId) {
            setViewModel((ScheduleViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setScheduleContentData(@Nullable ScheduleBean ScheduleContentData) {
        this.mScheduleContentData = ScheduleContentData;
    }

    @Override
    public void setViewModel(@Nullable ScheduleViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Resets the flags under the same lock that invalidateAll uses, so a later
            // invalidateAll still marks the binding pending.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
