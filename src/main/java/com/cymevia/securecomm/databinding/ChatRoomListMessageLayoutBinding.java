/*
 * Gives callers typed references to the chat_room_list_message_layout views: the message list, the
 * background and effect views, the pin and schedule views, and three nested bindings for the
 * included speaker, pin folder and schedule prompt layouts. The constructor links each nested
 * binding to this one with setContainedBinding, so the child bindings belong to this parent. Each
 * inflate and bind factory routes through ViewDataBinding with that layout id. setViewModel is
 * left to the subclass, and getViewModel reads the shared mViewModel field.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.view.widget.CustomTopRoundImageView;
import com.cymevia.securecomm.ui2.view.widget.CustomTopRoundLottieView;
import com.cymevia.securecomm.ui2.view.widget.CustomTopRoundShadowView;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel;

/**
 * Abstract so that a concrete subclass maps the inflated tree into these final fields and nested
 * bindings.
 */
public abstract class ChatRoomListMessageLayoutBinding extends ViewDataBinding {
  @NonNull
  public final CustomTopRoundImageView chatRoomBackgroundImg;

  @NonNull
  public final RelativeLayout chatRoomListMessageFrame;

  @NonNull
  public final ListView chatroomMessageList;

  /**
   * A nested binding for an included layout rather than a view; the constructor links it as a
   * contained binding.
   */
  @Nullable
  public final ChatroomSpeakerLayoutBinding chatroomSpeakerLayout;

  @NonNull
  public final CustomTopRoundLottieView customFullCoverLottieView;

  @NonNull
  public final CustomTopRoundShadowView customTopRoundShadowView;

  /**
   * A nested binding, linked to this parent in the constructor just like the speaker layout.
   */
  @Nullable
  public final ItemPinMessageFolderBinding pinMessageFolder;

  @NonNull
  public final RecyclerView pinMessageRecyclerView;

  @NonNull
  public final RelativeLayout schedulePinFrame;

  @NonNull
  public final CardView schedulePinLayout;

  /**
   * The third nested binding, also linked as contained so that it follows this binding.
   */
  @Nullable
  public final ItemSchedulePromptBinding schedulePromptLayout;

  @NonNull
  public final LottieAnimationView specialEffectsView;

  /**
   * Set by the subclass's setViewModel and read back by getViewModel.
   */
  @Bindable
  protected ChatRoomViewModel mViewModel;

  /**
   * _localFieldCount gives the number of observed slots; the concrete subclass passes 3, one for
   * each nested binding. The argument order must match the assignments below.
   */
  protected ChatRoomListMessageLayoutBinding(Object _bindingComponent, View _root,
      int _localFieldCount, CustomTopRoundImageView chatRoomBackgroundImg,
      RelativeLayout chatRoomListMessageFrame, ListView chatroomMessageList,
      ChatroomSpeakerLayoutBinding chatroomSpeakerLayout,
      CustomTopRoundLottieView customFullCoverLottieView,
      CustomTopRoundShadowView customTopRoundShadowView,
      ItemPinMessageFolderBinding pinMessageFolder, RecyclerView pinMessageRecyclerView,
      RelativeLayout schedulePinFrame, CardView schedulePinLayout,
      ItemSchedulePromptBinding schedulePromptLayout, LottieAnimationView specialEffectsView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.chatRoomBackgroundImg = chatRoomBackgroundImg;
    this.chatRoomListMessageFrame = chatRoomListMessageFrame;
    this.chatroomMessageList = chatroomMessageList;
    this.chatroomSpeakerLayout = chatroomSpeakerLayout;
    // Each setContainedBinding call comes right after its field is assigned, so it links the
    // nested binding that was just stored.
    setContainedBinding(this.chatroomSpeakerLayout);
    this.customFullCoverLottieView = customFullCoverLottieView;
    this.customTopRoundShadowView = customTopRoundShadowView;
    this.pinMessageFolder = pinMessageFolder;
    setContainedBinding(this.pinMessageFolder);
    this.pinMessageRecyclerView = pinMessageRecyclerView;
    this.schedulePinFrame = schedulePinFrame;
    this.schedulePinLayout = schedulePinLayout;
    this.schedulePromptLayout = schedulePromptLayout;
    setContainedBinding(this.schedulePromptLayout);
    this.specialEffectsView = specialEffectsView;
  }

  /**
   * The subclass decides what storing the model does.
   */
  public abstract void setViewModel(@Nullable ChatRoomViewModel viewModel);

  @Nullable
  public ChatRoomViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * Uses the default component; when attachToRoot is true, the new view is added to root.
   */
  @NonNull
  public static ChatRoomListMessageLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ChatRoomListMessageLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.chat_room_list_message_layout, and the nested layouts come
    // with it.
    return ViewDataBinding.<ChatRoomListMessageLayoutBinding>inflateInternal(inflater, R.layout.chat_room_list_message_layout, root, attachToRoot, component);
  }

  @NonNull
  public static ChatRoomListMessageLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent and no attach step.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ChatRoomListMessageLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null root with false matches the detached overload above.
    return ViewDataBinding.<ChatRoomListMessageLayoutBinding>inflateInternal(inflater, R.layout.chat_room_list_message_layout, null, false, component);
  }

  /**
   * Expects a view that was inflated from chat_room_list_message_layout, and uses the default
   * component.
   */
  public static ChatRoomListMessageLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ChatRoomListMessageLayoutBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The base class returns the binding for this layout id, and the result is cast to this type.
    return (ChatRoomListMessageLayoutBinding)bind(component, view, R.layout.chat_room_list_message_layout);
  }
}
