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
import com.cymevia.securecomm.db.data.ScheduleItemBean;
import com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel;

/**
 * Holds eight views of item_schedule_card plus two layout variables. The setters are left to the
 * subclass.
 */
public abstract class ItemScheduleCardBinding extends ViewDataBinding {
  /**
   * Every view field is final and set once in the constructor, so the layout must keep an element
   * for each id.
   */
  @NonNull
  public final ImageView imgGroupIcon;

  @NonNull
  public final FrameLayout maskLayout;

  @NonNull
  public final ImageView postCreatorImg;

  @NonNull
  public final CardView scheduleCardView;

  @NonNull
  public final ConstraintLayout scheduleConsLayout;

  @NonNull
  public final RecyclerView scheduleContentView;

  @NonNull
  public final TextView scheduleSenderTxt;

  @NonNull
  public final CardView thumbView;

  /**
   * Bound as scheduleItemData. This is a different type from the ScheduleBean used by the file
   * content item.
   */
  @Bindable
  protected ScheduleItemBean mScheduleItemData;

  @Bindable
  protected ScheduleViewModel mViewModel;

  protected ItemScheduleCardBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView imgGroupIcon, FrameLayout maskLayout, ImageView postCreatorImg,
      CardView scheduleCardView, ConstraintLayout scheduleConsLayout,
      RecyclerView scheduleContentView, TextView scheduleSenderTxt, CardView thumbView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imgGroupIcon = imgGroupIcon;
    this.maskLayout = maskLayout;
    this.postCreatorImg = postCreatorImg;
    this.scheduleCardView = scheduleCardView;
    this.scheduleConsLayout = scheduleConsLayout;
    this.scheduleContentView = scheduleContentView;
    this.scheduleSenderTxt = scheduleSenderTxt;
    this.thumbView = thumbView;
  }

  /**
   * Sets the variable "scheduleItemData" to {@code value}.
   *
   * @param scheduleItemData the <code>scheduleItemData</code> variable's value
   */
  public abstract void setScheduleItemData(@Nullable ScheduleItemBean scheduleItemData);

  /**
   * Gets the value currently assigned to "scheduleItemData".
   *
   * @return Value currently set to the variable "scheduleItemData", or null if that variable
   *         was not declared in the associated layout file.
   */
  @Nullable
  public ScheduleItemBean getScheduleItemData() {
    // Stays null until setScheduleItemData is called, since nothing here assigns it.
    return mScheduleItemData;
  }

  /**
   * Sets the variable "viewModel" to {@code value}.
   *
   * @param viewModel the <code>viewModel</code> variable's value
   */
  public abstract void setViewModel(@Nullable ScheduleViewModel viewModel);

  /**
   * Gets the value currently assigned to "viewModel".
   *
   * @return Value currently set to the variable "viewModel", or null if that variable
   *         was not declared in the associated layout file.
   */
  @Nullable
  public ScheduleViewModel getViewModel() {
    // Stays null until setViewModel is called.
    return mViewModel;
  }

  /**
   * With attachToParent false, parent only supplies layout params for the root, and the inflated
   * root is not added to it.
   */
  @NonNull
  public static ItemScheduleCardBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  /**
   * The deprecated overloads take the component as an Object. The non-deprecated ones pass the
   * default component instead.
   */
  @NonNull
  @Deprecated
  public static ItemScheduleCardBinding inflate(LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent, @Nullable Object component) {
    return ViewDataBinding.<ItemScheduleCardBinding>inflateInternal(inflater, R.layout.item_schedule_card, parent, attachToParent, component);
  }

  /**
   * Inflates with no parent, so the root's layout params are not resolved against a container.
   */
  @NonNull
  public static ItemScheduleCardBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemScheduleCardBinding inflate(LayoutInflater inflater, @Nullable Object component) {
    return ViewDataBinding.<ItemScheduleCardBinding>inflateInternal(inflater, R.layout.item_schedule_card, null, false, component);
  }

  /**
   * The view must be the root of an item_schedule_card layout, because the result is cast to this
   * type.
   */
  @NonNull
  public static ItemScheduleCardBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemScheduleCardBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemScheduleCardBinding)bind(component, view, R.layout.item_schedule_card);
  }
}
