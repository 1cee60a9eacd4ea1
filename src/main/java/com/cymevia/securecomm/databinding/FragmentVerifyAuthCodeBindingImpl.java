/*
 * Builds the concrete binding for the verify-auth-code layout and keeps it in step with the nested
 * reset-success binding. mapBindings fills a 17-entry array: slot 0 is the root, slot 1 is the
 * included wallet_reset_success_layout binding, and slots 2 to 16 are the ids in the static table.
 * Invalidation, the pending check, lifecycle owner changes and binding execution are all passed on
 * to the nested binding. This binding's own dirty bits are set by invalidateAll and by change
 * notices from that child. No expressions are bound, so executeBindings clears the flags and then
 * only runs the child.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.pay.PayViewModel;

public class FragmentVerifyAuthCodeBindingImpl extends FragmentVerifyAuthCodeBinding {
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  @NonNull
  private final ConstraintLayout mboundView0;

  private long mDirtyFlags = -1L;

  static {
    // Capacity 17 matches the slot count. setIncludes on index 0 records that the include sits
    // under the root and that its binding goes to slot 1.
    sIncludes = new ViewDataBinding.IncludedLayouts(17);
    sIncludes.setIncludes(0, 
        new String[] {"wallet_reset_success_layout"}
        ,new int[] {1}
        ,new int[] {com.cymevia.securecomm.R.layout.wallet_reset_success_layout});
    sViewsWithIds = new SparseIntArray();
    // Numbering starts at 2 because slot 1 holds the include. editRealVerifyCode ends up in slot
    // 16, the last of the 17.
    sViewsWithIds.put(R.id.authTitle, 2);
    sViewsWithIds.put(R.id.authDesc, 3);
    sViewsWithIds.put(R.id.frameVerifyPhone, 4);
    sViewsWithIds.put(R.id.frameCodeInput, 5);
    sViewsWithIds.put(R.id.textCode0, 6);
    sViewsWithIds.put(R.id.textCode1, 7);
    sViewsWithIds.put(R.id.textCode2, 8);
    sViewsWithIds.put(R.id.textCode3, 9);
    sViewsWithIds.put(R.id.textCode4, 10);
    sViewsWithIds.put(R.id.textCode5, 11);
    sViewsWithIds.put(R.id.error_hint, 12);
    sViewsWithIds.put(R.id.backup_codes_hint, 13);
    sViewsWithIds.put(R.id.enterCodeHint, 14);
    sViewsWithIds.put(R.id.enterCodeHint2, 15);
    sViewsWithIds.put(R.id.editRealVerifyCode, 16);
  }

  public FragmentVerifyAuthCodeBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
  }

  private FragmentVerifyAuthCodeBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // One local field is declared, the nested binding, which onFieldChange handles as local field
    // 0.
    super(bindingComponent, root, 1
        , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[2]
        , (android.widget.LinearLayout) bindings[13]
        , (androidx.appcompat.widget.AppCompatEditText) bindings[16]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[14]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[15]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[12]
        , (android.widget.LinearLayout) bindings[5]
        , (android.widget.RelativeLayout) bindings[4]
        , (com.cymevia.securecomm.databinding.WalletResetSuccessLayoutBinding) bindings[1]
        , (android.widget.TextView) bindings[6]
        , (android.widget.TextView) bindings[7]
        , (android.widget.TextView) bindings[8]
        , (android.widget.TextView) bindings[9]
        , (android.widget.TextView) bindings[10]
        , (android.widget.TextView) bindings[11]
        );
    this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Bit 0x4 marks a full rebind. Bit 0x1 is kept for changes reported by the nested binding.
        mDirtyFlags = 0x4L;
    }
    // Invalidates the child as well, so both are rebound together on the next pass.
    resetSuccessLayout.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    // Pending work in either this binding or the child counts, so a dirty child alone makes this
    // return true.
    if (resetSuccessLayout.hasPendingBindings()) {
        return true;
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Only variable id 18 is handled. Any other id returns false.
    if (18 == variableId) {
      setViewModel((PayViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  public void setViewModel(@Nullable PayViewModel ViewModel) {
    this.mViewModel = ViewModel;
  }

  @Override
  public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
    super.setLifecycleOwner(lifecycleOwner);
    // The child gets the same owner, so it observes under the same lifecycle as this binding.
    resetSuccessLayout.setLifecycleOwner(lifecycleOwner);
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Only local field 0, the nested binding, is watched. Any other id returns false.
    switch (localFieldId) {
      case 0 :
        return onChangeResetSuccessLayout((com.cymevia.securecomm.databinding.WalletResetSuccessLayoutBinding) object, fieldId);
    }
    return false;
  }
  private boolean onChangeResetSuccessLayout(
      com.cymevia.securecomm.databinding.WalletResetSuccessLayoutBinding ResetSuccessLayout,
      int fieldId) {
    switch (fieldId) {
      case 0: {
        synchronized(this) {
            // A change with fieldId 0 from the child sets bit 0x1 and returns true to ask for a
            // rebind. Other fieldIds are ignored.
            mDirtyFlags |= 0x1L;
        }
        return true;
      }
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
    // The flags are cleared before the child runs, so a change reported during this call sets a
    // fresh bit for the next pass instead of being wiped.
    executeBindingsOn(resetSuccessLayout);
  }
}
