/*
 * Builds the concrete binding for the two-factor auth layout by scanning the inflated tree once
 * and handing each view it finds to the parent constructor. A static table maps view ids to slots
 * in the array that mapBindings fills, and slot 0 holds the root ConstraintLayout. A dirty-flag
 * word tracks whether a rebind is pending. Because no expressions are bound, executeBindings only
 * clears that word, and setting the view model does not update any view.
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

public class FragmentTwoFactorAuthBindingImpl extends FragmentTwoFactorAuthBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  @NonNull
  private final ConstraintLayout mboundView0;

  /**
   * Starts at -1 so every bit reads as dirty, until the constructor's invalidateAll replaces it
   * with 0x2.
   */
  private long mDirtyFlags = -1L;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // Each number is an index into the bindings array: authTitle goes to slot 1 and authNext to
    // slot 7. Together with the root in slot 0 that makes the 8 entries passed to mapBindings.
    sViewsWithIds.put(R.id.authTitle, 1);
    sViewsWithIds.put(R.id.authDesc, 2);
    sViewsWithIds.put(R.id.authQrCode, 3);
    sViewsWithIds.put(R.id.authTip, 4);
    sViewsWithIds.put(R.id.frameAuthCode, 5);
    sViewsWithIds.put(R.id.authCode, 6);
    sViewsWithIds.put(R.id.authNext, 7);
  }

  public FragmentTwoFactorAuthBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
  }

  private FragmentTwoFactorAuthBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Zero observable local fields. The casts pick slots from the table above, so authCode comes
    // from slot 6 and authTitle from slot 1, in the order the parent constructor expects.
    super(bindingComponent, root, 0
        , (androidx.appcompat.widget.AppCompatTextView) bindings[6]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
        , (android.widget.Button) bindings[7]
        , (androidx.appcompat.widget.AppCompatImageView) bindings[3]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[1]
        , (android.widget.FrameLayout) bindings[5]
        );
    this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    // Clears the root's tag before setRootTag ties the root to this binding. invalidateAll then
    // schedules the first pass.
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Synchronizing on this keeps the flag write from racing a concurrent executeBindings.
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
    // Only variable id 18 is accepted. Any other id returns false, so the caller can tell that
    // nothing was set.
    if (18 == variableId) {
      setViewModel((PayViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setViewModel(@Nullable PayViewModel ViewModel) {
    // Only stores the reference. It sets no dirty bit and requests no rebind.
    this.mViewModel = ViewModel;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields are registered, so no field change ever marks this binding dirty.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
}
