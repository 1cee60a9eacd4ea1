/*
 * Declares the binding for the carded sticker schedule row. It exposes the CardView root, a
 * content layout, a Lottie animation view and a time text as public final fields. It also holds a
 * ScheduleBean and a ScheduleViewModel as bindable variables whose setters a subclass implements.
 * The inflate overloads create views from R.layout.item_schedule_sticker_content_card, and the
 * bind overloads wrap a view already inflated from it. Each overload without a component forwards
 * to its deprecated twin with DataBindingUtil.getDefaultComponent().
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ScheduleBean;
import com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel;

public abstract class ItemScheduleStickerContentCardBinding extends ViewDataBinding {
  /**
   * The root of the layout; the subclass fills it from slot 0 of its bindings array.
   */
  @NonNull
  public final CardView scheduleCardView;

  @NonNull
  public final LinearLayout scheduleContentLayout;

  @NonNull
  public final LottieAnimationView scheduleStickerImg;

  @NonNull
  public final AppCompatTextView scheduleTimeTxt;

  /**
   * Read by getScheduleContentData. Only the subclass setter assigns it, so it is null before that
   * call.
   */
  @Bindable
  protected ScheduleBean mScheduleContentData;

  /**
   * Returned by getViewModel; it is null until setViewModel stores a model.
   */
  @Bindable
  protected ScheduleViewModel mViewModel;

  /**
   * Assigns each view in parameter order. _localFieldCount is passed through so ViewDataBinding
   * knows how many observable fields to track.
   */
  protected ItemScheduleStickerContentCardBinding(Object _bindingComponent, View _root,
      int _localFieldCount, CardView scheduleCardView, LinearLayout scheduleContentLayout,
      LottieAnimationView scheduleStickerImg, AppCompatTextView scheduleTimeTxt) {
    super(_bindingComponent, _root, _localFieldCount);
    this.scheduleCardView = scheduleCardView;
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
  public static ItemScheduleStickerContentCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component; attachToRoot decides whether the new view is added to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemScheduleStickerContentCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the card layout and returns the binding created for it, typed as
    // this class.
    return ViewDataBinding.<ItemScheduleStickerContentCardBinding>inflateInternal(inflater, R.layout.item_schedule_sticker_content_card, root, attachToRoot, component);
  }

  @NonNull
  public static ItemScheduleStickerContentCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attach, using the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemScheduleStickerContentCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // The null parent and false attach leave the returned root unattached; the caller must add it
    // to a view group.
    return ViewDataBinding.<ItemScheduleStickerContentCardBinding>inflateInternal(inflater, R.layout.item_schedule_sticker_content_card, null, false, component);
  }

  public static ItemScheduleStickerContentCardBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemScheduleStickerContentCardBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Looks up or creates the binding for the card layout on view, then casts it to this type.
    return (ItemScheduleStickerContentCardBinding)bind(component, view, R.layout.item_schedule_sticker_content_card);
  }
}
