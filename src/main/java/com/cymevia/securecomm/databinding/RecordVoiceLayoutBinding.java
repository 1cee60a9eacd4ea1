/*
 * Declares typed, non-null references to the views of record_voice_layout: two ImageButtons, a
 * FrameLayout, a LinearLayout, the RelativeLayout root and a nested RecordAnimationLayoutBinding,
 * plus a ChatRoomViewModel slot. Subclasses supply setViewModel, and the constructor ties the
 * nested binding to this one. Each static inflate and bind overload ends in
 * ViewDataBinding.inflateInternal or bind with R.layout.record_voice_layout. The overloads without
 * a component pass DataBindingUtil.getDefaultComponent(), and the data binding library picks the
 * concrete class that comes back from that layout id.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel;

public abstract class RecordVoiceLayoutBinding extends androidx.databinding.ViewDataBinding {
  @NonNull
  public final ImageButton deleteVoiceBtn;

  @NonNull
  public final FrameLayout frame1;

  @NonNull
  public final LinearLayout inputTextFrame;

  /**
   * The nested binding stands in for an included layout, so its own views are reached through this
   * field rather than directly.
   */
  @NonNull
  public final RecordAnimationLayoutBinding recordAnimation;

  @NonNull
  public final ImageButton recordSendBtn;

  @NonNull
  public final RelativeLayout recordVoiceLayout;

  @Bindable
  protected ChatRoomViewModel mViewModel;

  protected RecordVoiceLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton deleteVoiceBtn, FrameLayout frame1, LinearLayout inputTextFrame,
      RecordAnimationLayoutBinding recordAnimation, ImageButton recordSendBtn,
      RelativeLayout recordVoiceLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.deleteVoiceBtn = deleteVoiceBtn;
    this.frame1 = frame1;
    this.inputTextFrame = inputTextFrame;
    this.recordAnimation = recordAnimation;
    // setContainedBinding makes this binding the container of the nested one, so a rebind the
    // nested binding requests is routed through this one. It runs right after the field is
    // assigned, so the field is never read unset.
    setContainedBinding(this.recordAnimation);
    this.recordSendBtn = recordSendBtn;
    this.recordVoiceLayout = recordVoiceLayout;
  }

  public abstract void setViewModel(@Nullable ChatRoomViewModel viewModel);

  @Nullable
  public ChatRoomViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static RecordVoiceLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static RecordVoiceLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Passing a component per call is deprecated; inflateInternal inflates the layout into root,
    // attaching it only when attachToRoot is true.
    return ViewDataBinding.<RecordVoiceLayoutBinding>inflateInternal(inflater, R.layout.record_voice_layout, root, attachToRoot, component);
  }

  @NonNull
  public static RecordVoiceLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static RecordVoiceLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attach false returns the inflated view detached, without layout params
    // from any parent.
    return ViewDataBinding.<RecordVoiceLayoutBinding>inflateInternal(inflater, R.layout.record_voice_layout, null, false, component);
  }

  public static RecordVoiceLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static RecordVoiceLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds an already inflated view; the layout id lets the library choose the matching binding
    // class, and the cast assumes the view came from this layout.
    return (RecordVoiceLayoutBinding)bind(component, view, R.layout.record_voice_layout);
  }
}
