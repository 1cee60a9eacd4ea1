/*
 * Holds typed references to the item_schedule_gif_content layout: a content LinearLayout, a
 * content text, a GIF image view and a time text. The static inflate and bind factories resolve
 * the layout through ViewDataBinding, which returns the concrete subclass. That subclass fills
 * these final fields and implements the setters for the ScheduleBean and ScheduleViewModel, and
 * the getters read back whatever was last set. No public field refers to the root view.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ScheduleBean;
import com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel;

public abstract class ItemScheduleGifContentBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout scheduleContentLayout;

  @NonNull
  public final AppCompatTextView scheduleContentTxt;

  @NonNull
  public final AppCompatImageView scheduleGifImg;

  @NonNull
  public final AppCompatTextView scheduleTimeTxt;

  /**
   * Stays null until the subclass setter stores a bean. A row should check for null before reading
   * it.
   */
  @Bindable
  protected ScheduleBean mScheduleContentData;

  @Bindable
  protected ScheduleViewModel mViewModel;

  /**
   * Only the four child views arrive here. The root is handled by the subclass.
   */
  protected ItemScheduleGifContentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LinearLayout scheduleContentLayout,
      AppCompatTextView scheduleContentTxt, AppCompatImageView scheduleGifImg,
      AppCompatTextView scheduleTimeTxt) {
    super(_bindingComponent, _root, _localFieldCount);
    this.scheduleContentLayout = scheduleContentLayout;
    this.scheduleContentTxt = scheduleContentTxt;
    this.scheduleGifImg = scheduleGifImg;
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
  public static ItemScheduleGifContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default DataBindingUtil component, so it behaves like the four-argument
    // overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemScheduleGifContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false, root only supplies layout parameters and the caller adds the
    // returned root view itself.
    return ViewDataBinding.<ItemScheduleGifContentBinding>inflateInternal(inflater, R.layout.item_schedule_gif_content, root, attachToRoot, component);
  }

  @NonNull
  public static ItemScheduleGifContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemScheduleGifContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent, so the root gets no layout parameters from any container.
    return ViewDataBinding.<ItemScheduleGifContentBinding>inflateInternal(inflater, R.layout.item_schedule_gif_content, null, false, component);
  }

  public static ItemScheduleGifContentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemScheduleGifContentBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Expects a view inflated from item_schedule_gif_content. A view from another layout makes the
    // cast or lookup fail.
    return (ItemScheduleGifContentBinding)bind(component, view, R.layout.item_schedule_gif_content);
  }
}
