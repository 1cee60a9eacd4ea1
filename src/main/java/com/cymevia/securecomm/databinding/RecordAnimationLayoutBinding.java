/*
 * Abstract binding for the record animation layout that exposes a LinearLayout, a text view and a
 * RecordVolumeView as final fields, plus a bindable chat room view model whose setter a subclass
 * supplies. Every inflate and bind overload resolves to ViewDataBinding.inflateInternal or bind
 * with R.layout.record_animation_layout. The overloads without a component pass DataBindingUtil's
 * default one, so callers normally use those.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.view.widget.RecordVolumeView;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel;

public abstract class RecordAnimationLayoutBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout recordAnimationLayout;

  @NonNull
  public final TextView recordAnimationTxt;

  @NonNull
  public final RecordVolumeView recordVolumeView;

  @Bindable
  protected ChatRoomViewModel mViewModel;

  /**
   * Each field is assigned once, from views the subclass has already looked up by slot;
   * _localFieldCount is the number of observable fields the base class tracks.
   */
  protected RecordAnimationLayoutBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LinearLayout recordAnimationLayout, TextView recordAnimationTxt,
      RecordVolumeView recordVolumeView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.recordAnimationLayout = recordAnimationLayout;
    this.recordAnimationTxt = recordAnimationTxt;
    this.recordVolumeView = recordVolumeView;
  }

  public abstract void setViewModel(@Nullable ChatRoomViewModel viewModel);

  @Nullable
  public ChatRoomViewModel getViewModel() {
    // Returns null until a model has been set.
    return mViewModel;
  }

  @NonNull
  public static RecordAnimationLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument overload with the default binding component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static RecordAnimationLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated view is added to root; with false, root only supplies
    // layout parameters.
    return ViewDataBinding.<RecordAnimationLayoutBinding>inflateInternal(inflater, R.layout.record_animation_layout, root, attachToRoot, component);
  }

  @NonNull
  public static RecordAnimationLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with the default component, inflating without a parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static RecordAnimationLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with false inflates the view detached and without layout parameters from a
    // parent.
    return ViewDataBinding.<RecordAnimationLayoutBinding>inflateInternal(inflater, R.layout.record_animation_layout, null, false, component);
  }

  @NonNull
  public static RecordAnimationLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static RecordAnimationLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view came from record_animation_layout; a view from another layout
    // yields a binding of another class, and the cast fails.
    return (RecordAnimationLayoutBinding)bind(component, view, R.layout.record_animation_layout);
  }
}
