/*
 * Connects the video summary row layout to Java code. Each static entry point ends in
 * R.layout.item_summary_video_content. Each yields a concrete subclass that holds four ID'd views:
 * a play icon, a time label, a content image and the content layout. It also holds the summary
 * data and the view model as bindable variables. Inflating creates a new tree, while bind wraps
 * one already built. Either way, the caller then sets the two variables through the abstract
 * setters.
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
import com.cymevia.securecomm.db.data.SummaryBean;
import com.cymevia.securecomm.ui2.viewmodel.SummaryViewModel;

public abstract class ItemSummaryVideoContentBinding extends ViewDataBinding {
  /**
   * The view fields are assigned once in the constructor and never reassigned.
   */
  @NonNull
  public final ImageView scheduleVideoPlay;

  @NonNull
  public final TextView summaryTimeTxt;

  @NonNull
  public final ImageView summaryVideoContent;

  @NonNull
  public final LinearLayout summaryVideoContentLayout;

  /**
   * Reads back through getSummaryContentData. It is null until a value is set or after null is
   * passed.
   */
  @Bindable
  protected SummaryBean mSummaryContentData;

  @Bindable
  protected SummaryViewModel mViewModel;

  /**
   * The subclass passes the views in this parameter order, so changing the order here means
   * changing its casts too.
   */
  protected ItemSummaryVideoContentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView scheduleVideoPlay, TextView summaryTimeTxt,
      ImageView summaryVideoContent, LinearLayout summaryVideoContentLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.scheduleVideoPlay = scheduleVideoPlay;
    this.summaryTimeTxt = summaryTimeTxt;
    this.summaryVideoContent = summaryVideoContent;
    this.summaryVideoContentLayout = summaryVideoContentLayout;
  }

  /**
   * The subclass supplies the storage, and any change notification is left to it.
   */
  public abstract void setSummaryContentData(@Nullable SummaryBean summaryContentData);

  @Nullable
  public SummaryBean getSummaryContentData() {
    return mSummaryContentData;
  }

  public abstract void setViewModel(@Nullable SummaryViewModel viewModel);

  @Nullable
  public SummaryViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ItemSummaryVideoContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies DataBindingUtil's default component so callers need not pass one.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemSummaryVideoContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the new tree is added to root. Either way the returned binding wraps
    // the inflated layout root.
    return ViewDataBinding.<ItemSummaryVideoContentBinding>inflateInternal(inflater, R.layout.item_summary_video_content, root, attachToRoot, component);
  }

  @NonNull
  public static ItemSummaryVideoContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemSummaryVideoContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and no attaching, so the caller must add the returned root view to a container
    // itself.
    return ViewDataBinding.<ItemSummaryVideoContentBinding>inflateInternal(inflater, R.layout.item_summary_video_content, null, false, component);
  }

  public static ItemSummaryVideoContentBinding bind(@NonNull View view) {
    // Wraps an existing view using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemSummaryVideoContentBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Cast is needed because the base bind returns the general ViewDataBinding type.
    return (ItemSummaryVideoContentBinding)bind(component, view, R.layout.item_summary_video_content);
  }
}
