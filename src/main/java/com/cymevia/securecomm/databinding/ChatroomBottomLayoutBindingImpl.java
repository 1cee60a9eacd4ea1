/*
 * Concrete binding for the bottom input layout. Its constructor maps the view tree into an array,
 * hands the typed views to the parent class, tags the root with this binding and requests a first
 * rebind. No view property depends on the view model, so executeBindings only clears mDirtyFlags
 * and setViewModel only stores its argument. Both reads and writes of mDirtyFlags happen under the
 * instance lock.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class ChatroomBottomLayoutBindingImpl extends ChatroomBottomLayoutBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Maps each view id to its slot in the array that mapBindings fills; slot 0 is the root, which
   * is why no id maps to it.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.botMenuBtn, 1);
    sViewsWithIds.put(R.id.chatMoreFeatureImgBtn, 2);
    sViewsWithIds.put(R.id.inputMessageLayout, 3);
    sViewsWithIds.put(R.id.inputMessageEdTxt, 4);
    sViewsWithIds.put(R.id.inputBtnSticker, 5);
    sViewsWithIds.put(R.id.frame1, 6);
    sViewsWithIds.put(R.id.btnRecord, 7);
    sViewsWithIds.put(R.id.btnSend, 8);
    sViewsWithIds.put(R.id.btnSendBurn, 9);
    sViewsWithIds.put(R.id.btnClose, 10);
  }

  public ChatroomBottomLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // Eleven slots cover indices 0 to 10; for example, the view with R.id.btnClose lands in
    // bindings[10], which the private constructor passes on as btnClose.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
  }
  private ChatroomBottomLayoutBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Arguments follow the parent constructor's parameter order, not slot order, so each cast has
    // to match the view type stored in that slot.
    super(bindingComponent, root, 0
        , (android.widget.ImageButton) bindings[1]
        , (android.widget.ImageButton) bindings[10]
        , (android.widget.ImageButton) bindings[7]
        , (android.widget.ImageButton) bindings[8]
        , (android.widget.ImageButton) bindings[9]
        , (android.widget.ImageButton) bindings[2]
        , (android.widget.FrameLayout) bindings[6]
        , (android.widget.ImageButton) bindings[5]
        , (com.cymevia.securecomm.ui2.view.widget.EditText) bindings[4]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
        , (android.widget.LinearLayout) bindings[0]
        );
    // The root's tag is cleared first, and then setRootTag stores this binding on the root so
    // later lookups on that view find this instance.
    this.inputTextFrame.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Setting bit 0x2 is enough to make hasPendingBindings return true until executeBindings
      // clears it.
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
    // Only variable id 18 is accepted and routed to setViewModel; any other id returns false and
    // the value is ignored, and a value of the wrong type fails at the cast.
    if (18 == variableId) {
      setViewModel((com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel ViewModel) {
    // Only the reference is stored; no dirty bit is set because nothing in executeBindings reads
    // it.
    this.mViewModel = ViewModel;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Returns false because, with a local field count of 0, no observable is ever registered to
    // report changes.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // Nothing is written to the views, so a rebind only marks the binding clean.
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
