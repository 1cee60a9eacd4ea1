/*
 * Connects the image-card reminder layout to the eight view fields of its abstract parent and
 * stores the reminder bean and view model assigned to it. mapBindings fills a nine-slot array from
 * sViewsWithIds. The private constructor casts slots 1 to 8 to their view types in the parent's
 * parameter order, and slot 0 becomes the RelativeLayout root. After construction the dirty mask
 * holds 0x4 and a rebind is requested. executeBindings then clears the mask without touching the
 * views.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ReminderBean;
import com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel;

public class ItemReminderImageCardBindingImpl extends ItemReminderImageCardBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slot numbers do not follow the constructor's argument order: for example, imgGroupIcon
        // comes first in the call but is read from slot 8.
        sViewsWithIds.put(R.id.reminderCardView, 1);
        sViewsWithIds.put(R.id.reminderSenderTxt, 2);
        sViewsWithIds.put(R.id.reminderImageContent, 3);
        sViewsWithIds.put(R.id.reminderTimeTxt, 4);
        sViewsWithIds.put(R.id.maskLayout, 5);
        sViewsWithIds.put(R.id.thumbView, 6);
        sViewsWithIds.put(R.id.postCreatorImg, 7);
        sViewsWithIds.put(R.id.imgGroupIcon, 8);
    }
    @NonNull
    private final RelativeLayout rootLayout;

    public ItemReminderImageCardBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Nine slots: the root at 0 and the eight mapped ids at 1 to 8.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private ItemReminderImageCardBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (ImageView) bindings[8]
            , (FrameLayout) bindings[5]
            , (ImageView) bindings[7]
            , (CardView) bindings[1]
            , (ImageView) bindings[3]
            , (TextView) bindings[2]
            , (TextView) bindings[4]
            , (CardView) bindings[6]
            );
        // Slot 0 is cast to RelativeLayout, so the layout's root must be that type or construction
        // fails with a ClassCastException.
        this.rootLayout = (RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Called last, after all views are assigned, so the all-ones mask from the field
        // initializer becomes 0x4.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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
        // The ids are tested in a different order than in the sibling bindings, but each id still
        // maps to one setter, and any other id returns false.
        if (18 == variableId) {
            setViewModel((ReminderViewModel) variable);
        }
        else if (7 == variableId) {
            setReminderData((ReminderBean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Assigns the parent's protected field directly; no notification or rebind follows.
     */
    @Override
    public void setViewModel(@Nullable ReminderViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }
    @Override
    public void setReminderData(@Nullable ReminderBean ReminderData) {
        this.mReminderData = ReminderData;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the mask marks the pending rebind as done; neither variable is read here.
            mDirtyFlags = 0;
        }
    }
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
