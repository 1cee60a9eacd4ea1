/*
 * Gives typed access to the three views of the item_scroll_to_bottom layout and to one
 * ChatRoomViewModel layout variable. Every static inflate and bind method ends in
 * ViewDataBinding's inflateInternal or bind with this layout's id. The library hands back the
 * concrete subclass, which passes the views to the protected constructor and implements
 * setViewModel. Callers get an instance from a factory and then set the view model, and
 * getViewModel returns whatever was last stored.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel;

public abstract class ItemScrollToBottomBinding extends ViewDataBinding {

  @NonNull
  public final ImageView scrollToBottomImg;

  @NonNull
  public final ConstraintLayout scrollToBottomLayout;

  @NonNull
  public final TextView unreadMessageCountTxt;

  /**
   * Written only through the subclass's setViewModel, so it stays null, and getViewModel returns
   * null, until that setter runs.
   */
  @Bindable
  protected ChatRoomViewModel mViewModel;

  protected ItemScrollToBottomBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView scrollToBottomImg, ConstraintLayout scrollToBottomLayout,
      TextView unreadMessageCountTxt) {
    super(_bindingComponent, _root, _localFieldCount);
    this.scrollToBottomImg = scrollToBottomImg;
    this.scrollToBottomLayout = scrollToBottomLayout;
    this.unreadMessageCountTxt = unreadMessageCountTxt;
  }

  public abstract void setViewModel(@Nullable ChatRoomViewModel viewModel);

  @Nullable
  public ChatRoomViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ItemScrollToBottomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies DataBindingUtil's default component, so callers that have no custom component can
    // skip that argument.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemScrollToBottomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return (ItemScrollToBottomBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_scroll_to_bottom, root, attachToRoot, component);
  }

  @NonNull
  public static ItemScrollToBottomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemScrollToBottomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and attachToRoot false, the new root view is returned detached and gets
    // no layout params from a parent.
    return (ItemScrollToBottomBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_scroll_to_bottom, null, false, component);
  }

  public static ItemScrollToBottomBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemScrollToBottomBinding bind(@NonNull View view, @Nullable Object component) {
    // Finds the binding for a view already inflated from this layout and casts it to this type.
    return (ItemScrollToBottomBinding)bind(component, view, R.layout.item_scroll_to_bottom);
  }
}
