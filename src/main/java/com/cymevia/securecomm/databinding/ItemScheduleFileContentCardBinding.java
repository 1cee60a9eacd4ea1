/*
 * Holds typed references to the views of the item_schedule_file_content_card layout: a CardView
 * root, a content LinearLayout, a file icon, name and size texts, and a time text. The static
 * inflate and bind methods pass the layout id to ViewDataBinding, which builds the view tree and
 * returns a concrete subclass. That subclass fills the final view fields through the protected
 * constructor and implements the two abstract setters. The caller then attaches a ScheduleBean and
 * a ScheduleViewModel, and the getters read them back.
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
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ScheduleBean;
import com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel;

public abstract class ItemScheduleFileContentCardBinding extends ViewDataBinding {
  @NonNull
  public final CardView scheduleCardView;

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
   * Written only by the subclass setter, so getScheduleContentData returns null until a bean has
   * been set.
   */
  @Bindable
  protected ScheduleBean mScheduleContentData;

  @Bindable
  protected ScheduleViewModel mViewModel;

  /**
   * Each view argument is stored as-is into its final field, so these references stay fixed for
   * the life of the binding.
   */
  protected ItemScheduleFileContentCardBinding(Object _bindingComponent, View _root,
      int _localFieldCount, CardView scheduleCardView, LinearLayout scheduleContentLayout,
      ImageView scheduleFileImg, TextView scheduleFileNameTxt, TextView scheduleFileSizeTxt,
      AppCompatTextView scheduleTimeTxt) {
    super(_bindingComponent, _root, _localFieldCount);
    this.scheduleCardView = scheduleCardView;
    this.scheduleContentLayout = scheduleContentLayout;
    this.scheduleFileImg = scheduleFileImg;
    this.scheduleFileNameTxt = scheduleFileNameTxt;
    this.scheduleFileSizeTxt = scheduleFileSizeTxt;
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
  public static ItemScheduleFileContentCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component registered with DataBindingUtil, so the caller does not need to
    // pass one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemScheduleFileContentCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true, the inflated card is added to root. With it false, a non-null root
    // only supplies layout parameters, which suits list rows.
    return ViewDataBinding.<ItemScheduleFileContentCardBinding>inflateInternal(inflater, R.layout.item_schedule_file_content_card, root, attachToRoot, component);
  }

  @NonNull
  public static ItemScheduleFileContentCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemScheduleFileContentCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attachment, so the card gets no parent layout parameters.
    return ViewDataBinding.<ItemScheduleFileContentCardBinding>inflateInternal(inflater, R.layout.item_schedule_file_content_card, null, false, component);
  }

  public static ItemScheduleFileContentCardBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemScheduleFileContentCardBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast assumes the view was inflated from item_schedule_file_content_card, since
    // ViewDataBinding chooses the binding class from that layout id.
    return (ItemScheduleFileContentCardBinding)bind(component, view, R.layout.item_schedule_file_content_card);
  }
}
