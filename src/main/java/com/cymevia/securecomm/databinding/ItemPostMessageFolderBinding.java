/*
 * Gives typed access to the item_post_message_folder layout, whose LinearLayout root holds a
 * RecyclerView and a FrameLayout, plus a ChatRoomViewModel variable. The static inflate and bind
 * factories return an instance with the three view fields set. The view model is stored through
 * the abstract setViewModel and read with getViewModel.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel;

public abstract class ItemPostMessageFolderBinding extends ViewDataBinding {
  /**
   * No adapter or layout manager is set here, and a RecyclerView without an adapter shows no
   * items, so the caller must supply them.
   */
  @NonNull
  public final RecyclerView postCardView;

  @NonNull
  public final FrameLayout postMaskBlankFrame;

  @NonNull
  public final LinearLayout postMessageFolderLayout;

  /**
   * Null until setViewModel stores a model.
   */
  @Bindable
  protected ChatRoomViewModel mViewModel;

  /**
   * Each view is kept as passed; the subclass supplies the RecyclerView, then the FrameLayout,
   * then the root LinearLayout.
   */
  protected ItemPostMessageFolderBinding(Object _bindingComponent, View _root,
      int _localFieldCount, RecyclerView postCardView, FrameLayout postMaskBlankFrame,
      LinearLayout postMessageFolderLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.postCardView = postCardView;
    this.postMaskBlankFrame = postMaskBlankFrame;
    this.postMessageFolderLayout = postMessageFolderLayout;
  }

  public abstract void setViewModel(@Nullable ChatRoomViewModel viewModel);

  @Nullable
  public ChatRoomViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * Uses the default component; with attachToRoot false, root only provides layout parameters.
   */
  @NonNull
  public static ItemPostMessageFolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemPostMessageFolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemPostMessageFolderBinding>inflateInternal(inflater, R.layout.item_post_message_folder, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the root is not attached and its XML layout parameters wait until
   * it is added somewhere.
   */
  @NonNull
  public static ItemPostMessageFolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemPostMessageFolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemPostMessageFolderBinding>inflateInternal(inflater, R.layout.item_post_message_folder, null, false, component);
  }

  /**
   * The view must be the root of a tree inflated from item_post_message_folder.
   */
  public static ItemPostMessageFolderBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemPostMessageFolderBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemPostMessageFolderBinding)bind(component, view, R.layout.item_post_message_folder);
  }
}
