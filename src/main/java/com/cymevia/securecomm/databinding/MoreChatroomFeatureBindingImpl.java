/*
 * Binds the views of a layout of feature rows to typed fields, and holds an optional chat room
 * view model that no view expression reads. The static id table tells mapBindings which slot of
 * the bindings array each child view goes in. The private constructor then hands those slots to
 * the parent's fields. invalidateAll, hasPendingBindings and executeBindings share mDirtyFlags
 * under the object's lock. A rebind only resets those flags, so setting the view model changes
 * nothing on screen.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class MoreChatroomFeatureBindingImpl extends MoreChatroomFeatureBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Each view id maps to a fixed slot from 1 to 26; slot 0 is left for the root
        // LinearLayout, which has no entry in this table.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.feature6To9Layout, 1);
        sViewsWithIds.put(R.id.feature6Layout, 2);
        sViewsWithIds.put(R.id.feature6Img, 3);
        sViewsWithIds.put(R.id.feature6Title, 4);
        sViewsWithIds.put(R.id.feature7Layout, 5);
        sViewsWithIds.put(R.id.feature7Img, 6);
        sViewsWithIds.put(R.id.feature7Title, 7);
        sViewsWithIds.put(R.id.feature8Layout, 8);
        sViewsWithIds.put(R.id.feature8Img, 9);
        sViewsWithIds.put(R.id.feature8Title, 10);
        sViewsWithIds.put(R.id.feature9Layout, 11);
        sViewsWithIds.put(R.id.feature9Img, 12);
        sViewsWithIds.put(R.id.feature9Title, 13);
        sViewsWithIds.put(R.id.feature10To13Layout, 14);
        sViewsWithIds.put(R.id.feature10Layout, 15);
        sViewsWithIds.put(R.id.feature10Img, 16);
        sViewsWithIds.put(R.id.feature10Title, 17);
        sViewsWithIds.put(R.id.feature11Layout, 18);
        sViewsWithIds.put(R.id.feature11Img, 19);
        sViewsWithIds.put(R.id.feature11Title, 20);
        sViewsWithIds.put(R.id.feature12Layout, 21);
        sViewsWithIds.put(R.id.feature12Img, 22);
        sViewsWithIds.put(R.id.feature12Title, 23);
        sViewsWithIds.put(R.id.feature13Layout, 24);
        sViewsWithIds.put(R.id.feature13Img, 25);
        sViewsWithIds.put(R.id.feature13Title, 26);
    }
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public MoreChatroomFeatureBindingImpl(@NonNull androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The size 27 is the root slot plus the 26 ids mapped above; any id mapped to a slot of 27
        // or more would fall outside the array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 27, sIncludes, sViewsWithIds));
    }
    private MoreChatroomFeatureBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the parent constructor's parameter order, not slot order, so the
        // feature10 to feature13 views (slots 14 to 26) come first and the feature6 to feature9
        // views (slots 1 to 13) after; each cast must match the field type at that position. The 0
        // tells the base class that no observable fields are tracked.
        super(bindingComponent, root, 0
            , (android.widget.ImageButton) bindings[16]
            , (android.widget.RelativeLayout) bindings[15]
            , (android.widget.TextView) bindings[17]
            , (android.widget.LinearLayout) bindings[14]
            , (android.widget.ImageButton) bindings[19]
            , (android.widget.RelativeLayout) bindings[18]
            , (android.widget.TextView) bindings[20]
            , (android.widget.ImageButton) bindings[22]
            , (android.widget.RelativeLayout) bindings[21]
            , (android.widget.TextView) bindings[23]
            , (android.widget.ImageButton) bindings[25]
            , (android.widget.RelativeLayout) bindings[24]
            , (android.widget.TextView) bindings[26]
            , (android.widget.ImageButton) bindings[3]
            , (android.widget.RelativeLayout) bindings[2]
            , (android.widget.TextView) bindings[4]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.ImageButton) bindings[6]
            , (android.widget.RelativeLayout) bindings[5]
            , (android.widget.TextView) bindings[7]
            , (android.widget.ImageButton) bindings[9]
            , (android.widget.RelativeLayout) bindings[8]
            , (android.widget.TextView) bindings[10]
            , (android.widget.ImageButton) bindings[12]
            , (android.widget.RelativeLayout) bindings[11]
            , (android.widget.TextView) bindings[13]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the tag the root carried from the layout before setRootTag records this binding
        // on the root, so later lookups from the view return it.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any nonzero value marks a rebind as pending; executeBindings sets it back to
                // zero.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True from construction, because the constructor calls invalidateAll, until
            // executeBindings has run.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 18 is the id of the viewModel variable
        if (18 == variableId) {
            // A value of another type under this id throws ClassCastException; any other id
            // returns false and leaves the model unchanged.
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel ViewModel) {
        // Only stores the model; no dirty flag is set and no rebind is requested, so no view
        // changes.
        mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No fields are observed, so a change never marks this binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // No expressions are bound, so running the bindings only clears the pending state.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
