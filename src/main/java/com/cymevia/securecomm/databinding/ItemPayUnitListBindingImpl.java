/*
 * Builds the item_pay_unit_list binding by walking the view tree once at construction to fill the
 * parent's view fields. Pending work is tracked in one dirty-flag word, read and written under the
 * object's lock. invalidateAll marks the binding dirty and asks for a rebind, and executeBindings
 * clears the flag. setVariable routes one numeric variable id to setViewModel. No view property is
 * written from the view model here.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.pay.PayViewModel;

public class ItemPayUnitListBindingImpl extends ItemPayUnitListBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Maps each child view id to its slot in the array that mapBindings returns. Slot 0 is left for
   * the root, so five ids need an array of six slots.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.payUnitImg, 1);
    sViewsWithIds.put(R.id.payUnitMainLayout, 2);
    sViewsWithIds.put(R.id.payUnitTitleTxt, 3);
    sViewsWithIds.put(R.id.payUnitDescTxt, 4);
    sViewsWithIds.put(R.id.payUnitCheckImg, 5);
  }

  public ItemPayUnitListBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // The size 6 must equal the highest slot plus one; for example R.id.payUnitCheckImg maps to
    // slot 5, and the private constructor casts bindings[5] to AppCompatImageView for
    // payUnitCheckImg.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
  }
  private ItemPayUnitListBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0
        , (RelativeLayout) bindings[0]
        , (androidx.appcompat.widget.AppCompatImageView) bindings[5]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
        , (androidx.appcompat.widget.AppCompatImageView) bindings[1]
        , (androidx.appcompat.widget.LinearLayoutCompat) bindings[2]
        , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
        );
    // Clears the root tag that was read during mapping; setRootTag then records this binding on
    // the root so a later bind on that view finds it, and invalidateAll schedules the first pass.
    this.payAssetsLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    // The field initializer's all-ones value runs right after the superclass constructor, so this
    // replaces it with 0x2; hasPendingBindings then reports true until executeBindings runs.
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
    // Only id 18 is accepted; any other id returns false and leaves the binding unchanged.
    if (18 == variableId) {
      setViewModel((com.cymevia.securecomm.ui2.pay.PayViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setViewModel(@Nullable PayViewModel ViewModel) {
    this.mViewModel = ViewModel;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // The local field count passed to the superclass is 0, so no observed field exists and no
    // change is ever handled.
    return false;
  }

  @Override
  protected void executeBindings() {
    // Resetting to 0 makes hasPendingBindings return false; nothing else happens during a binding
    // pass.
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
