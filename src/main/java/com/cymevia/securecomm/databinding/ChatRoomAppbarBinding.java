/*
 * Gives callers typed references to the views of the chat_room_appbar layout, plus a bindable
 * ChatRoomViewModel slot, so widgets can be reached without looking them up by id. Each static
 * inflate and bind factory ends in ViewDataBinding.inflateInternal or ViewDataBinding.bind with
 * R.layout.chat_room_appbar, and the data binding library turns that layout id into a concrete
 * subclass that fills the final fields through the protected constructor. Subclasses must
 * implement setViewModel, while getViewModel only reads the protected field they write.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel;

/**
 * Abstract so that a concrete subclass decides how each view is located in the inflated tree;
 * every view field is final and assigned exactly once, in the constructor.
 */
public abstract class ChatRoomAppbarBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final ImageButton backBtn;

  /**
   * Typed as a plain View, so callers get only the View API here and must cast for anything more
   * specific.
   */
  @NonNull
  public final View btnPostDisplayPrompt;

  @NonNull
  public final ImageButton btnRtcCall;

  @NonNull
  public final ImageButton btnTopFunction;

  @NonNull
  public final LinearLayout chatroomDescLayout;

  @NonNull
  public final AppCompatImageView chatroomDescLayoutImg;

  @NonNull
  public final AppCompatTextView chatroomDescLayoutTxt;

  @NonNull
  public final LinearLayout frameIllegalAlert;

  @NonNull
  public final LinearLayout frameTitle;

  @NonNull
  public final RelativeLayout layout;

  @NonNull
  public final RelativeLayout postLayout;

  @NonNull
  public final TextView searchCancel;

  @NonNull
  public final RelativeLayout searchFrame;

  @NonNull
  public final AppCompatEditText searchKeywordEdt;

  @NonNull
  public final TextView searchLabelTxt;

  @NonNull
  public final ImageButton showPostsSwitchImgBtn;

  @NonNull
  public final TextView titleIllegalAlert;

  @NonNull
  public final LinearLayout titleLayout;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final AppCompatImageView toolbarOfficialImg;

  @NonNull
  public final AppCompatImageView toolbarSuspiciousUserImg;

  @NonNull
  public final AppCompatTextView toolbarTitleTxt;

  @NonNull
  public final LinearLayout topBarActionLayout;

  /**
   * Written only through the subclass's setViewModel and read back by getViewModel.
   */
  @Bindable
  protected ChatRoomViewModel mViewModel;

  /**
   * _localFieldCount tells the base class how many observable slots to track; the concrete
   * subclass in this package passes 0. The view arguments arrive already cast, and their order
   * must match the field assignments below.
   */
  protected ChatRoomAppbarBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout appBar, ImageButton backBtn, View btnPostDisplayPrompt, ImageButton btnRtcCall,
      ImageButton btnTopFunction, LinearLayout chatroomDescLayout,
      AppCompatImageView chatroomDescLayoutImg, AppCompatTextView chatroomDescLayoutTxt,
      LinearLayout frameIllegalAlert, LinearLayout frameTitle, RelativeLayout layout,
      RelativeLayout postLayout, TextView searchCancel, RelativeLayout searchFrame,
      AppCompatEditText searchKeywordEdt, TextView searchLabelTxt, ImageButton showPostsSwitchImgBtn,
      TextView titleIllegalAlert, LinearLayout titleLayout, Toolbar toolbar,
      AppCompatImageView toolbarOfficialImg, AppCompatImageView toolbarSuspiciousUserImg,
      AppCompatTextView toolbarTitleTxt, LinearLayout topBarActionLayout) {
    // Must run first, because the base class records the component and root before any field is
    // set.
    super(_bindingComponent, _root, _localFieldCount);
    this.appBar = appBar;
    this.backBtn = backBtn;
    this.btnPostDisplayPrompt = btnPostDisplayPrompt;
    this.btnRtcCall = btnRtcCall;
    this.btnTopFunction = btnTopFunction;
    this.chatroomDescLayout = chatroomDescLayout;
    this.chatroomDescLayoutImg = chatroomDescLayoutImg;
    this.chatroomDescLayoutTxt = chatroomDescLayoutTxt;
    this.frameIllegalAlert = frameIllegalAlert;
    this.frameTitle = frameTitle;
    this.layout = layout;
    this.postLayout = postLayout;
    this.searchCancel = searchCancel;
    this.searchFrame = searchFrame;
    this.searchKeywordEdt = searchKeywordEdt;
    this.searchLabelTxt = searchLabelTxt;
    this.showPostsSwitchImgBtn = showPostsSwitchImgBtn;
    this.titleIllegalAlert = titleIllegalAlert;
    this.titleLayout = titleLayout;
    this.toolbar = toolbar;
    this.toolbarOfficialImg = toolbarOfficialImg;
    this.toolbarSuspiciousUserImg = toolbarSuspiciousUserImg;
    this.toolbarTitleTxt = toolbarTitleTxt;
    this.topBarActionLayout = topBarActionLayout;
  }

  /**
   * Left to the subclass, which decides whether storing the model also triggers a rebind.
   */
  public abstract void setViewModel(@Nullable ChatRoomViewModel viewModel);

  @Nullable
  public ChatRoomViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * Uses the default binding component; when attachToRoot is true, the inflated view is added to
   * root.
   */
  @NonNull
  public static ChatRoomAppbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Kept for the explicit-component case; inflateInternal inflates R.layout.chat_room_appbar and
   * returns the binding for the new root.
   */
  @Deprecated
  @NonNull
  public static ChatRoomAppbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ChatRoomAppbarBinding>inflateInternal(inflater, R.layout.chat_room_appbar, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the new view stays detached and no parent layout params are
   * generated for it.
   */
  @NonNull
  public static ChatRoomAppbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ChatRoomAppbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passing a null root with false matches the detached inflate above.
    return ViewDataBinding.<ChatRoomAppbarBinding>inflateInternal(inflater, R.layout.chat_room_appbar, null, false, component);
  }

  /**
   * Expects a view that was inflated from chat_room_appbar, and uses the default component.
   */
  public static ChatRoomAppbarBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ChatRoomAppbarBinding bind(@NonNull View view, @Nullable Object component) {
    // The base class bind looks up or creates the binding for this layout id, and the result is
    // cast to this type.
    return (ChatRoomAppbarBinding)bind(component, view, R.layout.chat_room_appbar);
  }
}
