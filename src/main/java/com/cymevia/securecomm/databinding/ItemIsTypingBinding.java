/*
 * Holds typed references to the views of the item_is_typing layout and a bindable
 * ChatRoomViewModel slot. Static factories either inflate that layout or attach to a view already
 * inflated from it. Each factory without a component argument forwards to its component overload
 * with DataBindingUtil's default component. Those overloads hand the layout id to ViewDataBinding,
 * which builds the concrete subclass that fills the final view fields and implements setViewModel.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel;

public abstract class ItemIsTypingBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout chatRoomIsTypingLayout;

  @NonNull
  public final TextView textIsTyping;

  @NonNull
  public final TextView textUserName;

  /**
   * Only the subclass's setViewModel writes this field, so getViewModel returns null until that
   * has been called.
   */
  @Bindable
  protected ChatRoomViewModel mViewModel;

  /**
   * The three views must already be resolved from the inflated hierarchy, because the fields are
   * final and assigned only here.
   */
  protected ItemIsTypingBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout chatRoomIsTypingLayout, TextView textIsTyping, TextView textUserName) {
    super(_bindingComponent, _root, _localFieldCount);
    this.chatRoomIsTypingLayout = chatRoomIsTypingLayout;
    this.textIsTyping = textIsTyping;
    this.textUserName = textUserName;
  }

  public abstract void setViewModel(@Nullable ChatRoomViewModel viewModel);

  @Nullable
  public ChatRoomViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ItemIsTypingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // A non-null root supplies layout parameters to the inflated view, and attachToRoot true also
    // adds the view to it.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemIsTypingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemIsTypingBinding>inflateInternal(inflater, R.layout.item_is_typing, root, attachToRoot, component);
  }

  @NonNull
  public static ItemIsTypingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemIsTypingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemIsTypingBinding>inflateInternal(inflater, R.layout.item_is_typing, null, false, component);
  }

  /**
   * Use this on a view already inflated from item_is_typing; the result is cast to this type.
   */
  public static ItemIsTypingBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemIsTypingBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemIsTypingBinding)bind(component, view, R.layout.item_is_typing);
  }
}
