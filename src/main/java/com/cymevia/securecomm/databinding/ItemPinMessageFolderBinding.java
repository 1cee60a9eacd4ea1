/*
 * Gives typed access to the nine views of the item_pin_message_folder layout and holds a
 * ChatRoomViewModel for it. The layout has a folded RelativeLayout and an expanded
 * ConstraintLayout, and each is kept as a field. The pin image, the count and title texts, a
 * further text view and the arrow-up and arrow-down buttons are fields too. The static inflate
 * methods build the tree from the layout resource, and the bind methods wrap a tree that already
 * exists. The view model is set through the abstract setViewModel and read back with getViewModel.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel;

public abstract class ItemPinMessageFolderBinding extends ViewDataBinding {
  @NonNull
  public final TextView itemPinCountText;

  @NonNull
  public final ImageButton itemPinMessageButtonArrowDown;

  @NonNull
  public final ImageButton itemPinMessageButtonArrowUp;

  /**
   * The folded and expanded containers are separate views; nothing here switches their visibility,
   * so callers choose which one shows.
   */
  @NonNull
  public final ConstraintLayout itemPinMessageFolderLayoutExpanded;

  @NonNull
  public final RelativeLayout itemPinMessageFolderLayoutFolded;

  @NonNull
  public final ImageView itemPinMessageImagePin;

  @NonNull
  public final TextView itemPinMessageTextNoShow;

  @NonNull
  public final TextView itemPinMessageTextTitle;

  /**
   * Root view of the inflated tree, holding both containers.
   */
  @NonNull
  public final RelativeLayout pinMessageFolderLayout;

  /**
   * Null until setViewModel stores a model.
   */
  @Bindable
  protected ChatRoomViewModel mViewModel;

  /**
   * Views must arrive in exactly this order. Several share a type (three TextViews, two
   * ImageButtons, two RelativeLayouts), so a swap would still compile but would point fields at
   * the wrong views.
   */
  protected ItemPinMessageFolderBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView itemPinCountText, ImageButton itemPinMessageButtonArrowDown,
      ImageButton itemPinMessageButtonArrowUp,
      ConstraintLayout itemPinMessageFolderLayoutExpanded,
      RelativeLayout itemPinMessageFolderLayoutFolded, ImageView itemPinMessageImagePin,
      TextView itemPinMessageTextNoShow, TextView itemPinMessageTextTitle,
      RelativeLayout pinMessageFolderLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.itemPinCountText = itemPinCountText;
    this.itemPinMessageButtonArrowDown = itemPinMessageButtonArrowDown;
    this.itemPinMessageButtonArrowUp = itemPinMessageButtonArrowUp;
    this.itemPinMessageFolderLayoutExpanded = itemPinMessageFolderLayoutExpanded;
    this.itemPinMessageFolderLayoutFolded = itemPinMessageFolderLayoutFolded;
    this.itemPinMessageImagePin = itemPinMessageImagePin;
    this.itemPinMessageTextNoShow = itemPinMessageTextNoShow;
    this.itemPinMessageTextTitle = itemPinMessageTextTitle;
    this.pinMessageFolderLayout = pinMessageFolderLayout;
  }

  public abstract void setViewModel(@Nullable ChatRoomViewModel viewModel);

  @Nullable
  public ChatRoomViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * Uses the default component; with attachToRoot false, the parent only lends layout parameters.
   */
  @NonNull
  public static ItemPinMessageFolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemPinMessageFolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemPinMessageFolderBinding>inflateInternal(inflater, R.layout.item_pin_message_folder, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and no attach, so the caller must add the returned root to a container
   * itself.
   */
  @NonNull
  public static ItemPinMessageFolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemPinMessageFolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemPinMessageFolderBinding>inflateInternal(inflater, R.layout.item_pin_message_folder, null, false, component);
  }

  /**
   * The view must be the root of a tree inflated from item_pin_message_folder.
   */
  public static ItemPinMessageFolderBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemPinMessageFolderBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemPinMessageFolderBinding)bind(component, view, R.layout.item_pin_message_folder);
  }
}
