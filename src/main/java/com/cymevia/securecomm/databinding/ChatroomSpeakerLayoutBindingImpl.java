/*
 * Concrete binding for the speaker panel. The constructor maps the tree into an eight-slot array,
 * casts each slot into the parent's fields, moves the root tag to this binding and requests a
 * rebind. No view depends on the view model, so executeBindings only clears mDirtyFlags and
 * setViewModel only stores the reference, with the flags guarded by the instance lock.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class ChatroomSpeakerLayoutBindingImpl extends ChatroomSpeakerLayoutBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  /**
   * Seven ids take slots 1 to 7; slot 0 is the root.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();

  static {
    sViewsWithIds.put(R.id.chatroomSpeakerThumbView, 1);
    sViewsWithIds.put(R.id.chatroomSpeakerThumbImg, 2);
    sViewsWithIds.put(R.id.chatroomSpeakerContent, 3);
    sViewsWithIds.put(R.id.chatroomSpeakerTxt, 4);
    sViewsWithIds.put(R.id.chatroomSpeakerAnim, 5);
    sViewsWithIds.put(R.id.chatroomSpeakerLastMsgTxt, 6);
    sViewsWithIds.put(R.id.chatroomSpeakerSwitchImgBtn, 7);
  }

  public ChatroomSpeakerLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    // Eight slots cover the root plus the seven mapped ids.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
  }
  private ChatroomSpeakerLayoutBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    // Arguments follow the parent's parameter order, so the animation view in slot 5 comes first
    // and the root in slot 0 comes fourth.
    super(bindingComponent, root, 0
        , (com.airbnb.lottie.LottieAnimationView) bindings[5]
        , (android.widget.LinearLayout) bindings[3]
        , (android.widget.TextView) bindings[6]
        , (android.widget.RelativeLayout) bindings[0]
        , (android.widget.ImageButton) bindings[7]
        , (android.widget.ImageView) bindings[2]
        , (androidx.cardview.widget.CardView) bindings[1]
        , (android.widget.TextView) bindings[4]
        );
    // After the root's tag is cleared, setRootTag stores this binding there for later lookups.
    this.chatroomSpeakerLayout.setTag(null);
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
    // Only id 18 reaches setViewModel; any other id returns false.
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
    // Keeps the reference without marking anything dirty.
    this.mViewModel = ViewModel;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
      // A rebind writes nothing and only marks the binding clean.
      mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
