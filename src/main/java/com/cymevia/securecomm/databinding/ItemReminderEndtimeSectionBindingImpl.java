/*
 * Implements the end-time section binding. One view id maps to slot 1, and the LinearLayout root
 * fills slot 0 of a two-slot array. The constructor passes the text view to the parent class and
 * schedules a first binding pass. A dirty-bit long locked on this object links invalidateAll,
 * which sets bit 0x2 and requests a rebind, hasPendingBindings, which tests for any set bit, and
 * executeBindings, which clears them all.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class ItemReminderEndtimeSectionBindingImpl extends ItemReminderEndtimeSectionBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final android.util.SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new android.util.SparseIntArray();
    // Slot 1 must match the constructor, which casts bindings[1] to TextView.
    sViewsWithIds.put(R.id.endTimeTxt, 1);
  }

  // views
  @NonNull
  private final android.widget.LinearLayout mboundView0;

  public ItemReminderEndtimeSectionBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent,
      @NonNull View root) {
    // The 2 counts slot 0 for the root plus the single id above.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }

  private ItemReminderEndtimeSectionBindingImpl(androidx.databinding.DataBindingComponent bindingComponent,
      View root, Object[] bindings) {
    super(bindingComponent, root, 0, (android.widget.TextView) bindings[1]);
    this.mboundView0 = (android.widget.LinearLayout) bindings[0];
    // Clears the root's own tag before setRootTag stores this binding on it.
    this.mboundView0.setTag(null);
    setRootTag(root);
    // Leaves a non-zero dirty value, so a pass is pending once construction ends.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // This layout's invalidate bit is 0x2, not the 0x4 used by the two-variable layouts;
      // assignment replaces any earlier bits.
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      // Any non-zero value, including the all-ones start, counts as pending.
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // variable id 1 = reminderItemBean
    if (1 == variableId) {
      setReminderItemBean((com.cymevia.securecomm.db.data.ReminderItemBean) variable);
    }
    else {
      // Every id except 1, such as 6 or 18, stores nothing and returns false.
      variableSet = false;
    }
      return variableSet;
  }

  @Override
  public void setReminderItemBean(@Nullable com.cymevia.securecomm.db.data.ReminderItemBean ReminderItemBean) {
    // Stores the reference only; no dirty bit is set.
    this.mReminderItemBean = ReminderItemBean;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Always false, which fits the observed-field count of 0 given to the parent.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // Clears all bits under the lock; no view is updated.
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
