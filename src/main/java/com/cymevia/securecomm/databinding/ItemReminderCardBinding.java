/*
 * Gives typed access to the eight views of the item_reminder_card layout and holds two variables
 * for it: a ReminderItemBean with the item's data and a ReminderViewModel. The static inflate
 * methods build the tree from the layout resource, and the bind methods wrap a tree that already
 * exists. Each returns an instance whose view fields point into that tree. Both variables are
 * written through abstract setters, so the subclass decides what setting them triggers, and both
 * getters return the stored reference.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ReminderItemBean;
import com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel;

public abstract class ItemReminderCardBinding extends ViewDataBinding {
  @NonNull
  public final ImageView imgGroupIcon;

  @NonNull
  public final FrameLayout maskLayout;

  @NonNull
  public final ImageView postCreatorImg;

  /**
   * reminderCardView and thumbView are both CardViews, so their constructor arguments must not be
   * swapped.
   */
  @NonNull
  public final CardView reminderCardView;

  @NonNull
  public final ConstraintLayout reminderConsLayout;

  /**
   * This RecyclerView gets no adapter here; the caller must attach one for content to show.
   */
  @NonNull
  public final RecyclerView reminderContentView;

  @NonNull
  public final TextView reminderSenderTxt;

  @NonNull
  public final CardView thumbView;

  /**
   * Null until setReminderItemData stores a value; getReminderItemData returns it unchanged.
   */
  @Bindable
  protected ReminderItemBean mReminderItemData;

  /**
   * Kept apart from the item data, so each can be set or replaced on its own.
   */
  @Bindable
  protected ReminderViewModel mViewModel;

  /**
   * Arguments are assigned one to one. The two ImageViews and the two CardViews must arrive in
   * this declared order, or the fields point at the wrong views.
   */
  protected ItemReminderCardBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView imgGroupIcon, FrameLayout maskLayout, ImageView postCreatorImg,
      CardView reminderCardView, ConstraintLayout reminderConsLayout,
      RecyclerView reminderContentView, TextView reminderSenderTxt, CardView thumbView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imgGroupIcon = imgGroupIcon;
    this.maskLayout = maskLayout;
    this.postCreatorImg = postCreatorImg;
    this.reminderCardView = reminderCardView;
    this.reminderConsLayout = reminderConsLayout;
    this.reminderContentView = reminderContentView;
    this.reminderSenderTxt = reminderSenderTxt;
    this.thumbView = thumbView;
  }

  public abstract void setReminderItemData(@Nullable ReminderItemBean reminderItemData);

  @Nullable
  public ReminderItemBean getReminderItemData() {
    return mReminderItemData;
  }

  public abstract void setViewModel(@Nullable ReminderViewModel viewModel);

  @Nullable
  public ReminderViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * Uses the default component; with attachToRoot false, root only supplies layout parameters.
   */
  @NonNull
  public static ItemReminderCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemReminderCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemReminderCardBinding>inflateInternal(inflater, R.layout.item_reminder_card, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent, so the caller must add the returned root to a container.
   */
  @NonNull
  public static ItemReminderCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemReminderCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemReminderCardBinding>inflateInternal(inflater, R.layout.item_reminder_card, null, false, component);
  }

  /**
   * The view must be the root of a tree inflated from item_reminder_card.
   */
  public static ItemReminderCardBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemReminderCardBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemReminderCardBinding)bind(component, view, R.layout.item_reminder_card);
  }
}
