/*
 * Abstract binding for the quick chat content layout that exposes a plain view, the root
 * FrameLayout, a RecyclerView and a RelativeLayout as final fields, plus a bindable chat room view
 * model whose setter a subclass supplies. Every inflate and bind overload resolves to
 * ViewDataBinding.inflateInternal or bind with R.layout.quick_chat_content_layout. The overloads
 * without a component use DataBindingUtil's default one.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel;

public abstract class QuickChatContentLayoutBinding extends ViewDataBinding {
  @NonNull
  public final View hiddenSearchItem;

  @NonNull
  public final FrameLayout quickChatMaskLayout;

  @NonNull
  public final RecyclerView quickChatRecyclerView;

  @NonNull
  public final RelativeLayout quickChatSearchItem;

  @Bindable
  protected ChatRoomViewModel mViewModel;

  /**
   * Each field is assigned once, from views the subclass has already looked up by slot;
   * _localFieldCount is the number of observable fields the base class tracks.
   */
  protected QuickChatContentLayoutBinding(Object _bindingComponent, View _root,
      int _localFieldCount, View hiddenSearchItem, FrameLayout quickChatMaskLayout,
      RecyclerView quickChatRecyclerView, RelativeLayout quickChatSearchItem) {
    super(_bindingComponent, _root, _localFieldCount);
    this.hiddenSearchItem = hiddenSearchItem;
    this.quickChatMaskLayout = quickChatMaskLayout;
    this.quickChatRecyclerView = quickChatRecyclerView;
    this.quickChatSearchItem = quickChatSearchItem;
  }

  public abstract void setViewModel(@Nullable ChatRoomViewModel viewModel);

  @Nullable
  public ChatRoomViewModel getViewModel() {
    // Returns null until a model has been set.
    return mViewModel;
  }

  @NonNull
  public static QuickChatContentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument overload with the default binding component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static QuickChatContentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated view is added to root; with false, root only supplies
    // layout parameters.
    return ViewDataBinding.<QuickChatContentLayoutBinding>inflateInternal(inflater, R.layout.quick_chat_content_layout, root, attachToRoot, component);
  }

  @NonNull
  public static QuickChatContentLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with the default component, inflating without a parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static QuickChatContentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with false inflates the view detached and without layout parameters from a
    // parent.
    return ViewDataBinding.<QuickChatContentLayoutBinding>inflateInternal(inflater, R.layout.quick_chat_content_layout, null, false, component);
  }

  @NonNull
  public static QuickChatContentLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static QuickChatContentLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view came from quick_chat_content_layout; a view from another layout
    // yields a binding of another class, and the cast fails.
    return (QuickChatContentLayoutBinding)bind(component, view, R.layout.quick_chat_content_layout);
  }
}
