/*
 * Gives typed access to the item_summary_image_content layout: an ImageView, a LinearLayout and a
 * time TextView, plus nullable SummaryBean and SummaryViewModel variables. An instance comes from
 * one of four inflate overloads or from one of two bind overloads. The overloads without a
 * component argument fill in DataBindingUtil's default component and delegate to the deprecated
 * forms. Those call ViewDataBinding with R.layout.item_summary_image_content. The subclass
 * implements the setters, and the getters read the protected fields they write.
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

public abstract class ItemSummaryImageContentBinding extends ViewDataBinding {
  @NonNull
  public final ImageView summaryImageContent;

  @NonNull
  public final LinearLayout summaryImageContentLayout;

  @NonNull
  public final TextView summaryTimeTxt;

  @Bindable
  protected SummaryBean mSummaryContentData;

  @Bindable
  protected SummaryViewModel mViewModel;

  /**
   * Stores the three views in the order the subclass passes them, after ViewDataBinding has taken
   * the component, root and local field count.
   */
  protected ItemSummaryImageContentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView summaryImageContent, LinearLayout summaryImageContentLayout,
      TextView summaryTimeTxt) {
    super(_bindingComponent, _root, _localFieldCount);
    this.summaryImageContent = summaryImageContent;
    this.summaryImageContentLayout = summaryImageContentLayout;
    this.summaryTimeTxt = summaryTimeTxt;
  }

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
  public static ItemSummaryImageContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies the default component so non-deprecated callers reach the four-argument form.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemSummaryImageContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // If attachToRoot is true, the inflated view is added to root; if false, root is used only for
    // layout params.
    return ViewDataBinding.<ItemSummaryImageContentBinding>inflateInternal(inflater, R.layout.item_summary_image_content, root, attachToRoot, component);
  }

  @NonNull
  public static ItemSummaryImageContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemSummaryImageContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attaching, so the caller places the returned view.
    return ViewDataBinding.<ItemSummaryImageContentBinding>inflateInternal(inflater, R.layout.item_summary_image_content, null, false, component);
  }

  @NonNull
  public static ItemSummaryImageContentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemSummaryImageContentBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes the view came from item_summary_image_content, the id passed to
    // ViewDataBinding.bind.
    return (ItemSummaryImageContentBinding)bind(component, view, R.layout.item_summary_image_content);
  }
}
