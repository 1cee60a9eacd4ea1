/*
 * Holds typed references to the item_schedule_gif_content_card layout: a CardView root, a content
 * LinearLayout, a content text, a GIF image and a time text. It has the same child fields as the
 * plain GIF row, plus a public field for the card root. The static inflate and bind factories let
 * ViewDataBinding build the tree and return the concrete subclass, which fills the fields through
 * the protected constructor. The caller then sets a ScheduleBean and a ScheduleViewModel through
 * the abstract setters and reads them back with the getters.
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
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ScheduleBean;
import com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel;

public abstract class ItemScheduleGifContentCardBinding extends ViewDataBinding {
  /**
   * The root of the card layout. Unlike the plain GIF row, it is exposed publicly here.
   */
  @NonNull
  public final CardView scheduleCardView;

  @NonNull
  public final LinearLayout scheduleContentLayout;

  @NonNull
  public final AppCompatTextView scheduleContentTxt;

  @NonNull
  public final AppCompatImageView scheduleGifImg;

  @NonNull
  public final AppCompatTextView scheduleTimeTxt;

  /**
   * Null until the subclass setter runs. The getter returns exactly what was last stored.
   */
  @Bindable
  protected ScheduleBean mScheduleContentData;

  @Bindable
  protected ScheduleViewModel mViewModel;

  /**
   * The root card comes first, followed by the four children, in the same order the subclass reads
   * them from its bindings array.
   */
  protected ItemScheduleGifContentCardBinding(Object _bindingComponent, View _root,
      int _localFieldCount, CardView scheduleCardView, LinearLayout scheduleContentLayout,
      AppCompatTextView scheduleContentTxt, AppCompatImageView scheduleGifImg,
      AppCompatTextView scheduleTimeTxt) {
    super(_bindingComponent, _root, _localFieldCount);
    this.scheduleCardView = scheduleCardView;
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
  public static ItemScheduleGifContentCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies the default DataBindingUtil component and forwards to the four-argument overload.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemScheduleGifContentCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true, the card is added to root immediately. With it false, root only
    // contributes layout parameters.
    return ViewDataBinding.<ItemScheduleGifContentCardBinding>inflateInternal(inflater, R.layout.item_schedule_gif_content_card, root, attachToRoot, component);
  }

  @NonNull
  public static ItemScheduleGifContentCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemScheduleGifContentCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with a null parent and no attachment, so the card has no parent layout parameters.
    return ViewDataBinding.<ItemScheduleGifContentCardBinding>inflateInternal(inflater, R.layout.item_schedule_gif_content_card, null, false, component);
  }

  public static ItemScheduleGifContentCardBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemScheduleGifContentCardBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The view has to come from item_schedule_gif_content_card, because the layout id decides
    // which binding ViewDataBinding returns for the cast.
    return (ItemScheduleGifContentCardBinding)bind(component, view, R.layout.item_schedule_gif_content_card);
  }
}
