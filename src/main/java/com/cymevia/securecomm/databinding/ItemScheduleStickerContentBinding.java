/*
 * Declares the binding for the sticker schedule row. It exposes three child views as public final
 * fields and two bindable variables, a ScheduleBean and a ScheduleViewModel, whose setters a
 * subclass must supply. The static inflate overloads build the view tree from
 * R.layout.item_schedule_sticker_content, and the bind overloads attach to a view already inflated
 * from that layout. The overloads without a component argument forward to the deprecated ones,
 * passing DataBindingUtil.getDefaultComponent(), so there is one path per operation.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ScheduleBean;
import com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel;

public abstract class ItemScheduleStickerContentBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout scheduleContentLayout;

  @NonNull
  public final LottieAnimationView scheduleStickerImg;

  @NonNull
  public final AppCompatTextView scheduleTimeTxt;

  /**
   * Read by getScheduleContentData and written by the subclass setter; it stays null until that
   * setter is called.
   */
  @Bindable
  protected ScheduleBean mScheduleContentData;

  /**
   * Read by getViewModel; like the data field, it is null until setViewModel runs.
   */
  @Bindable
  protected ScheduleViewModel mViewModel;

  /**
   * Stores the views in the order given. _localFieldCount tells ViewDataBinding how many
   * observable fields to track.
   */
  protected ItemScheduleStickerContentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LinearLayout scheduleContentLayout,
      LottieAnimationView scheduleStickerImg, AppCompatTextView scheduleTimeTxt) {
    super(_bindingComponent, _root, _localFieldCount);
    this.scheduleContentLayout = scheduleContentLayout;
    this.scheduleStickerImg = scheduleStickerImg;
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
  public static ItemScheduleStickerContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies the default component so callers need not pass one. With attachToRoot true, the
    // inflated view is added to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemScheduleStickerContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout id selects which binding inflateInternal creates; the result comes back already
    // typed as this class.
    return ViewDataBinding.<ItemScheduleStickerContentBinding>inflateInternal(inflater, R.layout.item_schedule_sticker_content, root, attachToRoot, component);
  }

  @NonNull
  public static ItemScheduleStickerContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemScheduleStickerContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and attachToRoot false, so the caller must add the returned root view
    // to a parent itself.
    return ViewDataBinding.<ItemScheduleStickerContentBinding>inflateInternal(inflater, R.layout.item_schedule_sticker_content, null, false, component);
  }

  public static ItemScheduleStickerContentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemScheduleStickerContentBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The layout id tells ViewDataBinding.bind which binding to build for view. The cast narrows
    // the result to this type.
    return (ItemScheduleStickerContentBinding)bind(component, view, R.layout.item_schedule_sticker_content);
  }
}
