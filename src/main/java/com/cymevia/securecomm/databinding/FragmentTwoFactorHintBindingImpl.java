/*
 * Concrete binding for the two-factor hint layout. mapBindings walks the inflated tree into a
 * five-entry array, with slot 0 for the root and slots 1 to 4 for the ids in the static table, and
 * the constructor casts those slots into the parent's fields. A single dirty-flag word, guarded by
 * synchronizing on this, records pending work. executeBindings clears it without touching any
 * view, because no expression is bound.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.pay.PayViewModel;

public class FragmentTwoFactorHintBindingImpl extends FragmentTwoFactorHintBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  @NonNull
  private final ConstraintLayout mboundView0;

  /**
   * Begins with every bit set and is replaced by 0x2 when invalidateAll runs during construction.
   */
  private long mDirtyFlags = -1L;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // For example, authImage is found in slot 1 and later cast to AppCompatImageView. The four
    // entries plus the root give the array size of 5.
    sViewsWithIds.put(R.id.authImage, 1);
    sViewsWithIds.put(R.id.authTitle, 2);
    sViewsWithIds.put(R.id.authDesc, 3);
    sViewsWithIds.put(R.id.authNext, 4);
  }

  public FragmentTwoFactorHintBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }

  private FragmentTwoFactorHintBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The parent takes description, image, button and title in that order, so the slots are used
    // as 3, 1, 4, 2 rather than in ascending order.
    super(bindingComponent, root, 0
        , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
        , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
        , (android.widget.Button) bindings[4]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
        );
    this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    // Schedules the first binding pass. hasPendingBindings reports true until executeBindings
    // resets the flags to 0.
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
    // Any id other than 18 yields false and leaves the model untouched.
    if (18 == variableId) {
      setViewModel((PayViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setViewModel(@Nullable PayViewModel ViewModel) {
    // Assigns the reference only and requests no rebind.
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
}
