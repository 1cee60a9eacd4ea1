/*
 * Implements the dark-theme settings binding for a layout with no includes, no variables and no
 * observed fields. The constructor maps ten views into slots, clears the tags on the two views not
 * looked up by id, and calls invalidateAll. A binding pass only resets the dirty flag, since there
 * are no expressions to evaluate.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ActivityDarkThemeSettingBindingImpl extends ActivityDarkThemeSettingBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // No included layouts: every slot except 0 and 1 is found by id.
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.cymevia.securecomm.R.id.layoutContainer, 2);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.selectOffFrame, 3);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.checkOff, 4);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.selectOnFrame, 5);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.checkOn, 6);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.selectBySystemFrame, 7);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.checkBySystem, 8);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.bottomSheet, 9);
    }
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout coordinatorRoot;

    public ActivityDarkThemeSettingBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // There are 10 slots: 0 is the root CoordinatorLayout, 1 the app bar, and 2 to 9 the views
        // listed in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private ActivityDarkThemeSettingBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // With 0 local fields nothing is observed, so onFieldChange never has a child to handle.
        super(bindingComponent, root, 0
            , (com.google.android.material.appbar.AppBarLayout) bindings[1]
            , (android.widget.FrameLayout) bindings[9]
            , (android.widget.CheckBox) bindings[8]
            , (android.widget.CheckBox) bindings[4]
            , (android.widget.CheckBox) bindings[6]
            , (androidx.appcompat.widget.LinearLayoutCompat) bindings[2]
            , (android.widget.RelativeLayout) bindings[7]
            , (android.widget.RelativeLayout) bindings[3]
            , (android.widget.RelativeLayout) bindings[5]
            );
        this.appBar.setTag(null);
        // The root is kept in a private field because the base class has no field for it.
        this.coordinatorRoot = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        this.coordinatorRoot.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1 is the only bit this class sets; any nonzero value keeps hasPendingBindings
                // true until executeBindings runs.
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
        // Returns true for every id without storing the value, since this class declares no
        // variables.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false: with zero local fields there is no change to record.
        return false;
    }

    @Override
    protected void executeBindings() {
        // Clearing the flag is the whole binding pass; the views keep whatever state the screen
        // gives them.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
