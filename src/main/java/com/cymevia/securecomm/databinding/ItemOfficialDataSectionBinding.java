/*
 * Gives typed access to the two text views of the item_official_data_section layout and a bindable
 * IOfficialRecommendData slot for the section. Static factories either inflate the layout or bind
 * an existing view of it. Overloads without a component fill in DataBindingUtil's default
 * component and pass on to the component overloads. Those hand the layout id to ViewDataBinding,
 * which builds the concrete subclass that assigns the fields and implements setOfficialSection.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.model.data.IOfficialRecommendData;

public abstract class ItemOfficialDataSectionBinding extends ViewDataBinding {
  @NonNull
  public final TextView sectionCountTxt;

  @NonNull
  public final TextView sectionTitleTxt;

  /**
   * Only the subclass's setOfficialSection writes this field, and getOfficialSection returns null
   * before the first set.
   */
  @Bindable
  protected IOfficialRecommendData mOfficialSection;

  /**
   * The count view comes before the title view in this parameter list, so a subclass must pass
   * them in that order.
   */
  protected ItemOfficialDataSectionBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView sectionCountTxt, TextView sectionTitleTxt) {
    super(_bindingComponent, _root, _localFieldCount);
    this.sectionCountTxt = sectionCountTxt;
    this.sectionTitleTxt = sectionTitleTxt;
  }

  public abstract void setOfficialSection(@Nullable IOfficialRecommendData officialSection);

  @Nullable
  public IOfficialRecommendData getOfficialSection() {
    return mOfficialSection;
  }

  @NonNull
  public static ItemOfficialDataSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemOfficialDataSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout id decides which concrete binding ViewDataBinding creates, and the type parameter
    // gives the result this type.
    return ViewDataBinding.<ItemOfficialDataSectionBinding>inflateInternal(inflater, R.layout.item_official_data_section, root, attachToRoot, component);
  }

  @NonNull
  public static ItemOfficialDataSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemOfficialDataSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemOfficialDataSectionBinding>inflateInternal(inflater, R.layout.item_official_data_section, null, false, component);
  }

  /**
   * Meant for a view inflated from item_official_data_section; the result is cast to this type.
   */
  public static ItemOfficialDataSectionBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemOfficialDataSectionBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (ItemOfficialDataSectionBinding)bind(component, view, R.layout.item_official_data_section);
  }
}
