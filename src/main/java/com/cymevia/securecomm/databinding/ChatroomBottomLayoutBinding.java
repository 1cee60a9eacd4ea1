/*
 * Gives typed, final references to the eleven views of the chat room's bottom input layout, plus a
 * slot for a ChatRoomViewModel, on top of the data binding base class. Callers get an instance
 * from the static inflate overloads, which inflate R.layout.chatroom_bottom_layout, or from bind
 * for a view tree that is already inflated. Each shorter overload passes DataBindingUtil's default
 * component to its longer twin, so only the two-argument bind and the component-taking inflate
 * calls do the work. The concrete subclass supplies the view references through the constructor
 * and implements setViewModel, while getViewModel reads the shared mViewModel field.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.view.widget.EditText;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel;

public abstract class ChatroomBottomLayoutBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton botMenuBtn;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final ImageButton btnRecord;

  @NonNull
  public final ImageButton btnSend;

  @NonNull
  public final ImageButton btnSendBurn;

  @NonNull
  public final ImageButton chatMoreFeatureImgBtn;

  @NonNull
  public final FrameLayout frame1;

  @NonNull
  public final ImageButton inputBtnSticker;

  /**
   * Typed as the app's own EditText widget rather than android.widget.EditText, so callers reach
   * that subclass's methods without a cast.
   */
  @NonNull
  public final EditText inputMessageEdTxt;

  @NonNull
  public final ConstraintLayout inputMessageLayout;

  @NonNull
  public final LinearLayout inputTextFrame;

  /**
   * Written only by the subclass's setViewModel and returned unchanged by getViewModel; it stays
   * null until a view model is set.
   */
  @Bindable
  protected ChatRoomViewModel mViewModel;

  protected ChatroomBottomLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton botMenuBtn, ImageButton btnClose, ImageButton btnRecord, ImageButton btnSend,
      ImageButton btnSendBurn, ImageButton chatMoreFeatureImgBtn, FrameLayout frame1,
      ImageButton inputBtnSticker, EditText inputMessageEdTxt, ConstraintLayout inputMessageLayout,
      LinearLayout inputTextFrame) {
    // The base class uses _localFieldCount to size its tracking of observable fields; the concrete
    // subclass passes 0 because nothing here is observed.
    super(_bindingComponent, _root, _localFieldCount);
    this.botMenuBtn = botMenuBtn;
    this.btnClose = btnClose;
    this.btnRecord = btnRecord;
    this.btnSend = btnSend;
    this.btnSendBurn = btnSendBurn;
    this.chatMoreFeatureImgBtn = chatMoreFeatureImgBtn;
    this.frame1 = frame1;
    this.inputBtnSticker = inputBtnSticker;
    this.inputMessageEdTxt = inputMessageEdTxt;
    this.inputMessageLayout = inputMessageLayout;
    this.inputTextFrame = inputTextFrame;
  }

  public abstract void setViewModel(@Nullable ChatRoomViewModel viewModel);

  @Nullable
  public ChatRoomViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ChatroomBottomLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated tree is added to root; with false, root only lends its
    // layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ChatroomBottomLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the bottom layout through the given component and returns the
    // binding for it, typed by the explicit type argument.
    return ViewDataBinding.<ChatroomBottomLayoutBinding>inflateInternal(inflater, R.layout.chatroom_bottom_layout, root, attachToRoot, component);
  }

  @NonNull
  public static ChatroomBottomLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the inflated root gets no layout parameters from a container until it
    // is added to one.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ChatroomBottomLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ChatroomBottomLayoutBinding>inflateInternal(inflater, R.layout.chatroom_bottom_layout, null, false, component);
  }

  @NonNull
  public static ChatroomBottomLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ChatroomBottomLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // The base bind looks up the binding for this layout id on the given view and returns a
    // ViewDataBinding, hence the cast.
    return (ChatroomBottomLayoutBinding)bind(component, view, R.layout.chatroom_bottom_layout);
  }
}
