/*
 * Exposes the five views of the item_official_data layout as final fields, together with a
 * bindable IOfficialRecommendData slot. Static factories either inflate that layout or bind an
 * existing view of it. The plain inflate and bind overloads pass DataBindingUtil's default
 * component to their component overloads, which give the layout id to ViewDataBinding. The
 * concrete subclass it creates fills the fields and implements setOfficialData, which drives the
 * member count text.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.model.data.IOfficialRecommendData;

public abstract class ItemOfficialDataBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatTextView memberCountTxt;

  @NonNull
  public final RelativeLayout officialItemLayout;

  @NonNull
  public final AppCompatTextView officialNameTxt;

  @NonNull
  public final ImageView officialThumbImg;

  @NonNull
  public final CardView thumbFrame;

  /**
   * Stays null until setOfficialData runs, and the subclass then treats the row as a non-group
   * item with zero members.
   */
  @Bindable
  protected IOfficialRecommendData mOfficialData;

  /**
   * The views arrive already resolved from the inflated hierarchy, and assigning them here is the
   * only write to these final fields.
   */
  protected ItemOfficialDataBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatTextView memberCountTxt, RelativeLayout officialItemLayout,
      AppCompatTextView officialNameTxt, ImageView officialThumbImg, CardView thumbFrame) {
    super(_bindingComponent, _root, _localFieldCount);
    this.memberCountTxt = memberCountTxt;
    this.officialItemLayout = officialItemLayout;
    this.officialNameTxt = officialNameTxt;
    this.officialThumbImg = officialThumbImg;
    this.thumbFrame = thumbFrame;
  }

  public abstract void setOfficialData(@Nullable IOfficialRecommendData officialData);

  @Nullable
  public IOfficialRecommendData getOfficialData() {
    return mOfficialData;
  }

  @NonNull
  public static ItemOfficialDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // A non-null root supplies the layout parameters, and attachToRoot true also adds the inflated
    // view to it.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemOfficialDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemOfficialDataBinding>inflateInternal(inflater, R.layout.item_official_data, root, attachToRoot, component);
  }

  @NonNull
  public static ItemOfficialDataBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemOfficialDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates without a parent, so no container layout parameters are applied to the returned
    // root.
    return ViewDataBinding.<ItemOfficialDataBinding>inflateInternal(inflater, R.layout.item_official_data, null, false, component);
  }

  /**
   * Expects a view inflated from item_official_data; the result is cast to this type.
   */
  public static ItemOfficialDataBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemOfficialDataBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemOfficialDataBinding)bind(component, view, R.layout.item_official_data);
  }
}
