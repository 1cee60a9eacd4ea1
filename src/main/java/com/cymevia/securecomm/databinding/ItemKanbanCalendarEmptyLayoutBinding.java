/*
 * Holds the root RelativeLayout of the item_kanban_calendar_empty_layout layout together with a
 * bindable BoardCardItem, and offers the static inflate and bind entry points for that layout. The
 * subclass implements setUserProfile, and getUserProfile returns whatever that setter last stored
 * in mUserProfile. All inflate overloads reach ViewDataBinding.inflateInternal, and overloads
 * without a component fill in DataBindingUtil.getDefaultComponent().
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.ui2.model.data.BoardCardItem;

public abstract class ItemKanbanCalendarEmptyLayoutBinding extends ViewDataBinding {
  /**
   * Written only through the subclass setter; it stays null until a profile is set, and
   * getUserProfile passes null through unchanged.
   */
  @Bindable
  protected BoardCardItem mUserProfile;

  @NonNull
  public final RelativeLayout mainFrame;

  /**
   * mainFrame is the only view exposed, and the subclass passes the layout root for it.
   */
  protected ItemKanbanCalendarEmptyLayoutBinding(Object _bindingComponent, View _root,
      int _localFieldCount, RelativeLayout mainFrame) {
    super(_bindingComponent, _root, _localFieldCount);
    this.mainFrame = mainFrame;
  }

  /**
   * Abstract, so the concrete binding decides how storing a profile affects rebinding.
   */
  public abstract void setUserProfile(@Nullable BoardCardItem UserProfile);

  @Nullable
  public BoardCardItem getUserProfile() {
    return mUserProfile;
  }

  @NonNull
  public static ItemKanbanCalendarEmptyLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemKanbanCalendarEmptyLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToRoot false returns a detached root that has no layout params from
    // a container.
    return ViewDataBinding.<ItemKanbanCalendarEmptyLayoutBinding>inflateInternal(inflater, com.cymevia.securecomm.R.layout.item_kanban_calendar_empty_layout, null, false, component);
  }

  @NonNull
  public static ItemKanbanCalendarEmptyLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemKanbanCalendarEmptyLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With a non-null root and attachToRoot true the inflated view is added to root; the binding
    // is returned either way.
    return ViewDataBinding.<ItemKanbanCalendarEmptyLayoutBinding>inflateInternal(inflater, com.cymevia.securecomm.R.layout.item_kanban_calendar_empty_layout, root, attachToRoot, component);
  }

  public static ItemKanbanCalendarEmptyLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemKanbanCalendarEmptyLayoutBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast assumes the library maps this layout id to this class or a subclass.
    return (ItemKanbanCalendarEmptyLayoutBinding)bind(component, view, com.cymevia.securecomm.R.layout.item_kanban_calendar_empty_layout);
  }
}
