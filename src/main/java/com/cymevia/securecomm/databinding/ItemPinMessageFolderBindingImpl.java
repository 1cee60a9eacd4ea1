/*
 * Builds the item_pin_message_folder binding by mapping the view tree once at construction into
 * the parent's nine view fields. Pending work is tracked in a dirty-flag word guarded by the
 * object's lock. invalidateAll sets the flag and requests a rebind, and executeBindings clears it.
 * setVariable accepts a single numeric id and forwards it to setViewModel. No view is changed from
 * the view model here.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel;

public class ItemPinMessageFolderBindingImpl extends ItemPinMessageFolderBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Child ids map to slots 1 through 8 of the bindings array; slot 0 is the root, which has no
   * entry.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.item_pin_message_folder_layout_expanded, 1);
    sViewsWithIds.put(R.id.item_pin_message_text_no_show, 2);
    sViewsWithIds.put(R.id.item_pin_message_button_arrow_up, 3);
    sViewsWithIds.put(R.id.item_pin_message_folder_layout_folded, 4);
    sViewsWithIds.put(R.id.item_pin_message_image_pin, 5);
    sViewsWithIds.put(R.id.item_pin_count_text, 6);
    sViewsWithIds.put(R.id.item_pin_message_text_title, 7);
    sViewsWithIds.put(R.id.item_pin_message_button_arrow_down, 8);
  }

  public ItemPinMessageFolderBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // Nine slots hold the root plus eight children; for example item_pin_count_text maps to slot
    // 6, so bindings[6] becomes itemPinCountText below.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
  }
  private ItemPinMessageFolderBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // The casts follow the slot numbers in sViewsWithIds, not the order of the superclass fields.
    // For example, bindings[8] is the arrow-down button and bindings[3] the arrow-up one.
    super(bindingComponent, root, 0
        , (TextView) bindings[6]
        , (ImageButton) bindings[8]
        , (ImageButton) bindings[3]
        , (ConstraintLayout) bindings[1]
        , (RelativeLayout) bindings[4]
        , (ImageView) bindings[5]
        , (TextView) bindings[2]
        , (TextView) bindings[7]
        , (RelativeLayout) bindings[0]
        );
    // Clears the root tag used during mapping, then setRootTag stores this binding on the root so
    // a later bind on that view returns it.
    this.pinMessageFolderLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x2 is nonzero, so hasPendingBindings reports true until the rebind requested next runs
        // executeBindings.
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
    // Only id 18 is handled; any other id returns false and changes nothing.
    if (18 == variableId) {
      setViewModel((com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel) variable);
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
    // Clearing to 0 ends the pending state; no view is written.
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
