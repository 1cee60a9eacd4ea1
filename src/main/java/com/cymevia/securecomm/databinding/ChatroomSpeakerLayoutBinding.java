/*
 * Exposes the chat room speaker panel as typed view references, plus a nullable ChatRoomViewModel
 * slot. The panel has a RelativeLayout root, a CardView with an ImageView for a thumbnail, text
 * views, a Lottie animation view and a switch button. Instances come from the inflate overloads
 * for R.layout.chatroom_speaker_layout or from bind on an already inflated tree. The shorter
 * overloads forward with DataBindingUtil's default component. The concrete subclass passes in the
 * eight views and implements setViewModel, and getViewModel reads mViewModel.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel;

public abstract class ChatroomSpeakerLayoutBinding extends ViewDataBinding {
  /**
   * The binding only holds this view; starting, stopping and choosing the animation are left to
   * callers through the view's own methods.
   */
  @NonNull
  public final LottieAnimationView chatroomSpeakerAnim;

  @NonNull
  public final LinearLayout chatroomSpeakerContent;

  @NonNull
  public final TextView chatroomSpeakerLastMsgTxt;

  /**
   * This is the root of the layout; the subclass fills it from slot 0 of the mapped views.
   */
  @NonNull
  public final RelativeLayout chatroomSpeakerLayout;

  @NonNull
  public final ImageButton chatroomSpeakerSwitchImgBtn;

  @NonNull
  public final ImageView chatroomSpeakerThumbImg;

  @NonNull
  public final CardView chatroomSpeakerThumbView;

  @NonNull
  public final TextView chatroomSpeakerTxt;

  /**
   * Filled only by the subclass's setViewModel and returned unchanged by getViewModel; it is null
   * until then.
   */
  @Bindable
  protected ChatRoomViewModel mViewModel;

  protected ChatroomSpeakerLayoutBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LottieAnimationView chatroomSpeakerAnim,
      LinearLayout chatroomSpeakerContent, TextView chatroomSpeakerLastMsgTxt,
      RelativeLayout chatroomSpeakerLayout, ImageButton chatroomSpeakerSwitchImgBtn,
      ImageView chatroomSpeakerThumbImg, CardView chatroomSpeakerThumbView,
      TextView chatroomSpeakerTxt) {
    // _localFieldCount tells the base class how many observable fields to track; the subclass
    // passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.chatroomSpeakerAnim = chatroomSpeakerAnim;
    this.chatroomSpeakerContent = chatroomSpeakerContent;
    this.chatroomSpeakerLastMsgTxt = chatroomSpeakerLastMsgTxt;
    this.chatroomSpeakerLayout = chatroomSpeakerLayout;
    this.chatroomSpeakerSwitchImgBtn = chatroomSpeakerSwitchImgBtn;
    this.chatroomSpeakerThumbImg = chatroomSpeakerThumbImg;
    this.chatroomSpeakerThumbView = chatroomSpeakerThumbView;
    this.chatroomSpeakerTxt = chatroomSpeakerTxt;
  }

  public abstract void setViewModel(@Nullable ChatRoomViewModel viewModel);

  @Nullable
  public ChatRoomViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ChatroomSpeakerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // attachToRoot true adds the inflated panel to root; false uses root only for layout
    // parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ChatroomSpeakerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // This overload does the inflating for the speaker layout; the component argument may be null.
    return ViewDataBinding.<ChatroomSpeakerLayoutBinding>inflateInternal(inflater, R.layout.chatroom_speaker_layout, root, attachToRoot, component);
  }

  @NonNull
  public static ChatroomSpeakerLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflated without a parent, so the root has no container layout parameters until it is added
    // to a view group.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ChatroomSpeakerLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ChatroomSpeakerLayoutBinding>inflateInternal(inflater, R.layout.chatroom_speaker_layout, null, false, component);
  }

  @NonNull
  public static ChatroomSpeakerLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ChatroomSpeakerLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // The base bind returns a ViewDataBinding for this layout id, so the result is cast to the
    // speaker binding type.
    return (ChatroomSpeakerLayoutBinding)bind(component, view, R.layout.chatroom_speaker_layout);
  }
}
