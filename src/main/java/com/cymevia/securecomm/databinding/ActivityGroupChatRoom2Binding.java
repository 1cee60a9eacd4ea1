/*
 * Declares the typed view holder for the group chat room screen. It exposes each view and nested
 * binding of the activity_group_chat_room2 layout as a final field, and it keeps the screen's
 * GroupChatRoomViewModel. Callers get an instance through the static inflate or bind methods,
 * which all end in ViewDataBinding calls using this layout's resource id. A concrete subclass
 * finds the views, passes them to the protected constructor and implements setViewModel. Nested
 * bindings are registered with this binding as their container while they are assigned.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.GroupChatRoomViewModel;

public abstract class ActivityGroupChatRoom2Binding extends ViewDataBinding {
  @NonNull
  public final ChatRoomAppbarBinding appBar;

  @NonNull
  public final FrameLayout bottomSheet;

  @NonNull
  public final ItemScrollToBottomBinding btnScrollToBottom;

  @NonNull
  public final ChatFunctionFrameBinding chatFunctionFrame;

  @NonNull
  public final View chatRoomGoBackToReply;

  @NonNull
  public final ItemIsTypingBinding chatRoomListIsTypingFrame;

  @NonNull
  public final ChatRoomListMessageLayoutBinding chatRoomListMessageFrame;

  @NonNull
  public final RelativeLayout dateFrame;

  @NonNull
  public final ImageButton fontSizePrompt2CloseImg;

  @NonNull
  public final RelativeLayout fontSizePrompt2Layout;

  @NonNull
  public final TextView fontSizePrompt2Txt;

  @NonNull
  public final RelativeLayout fontSizePromptLayout;

  @NonNull
  public final TextView fontSizePromptTxt;

  @NonNull
  public final FrameLayout fontSizeSelectBar;

  @NonNull
  public final View freeCallBox;

  @NonNull
  public final ItemGroupMemberFolderBinding itemGroupMemberFolderLayout;

  @NonNull
  public final LottieAnimationView lottieAnimationView;

  @NonNull
  public final MainFunctionFrameBinding mainFunctionFrame;

  @NonNull
  public final RelativeLayout mainLayout;

  @NonNull
  public final ImageView recordLockImg;

  @NonNull
  public final CoordinatorLayout rootLayout;

  @NonNull
  public final FrameLayout searchResultContainer;

  @NonNull
  public final FrameLayout stickerLayout;

  @NonNull
  public final StickerSuggestionFrameBinding stickerSuggestionMainFrame;

  @NonNull
  public final TextView textDate;

  @NonNull
  public final TextView unreadInfo;

  /**
   * Backing field for the bindable viewModel property. It stays null until a subclass's
   * setViewModel assigns it, and getViewModel returns it unchanged.
   */
  @Bindable
  protected GroupChatRoomViewModel mViewModel;

  /**
   * Each argument is stored as given in the matching final field. The subclass passes them in
   * after finding them in the inflated view tree, and _localFieldCount tells the base class how
   * many observed slots to allocate.
   */
  protected ActivityGroupChatRoom2Binding(Object _bindingComponent, View _root, int _localFieldCount,
      ChatRoomAppbarBinding appBar, FrameLayout bottomSheet,
      ItemScrollToBottomBinding btnScrollToBottom, ChatFunctionFrameBinding chatFunctionFrame,
      View chatRoomGoBackToReply, ItemIsTypingBinding chatRoomListIsTypingFrame,
      ChatRoomListMessageLayoutBinding chatRoomListMessageFrame, RelativeLayout dateFrame,
      ImageButton fontSizePrompt2CloseImg, RelativeLayout fontSizePrompt2Layout,
      TextView fontSizePrompt2Txt, RelativeLayout fontSizePromptLayout,
      TextView fontSizePromptTxt, FrameLayout fontSizeSelectBar, View freeCallBox,
      ItemGroupMemberFolderBinding itemGroupMemberFolderLayout,
      LottieAnimationView lottieAnimationView, MainFunctionFrameBinding mainFunctionFrame,
      RelativeLayout mainLayout, ImageView recordLockImg, CoordinatorLayout rootLayout,
      FrameLayout searchResultContainer, FrameLayout stickerLayout,
      StickerSuggestionFrameBinding stickerSuggestionMainFrame, TextView textDate,
      TextView unreadInfo) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appBar = appBar;
    // Registering a nested binding makes this binding its container. Only the eight fields whose
    // type is itself a binding get this call; plain views are only assigned.
    setContainedBinding(this.appBar);
    this.bottomSheet = bottomSheet;
    this.btnScrollToBottom = btnScrollToBottom;
    setContainedBinding(this.btnScrollToBottom);
    this.chatFunctionFrame = chatFunctionFrame;
    setContainedBinding(this.chatFunctionFrame);
    this.chatRoomGoBackToReply = chatRoomGoBackToReply;
    this.chatRoomListIsTypingFrame = chatRoomListIsTypingFrame;
    setContainedBinding(this.chatRoomListIsTypingFrame);
    this.chatRoomListMessageFrame = chatRoomListMessageFrame;
    setContainedBinding(this.chatRoomListMessageFrame);
    this.dateFrame = dateFrame;
    this.fontSizePrompt2CloseImg = fontSizePrompt2CloseImg;
    this.fontSizePrompt2Layout = fontSizePrompt2Layout;
    this.fontSizePrompt2Txt = fontSizePrompt2Txt;
    this.fontSizePromptLayout = fontSizePromptLayout;
    this.fontSizePromptTxt = fontSizePromptTxt;
    this.fontSizeSelectBar = fontSizeSelectBar;
    this.freeCallBox = freeCallBox;
    this.itemGroupMemberFolderLayout = itemGroupMemberFolderLayout;
    setContainedBinding(this.itemGroupMemberFolderLayout);
    this.lottieAnimationView = lottieAnimationView;
    this.mainFunctionFrame = mainFunctionFrame;
    setContainedBinding(this.mainFunctionFrame);
    this.mainLayout = mainLayout;
    this.recordLockImg = recordLockImg;
    this.rootLayout = rootLayout;
    this.searchResultContainer = searchResultContainer;
    this.stickerLayout = stickerLayout;
    this.stickerSuggestionMainFrame = stickerSuggestionMainFrame;
    setContainedBinding(this.stickerSuggestionMainFrame);
    this.textDate = textDate;
    this.unreadInfo = unreadInfo;
  }

  /**
   * Implemented by the subclass. In the shown implementation it only stores the reference in
   * mViewModel.
   */
  public abstract void setViewModel(@Nullable GroupChatRoomViewModel viewModel);

  /**
   * Returns whatever setViewModel last stored. It is null if setViewModel was never called or was
   * given null.
   */
  @Nullable
  public GroupChatRoomViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ActivityGroupChatRoom2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument overload with the default binding component, so callers of
    // this form never pass a component themselves.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static ActivityGroupChatRoom2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates activity_group_chat_room2 under root. As with LayoutInflater, the tree is added to
    // root only when attachToRoot is true; otherwise root only supplies layout parameters.
    return ViewDataBinding.<ActivityGroupChatRoom2Binding>inflateInternal(inflater, R.layout.activity_group_chat_room2, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityGroupChatRoom2Binding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating without a parent. It resolves the default component and reaches the
    // overload below, which uses a null root.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static ActivityGroupChatRoom2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null root with attachToRoot false gives a view tree with no parent and no layout
    // parameters from one, so the caller must place the root view itself.
    return ViewDataBinding.<ActivityGroupChatRoom2Binding>inflateInternal(inflater, R.layout.activity_group_chat_room2, null, false, component);
  }

  public static ActivityGroupChatRoom2Binding bind(@NonNull View view) {
    // Wraps a view already inflated from this layout, using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static ActivityGroupChatRoom2Binding bind(@NonNull View view,
      @Nullable Object component) {
    // The library returns a general ViewDataBinding for the given layout id, so the result is cast
    // back to this type.
    return (ActivityGroupChatRoom2Binding)bind(component, view, R.layout.activity_group_chat_room2);
  }
}
