/*
 * Declares the typed view holder for the item_board_card_calendar_section layout: a single
 * TextView plus a BoardCardItem variable named userProfile. The static inflate and bind overloads
 * resolve through ViewDataBinding with R.layout.item_board_card_calendar_section and return a
 * subclass instance, such as ItemBoardCardCalendarSectionBindingImpl, which sets titleSection
 * through the protected constructor.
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
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;

public abstract class ItemBoardCardCalendarSectionBinding extends ViewDataBinding {
  /**
   * Filled from the view with id title_section, slot 1 in the implementation's bindings array.
   */
  @NonNull
  public final TextView titleSection;

  /**
   * Null until the subclass's setUserProfile stores a value.
   */
  @Bindable
  protected BoardCardItem mUserProfile;

  /**
   * _localFieldCount is the number of observable fields the base class tracks; the implementation
   * passes 0.
   */
  protected ItemBoardCardCalendarSectionBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView titleSection) {
    super(_bindingComponent, _root, _localFieldCount);
    this.titleSection = titleSection;
  }

  public abstract void setUserProfile(@Nullable BoardCardItem userProfile);

  @Nullable
  public BoardCardItem getUserProfile() {
    return mUserProfile;
  }

  /**
   * Inflates with the default DataBindingComponent, which is null when none has been set.
   */
  @NonNull
  public static ItemBoardCardCalendarSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemBoardCardCalendarSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemBoardCardCalendarSectionBinding>inflateInternal(inflater, R.layout.item_board_card_calendar_section, root, attachToRoot, component);
  }

  @NonNull
  public static ItemBoardCardCalendarSectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Passes a null root and attachToRoot false, so the root's layout_ attributes are not resolved
   * against a parent.
   */
  @Deprecated
  @NonNull
  public static ItemBoardCardCalendarSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemBoardCardCalendarSectionBinding>inflateInternal(inflater, R.layout.item_board_card_calendar_section, null, false, component);
  }

  /**
   * The view must be the root of an inflated item_board_card_calendar_section layout.
   */
  public static ItemBoardCardCalendarSectionBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemBoardCardCalendarSectionBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (ItemBoardCardCalendarSectionBinding)bind(component, view, R.layout.item_board_card_calendar_section);
  }
}
