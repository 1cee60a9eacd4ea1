package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ScheduleBean;
import com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel;

/**
 * Holds five views of item_schedule_file_content plus two layout variables. The setters are left
 * to the subclass.
 */
public abstract class ItemScheduleFileContentBinding extends ViewDataBinding {
  /**
   * Every view field is final and set once in the constructor, so the layout must keep an element
   * for each id.
   */
  @NonNull
  public final LinearLayout scheduleContentLayout;

  @NonNull
  public final ImageView scheduleFileImg;

  @NonNull
  public final TextView scheduleFileNameTxt;

  @NonNull
  public final TextView scheduleFileSizeTxt;

  @NonNull
  public final AppCompatTextView scheduleTimeTxt;

  /**
   * Bound as scheduleContentData, with the type ScheduleBean rather than the ScheduleItemBean used
   * by the card.
   */
  @Bindable
  protected ScheduleBean mScheduleContentData;

  @Bindable
  protected ScheduleViewModel mViewModel;

  protected ItemScheduleFileContentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LinearLayout scheduleContentLayout, ImageView scheduleFileImg,
      TextView scheduleFileNameTxt, TextView scheduleFileSizeTxt,
      AppCompatTextView scheduleTimeTxt) {
    super(_bindingComponent, _root, _localFieldCount);
    this.scheduleContentLayout = scheduleContentLayout;
    this.scheduleFileImg = scheduleFileImg;
    this.scheduleFileNameTxt = scheduleFileNameTxt;
    this.scheduleFileSizeTxt = scheduleFileSizeTxt;
    this.scheduleTimeTxt = scheduleTimeTxt;
  }

  /**
   * Sets the variable "scheduleContentData" to {@code value}.
   *
   * @param scheduleContentData the <code>scheduleContentData</code> variable's value
   */
  public abstract void setScheduleContentData(@Nullable ScheduleBean scheduleContentData);

  /**
   * Gets the value currently assigned to "scheduleContentData".
   *
   * @return Value currently set to the variable "scheduleContentData", or null if that variable
   *         was not declared in the associated layout file.
   */
  @Nullable
  public ScheduleBean getScheduleContentData() {
    // Stays null until setScheduleContentData is called, since nothing here assigns it.
    return mScheduleContentData;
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
  public static ItemScheduleFileContentBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  /**
   * The deprecated overloads take the component as an Object. The non-deprecated ones pass the
   * default component instead.
   */
  @NonNull
  @Deprecated
  public static ItemScheduleFileContentBinding inflate(LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    return ViewDataBinding.<ItemScheduleFileContentBinding>inflateInternal(inflater, R.layout.item_schedule_file_content, parent, attachToParent, component);
  }

  /**
   * Inflates with no parent, so the root's layout params are not resolved against a container.
   */
  @NonNull
  public static ItemScheduleFileContentBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemScheduleFileContentBinding inflate(LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemScheduleFileContentBinding>inflateInternal(inflater, R.layout.item_schedule_file_content, null, false, component);
  }

  /**
   * The view must be the root of an item_schedule_file_content layout, because the result is cast
   * to this type.
   */
  @NonNull
  public static ItemScheduleFileContentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemScheduleFileContentBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemScheduleFileContentBinding)bind(component, view, R.layout.item_schedule_file_content);
  }
}
