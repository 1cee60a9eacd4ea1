/*
 * Declares the binding for the video schedule row. It exposes a content layout, a time text and
 * three ImageViews as public final fields. It also holds a ScheduleBean and a ScheduleViewModel as
 * bindable variables whose setters a subclass must implement. The inflate overloads create views
 * from R.layout.item_schedule_video_content, and the bind overloads wrap a view already inflated
 * from it. Each overload without a component forwards to its deprecated counterpart with
 * DataBindingUtil.getDefaultComponent().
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

public abstract class ItemScheduleVideoContentBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout scheduleContentLayout;

  @NonNull
  public final TextView scheduleTimeTxt;

  /**
   * The three ImageViews are told apart only by field name; the subclass must pass them in the
   * constructor's order to land in the right fields.
   */
  @NonNull
  public final ImageView scheduleVideoContent;

  @NonNull
  public final ImageView scheduleVideoLost;

  @NonNull
  public final ImageView scheduleVideoPlay;

  /**
   * Read by getScheduleContentData; it stays null until the subclass setter assigns it.
   */
  @Bindable
  protected ScheduleBean mScheduleContentData;

  /**
   * Returned by getViewModel; it is null before setViewModel runs.
   */
  @Bindable
  protected ScheduleViewModel mViewModel;

  /**
   * Assigns the views in parameter order, which follows field names, and passes _localFieldCount
   * through to ViewDataBinding.
   */
  protected ItemScheduleVideoContentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LinearLayout scheduleContentLayout, TextView scheduleTimeTxt,
      ImageView scheduleVideoContent, ImageView scheduleVideoLost, ImageView scheduleVideoPlay) {
    super(_bindingComponent, _root, _localFieldCount);
    this.scheduleContentLayout = scheduleContentLayout;
    this.scheduleTimeTxt = scheduleTimeTxt;
    this.scheduleVideoContent = scheduleVideoContent;
    this.scheduleVideoLost = scheduleVideoLost;
    this.scheduleVideoPlay = scheduleVideoPlay;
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
  public static ItemScheduleVideoContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Fills in the default component; attachToRoot controls whether the new view is added to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemScheduleVideoContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the video layout and returns its binding typed as this class.
    return ViewDataBinding.<ItemScheduleVideoContentBinding>inflateInternal(inflater, R.layout.item_schedule_video_content, root, attachToRoot, component);
  }

  @NonNull
  public static ItemScheduleVideoContentBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attach, using the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemScheduleVideoContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // The null parent and false attach leave the returned root unattached, so the caller adds it
    // to a parent.
    return ViewDataBinding.<ItemScheduleVideoContentBinding>inflateInternal(inflater, R.layout.item_schedule_video_content, null, false, component);
  }

  public static ItemScheduleVideoContentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemScheduleVideoContentBinding bind(@NonNull View view, @Nullable Object component) {
    // ViewDataBinding.bind uses the layout id to create or find the binding for view, and the cast
    // narrows it to this type.
    return (ItemScheduleVideoContentBinding)bind(component, view, R.layout.item_schedule_video_content);
  }
}
