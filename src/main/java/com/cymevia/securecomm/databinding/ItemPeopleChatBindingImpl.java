/*
 * Connects an inflated people-chat row to its binding and routes the userProfile variable to its
 * setter. The root LinearLayout is itself the public lytParent field, so no private root reference
 * is kept. setUserProfile only stores the value: it sets no dirty bit and requests no rebind, and
 * executeBindings writes nothing to the views.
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

public class ItemPeopleChatBindingImpl extends ItemPeopleChatBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.userThumbImg, 1);
        sViewsWithIds.put(R.id.userNameTxt, 2);
        sViewsWithIds.put(R.id.userDisTxt, 3);
    }

    public ItemPeopleChatBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ItemPeopleChatBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots are read 0, 3, 2, 1 to match the parent's parameter order of lytParent,
        // userDisTxt, userNameTxt, userThumbImg.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[0]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (android.widget.ImageView) bindings[1]
            );
        // Clears the layout's tag on the root, which mapBindings has already read.
        this.lytParent.setTag(null);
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
        // BR.userProfile is the only id accepted; any other id returns false and leaves the value
        // unset. A wrong object type throws ClassCastException, while null passes the cast and is
        // stored.
        if (BR.userProfile == variableId) {
            setUserProfile((com.cymevia.securecomm.db.data.UserProfileBean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setUserProfile(@Nullable com.cymevia.securecomm.db.data.UserProfileBean UserProfile) {
        this.mUserProfile = UserProfile;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing to 0 makes hasPendingBindings return false until invalidateAll sets bit 0
            // again.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
