/*
 * Concrete binding for the feature bar. The constructor maps the tree into a nineteen-slot array,
 * passes each slot to the parent with a cast, moves the root's tag over to this binding and
 * requests a rebind. Because no view takes a value from the view model, executeBindings only
 * resets mDirtyFlags and setViewModel just keeps the reference. The dirty flags are guarded by the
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

public class ChatroomFeatureBarBindingImpl extends ChatroomFeatureBarBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Slot numbers run three per feature: for feature k the container gets 3k+1, the image 3k+2 and
   * the prompt 3k+3, so k=5 gives 16, 17 and 18.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.feature0Layout, 1);
    sViewsWithIds.put(R.id.feature0Img, 2);
    sViewsWithIds.put(R.id.feature0Prompt, 3);
    sViewsWithIds.put(R.id.feature1Layout, 4);
    sViewsWithIds.put(R.id.feature1Img, 5);
    sViewsWithIds.put(R.id.feature1Prompt, 6);
    sViewsWithIds.put(R.id.feature2Layout, 7);
    sViewsWithIds.put(R.id.feature2Img, 8);
    sViewsWithIds.put(R.id.feature2Prompt, 9);
    sViewsWithIds.put(R.id.feature3Layout, 10);
    sViewsWithIds.put(R.id.feature3Img, 11);
    sViewsWithIds.put(R.id.feature3Prompt, 12);
    sViewsWithIds.put(R.id.feature4Layout, 13);
    sViewsWithIds.put(R.id.feature4Img, 14);
    sViewsWithIds.put(R.id.feature4Prompt, 15);
    sViewsWithIds.put(R.id.feature5Layout, 16);
    sViewsWithIds.put(R.id.feature5Img, 17);
    sViewsWithIds.put(R.id.feature5Prompt, 18);
  }

  public ChatroomFeatureBarBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // The nineteen slots are six features times three views plus the root in slot 0.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds));
  }
  private ChatroomFeatureBarBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Arguments follow the parent's parameter order, which puts the image before its container, so
    // bindings[2] comes before bindings[1].
    super(bindingComponent, root, 0
        , (android.widget.ImageButton) bindings[2]
        , (android.widget.RelativeLayout) bindings[1]
        , (android.view.View) bindings[3]
        , (android.widget.ImageButton) bindings[5]
        , (android.widget.RelativeLayout) bindings[4]
        , (android.view.View) bindings[6]
        , (android.widget.ImageButton) bindings[8]
        , (android.widget.RelativeLayout) bindings[7]
        , (android.view.View) bindings[9]
        , (android.widget.ImageButton) bindings[11]
        , (android.widget.RelativeLayout) bindings[10]
        , (android.view.View) bindings[12]
        , (android.widget.ImageButton) bindings[14]
        , (android.widget.RelativeLayout) bindings[13]
        , (android.view.View) bindings[15]
        , (android.widget.ImageButton) bindings[17]
        , (android.widget.RelativeLayout) bindings[16]
        , (android.view.View) bindings[18]
        , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
        );
    // Clearing the root's tag and then calling setRootTag leaves this binding attached to the root
    // view for later lookups.
    this.featureBarLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Bit 0x2 alone makes hasPendingBindings true until the next executeBindings.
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
    // Variable id 18 is the only one handled and goes to setViewModel; any other id returns false,
    // and a wrongly typed value fails the cast.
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
    // Stores only; no dirty bit or rebind follows, because no view reads the view model.
    this.mViewModel = ViewModel;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Returns false because no observable fields are registered when the local field count is 0.
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // No view values to write, so the binding is simply marked clean.
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
