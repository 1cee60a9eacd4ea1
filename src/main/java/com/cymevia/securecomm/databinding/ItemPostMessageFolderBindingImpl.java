/*
 * Builds the item_post_message_folder binding by mapping its three views once at construction. It
 * then tracks pending work in a lock-guarded dirty-flag word that invalidateAll sets and
 * executeBindings clears. setVariable forwards one numeric id to setViewModel, which only stores
 * the model.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel;

public class ItemPostMessageFolderBindingImpl extends ItemPostMessageFolderBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Child ids take slots 1 and 2; slot 0 is reserved for the root.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.postCardView, 1);
    sViewsWithIds.put(R.id.postMaskBlankFrame, 2);
  }

  public ItemPostMessageFolderBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // Three slots: the root at 0, postCardView at 1 and postMaskBlankFrame at 2, matching the
    // casts below.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
  }
  private ItemPostMessageFolderBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0
        , (androidx.recyclerview.widget.RecyclerView) bindings[1]
        , (android.widget.FrameLayout) bindings[2]
        , (android.widget.LinearLayout) bindings[0]
        );
    // Clears the root tag used while mapping, then setRootTag records this binding on the root for
    // later bind calls.
    this.postMessageFolderLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Setting 0x2 keeps hasPendingBindings true until executeBindings runs.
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
    // Only id 18 is handled; any other id returns false.
    if (18 == variableId) {
      setViewModel((ChatRoomViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setViewModel(@Nullable ChatRoomViewModel ViewModel) {
    this.mViewModel = ViewModel;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    // Resetting to 0 ends the pending state; no view is updated.
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
