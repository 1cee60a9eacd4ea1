/*
 * Abstract binding for the network-unstable layout that exposes its card container and two text
 * views as final fields, plus a bindable chat room view model whose setter a subclass supplies.
 * Every static inflate and bind method ends in ViewDataBinding.inflateInternal or bind with
 * R.layout.network_unstable_layout. The shorter overloads fill in DataBindingUtil's default
 * component.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel;

public abstract class NetworkUnstableLayoutBinding extends ViewDataBinding {
  @NonNull
  public final CardView noConnectionLayout;

  @NonNull
  public final TextView noConnectionTxt;

  @NonNull
  public final TextView textFail;

  @Bindable
  protected ChatRoomViewModel mViewModel;

  /**
   * Each field is assigned once here, from views the subclass has already looked up.
   * _localFieldCount is the number of observable fields the base class tracks.
   */
  protected NetworkUnstableLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CardView noConnectionLayout, TextView noConnectionTxt, TextView textFail) {
    super(_bindingComponent, _root, _localFieldCount);
    this.noConnectionLayout = noConnectionLayout;
    this.noConnectionTxt = noConnectionTxt;
    this.textFail = textFail;
  }

  public abstract void setViewModel(@Nullable ChatRoomViewModel viewModel);

  @Nullable
  public ChatRoomViewModel getViewModel() {
    // Returns null until a model has been set.
    return mViewModel;
  }

  @NonNull
  public static NetworkUnstableLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument overload with the default binding component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static NetworkUnstableLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated view is added to root; with false, root only supplies
    // layout parameters.
    return ViewDataBinding.<NetworkUnstableLayoutBinding>inflateInternal(inflater, R.layout.network_unstable_layout, root, attachToRoot, component);
  }

  @NonNull
  public static NetworkUnstableLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with the default component, inflating without a parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static NetworkUnstableLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and false, so the view is inflated detached and gets no layout
    // parameters from a parent.
    return ViewDataBinding.<NetworkUnstableLayoutBinding>inflateInternal(inflater, R.layout.network_unstable_layout, null, false, component);
  }

  @NonNull
  public static NetworkUnstableLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static NetworkUnstableLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view was inflated from network_unstable_layout; a view from another
    // layout yields a binding of another class, and the cast fails.
    return (NetworkUnstableLayoutBinding)bind(component, view, R.layout.network_unstable_layout);
  }
}
