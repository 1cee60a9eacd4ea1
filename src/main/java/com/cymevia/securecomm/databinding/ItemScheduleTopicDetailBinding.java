/*
 * Declares the binding for a topic detail schedule row. It exposes five views as public final
 * fields: a CardView root, a content layout, content text, an image and time text. It also holds a
 * ScheduleBean and a ScheduleTopicDetailViewModel as bindable variables whose setters a subclass
 * supplies. The inflate overloads build views from R.layout.item_schedule_topic_detail, and the
 * bind overloads attach to a view already inflated from it. Each overload without a component
 * forwards to a deprecated overload with DataBindingUtil.getDefaultComponent().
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
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ScheduleBean;
import com.cymevia.securecomm.ui2.viewmodel.ScheduleTopicDetailViewModel;

public abstract class ItemScheduleTopicDetailBinding extends ViewDataBinding {
  /**
   * The root of the layout; the subclass passes slot 0 of its bindings array here.
   */
  @NonNull
  public final CardView scheduleCardView;

  @NonNull
  public final LinearLayout scheduleContentLayout;

  @NonNull
  public final TextView scheduleContentTxt;

  @NonNull
  public final ImageView scheduleImageContent;

  @NonNull
  public final TextView scheduleTimeTxt;

  /**
   * Read by getScheduleTopicData; assigned only by the subclass setter, so it is null until that
   * call.
   */
  @Bindable
  protected ScheduleBean mScheduleTopicData;

  /**
   * Returned by getViewModel; it is null until setViewModel stores a model.
   */
  @Bindable
  protected ScheduleTopicDetailViewModel mViewModel;

  /**
   * Parameters follow field name order, not the order of views in the layout. The subclass
   * reorders its slots to match, for example passing content text before the image.
   */
  protected ItemScheduleTopicDetailBinding(Object _bindingComponent, View _root,
      int _localFieldCount, CardView scheduleCardView, LinearLayout scheduleContentLayout,
      TextView scheduleContentTxt, ImageView scheduleImageContent, TextView scheduleTimeTxt) {
    super(_bindingComponent, _root, _localFieldCount);
    this.scheduleCardView = scheduleCardView;
    this.scheduleContentLayout = scheduleContentLayout;
    this.scheduleContentTxt = scheduleContentTxt;
    this.scheduleImageContent = scheduleImageContent;
    this.scheduleTimeTxt = scheduleTimeTxt;
  }

  public abstract void setScheduleTopicData(@Nullable ScheduleBean scheduleTopicData);

  @Nullable
  public ScheduleBean getScheduleTopicData() {
    return mScheduleTopicData;
  }

  public abstract void setViewModel(@Nullable ScheduleTopicDetailViewModel viewModel);

  @Nullable
  public ScheduleTopicDetailViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ItemScheduleTopicDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Adds the default component; with attachToRoot true the inflated view joins root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemScheduleTopicDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the topic detail layout and returns its binding typed as this
    // class.
    return ViewDataBinding.<ItemScheduleTopicDetailBinding>inflateInternal(inflater, R.layout.item_schedule_topic_detail, root, attachToRoot, component);
  }

  @NonNull
  public static ItemScheduleTopicDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflating with no parent and no attach, using the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemScheduleTopicDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null parent and false attach, the caller must place the returned root view itself.
    return ViewDataBinding.<ItemScheduleTopicDetailBinding>inflateInternal(inflater, R.layout.item_schedule_topic_detail, null, false, component);
  }

  public static ItemScheduleTopicDetailBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemScheduleTopicDetailBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id selects the binding that ViewDataBinding.bind creates or finds for view; the
    // cast narrows it to this type.
    return (ItemScheduleTopicDetailBinding)bind(component, view, R.layout.item_schedule_topic_detail);
  }
}
