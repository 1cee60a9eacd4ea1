/*
 * Holds typed references to the item_schedule_image_content layout: a content LinearLayout, two
 * ImageViews named scheduleImageContent and scheduleImageLost, and a time TextView. The static
 * inflate and bind factories pass the layout id to ViewDataBinding, which builds the views and
 * returns the concrete subclass that fills these final fields. That subclass also implements the
 * setters for the ScheduleBean and ScheduleViewModel, which the getters read back. No public field
 * refers to the root view.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ScheduleBean;
import com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel;

public abstract class ItemScheduleImageContentBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout scheduleContentLayout;

  @NonNull
  public final ImageView scheduleImageContent;

  @NonNull
  public final ImageView scheduleImageLost;

  @NonNull
  public final TextView scheduleTimeTxt;

  /**
   * Stays null until a subclass setter stores a bean, and the getter returns it unchanged.
   */
  @Bindable
  protected ScheduleBean mScheduleContentData;

  @Bindable
  protected ScheduleViewModel mViewModel;

  /**
   * The four child views are stored as-is into final fields, so they cannot be replaced after
   * construction.
   */
  protected ItemScheduleImageContentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LinearLayout scheduleContentLayout, ImageView scheduleImageContent,
      ImageView scheduleImageLost, TextView scheduleTimeTxt) {
    super(_bindingComponent, _root, _localFieldCount);
    this.scheduleContentLayout = scheduleContentLayout;
    this.scheduleImageContent = scheduleImageContent;
    this.scheduleImageLost = scheduleImageLost;
    this.scheduleTimeTxt = scheduleTimeTxt;
  }

  public abstract void setScheduleContentData(@Nullable ScheduleBean scheduleContentData);

  @Nullable
  public ScheduleBean getScheduleContentData() {
    return mScheduleContentData;
  }

  public abstract void setViewModel(@Nullable ScheduleViewModel viewModel);

  @Nullable
  public ScheduleViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ItemScheduleImageContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default DataBindingUtil component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemScheduleImageContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, a non-null root only provides layout parameters and the caller adds
    // the view itself.
    return ViewDataBinding.<ItemScheduleImageContentBinding>inflateInternal(inflater, R.layout.item_schedule_image_content, root, attachToRoot, component);
  }

  @NonNull
  public static ItemScheduleImageContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemScheduleImageContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Uses no parent, so the root view gets no container layout parameters.
    return ViewDataBinding.<ItemScheduleImageContentBinding>inflateInternal(inflater, R.layout.item_schedule_image_content, null, false, component);
  }

  public static ItemScheduleImageContentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemScheduleImageContentBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The view must come from item_schedule_image_content, because that layout id decides the
    // binding returned for the cast.
    return (ItemScheduleImageContentBinding)bind(component, view, R.layout.item_schedule_image_content);
  }
}
