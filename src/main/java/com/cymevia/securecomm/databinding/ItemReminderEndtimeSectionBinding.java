/*
 * Declares the binding for the end-time section layout: a single TextView handle and one bindable
 * reminder item. An instance is built by inflating item_reminder_endtime_section or by attaching
 * to an existing view. Each short overload supplies DataBindingUtil's default component and
 * forwards to the deprecated overload that takes it explicitly.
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
import com.cymevia.securecomm.db.data.ReminderItemBean;

public abstract class ItemReminderEndtimeSectionBinding extends ViewDataBinding {
  @NonNull
  public final TextView endTimeTxt;

  /**
   * Written only by a subclass's setReminderItemBean and read back by the getter.
   */
  @Bindable
  protected ReminderItemBean mReminderItemBean;

  protected ItemReminderEndtimeSectionBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView endTimeTxt) {
    // The parent takes the component, the root and the number of observed fields before the text
    // view is stored.
    super(_bindingComponent, _root, _localFieldCount);
    this.endTimeTxt = endTimeTxt;
  }

  public abstract void setReminderItemBean(@Nullable ReminderItemBean reminderItemBean);

  @Nullable
  public ReminderItemBean getReminderItemBean() {
    return mReminderItemBean;
  }

  public static ItemReminderEndtimeSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToViewRoot) {
    // Adds the default component and forwards to the four-argument overload.
    return inflate(inflater, root, attachToViewRoot, DataBindingUtil.getDefaultComponent());
  }

  public static ItemReminderEndtimeSectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Goes through the overload that inflates with no parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  public static ItemReminderEndtimeSectionBinding bind(@NonNull View view) {
    // Wraps a view that is already inflated instead of creating a new one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemReminderEndtimeSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToViewRoot, @Nullable Object component) {
    // When attachToViewRoot is true, the inflated root is added to root, as with
    // LayoutInflater.inflate.
    return ViewDataBinding.inflateInternal(inflater, R.layout.item_reminder_endtime_section, root, attachToViewRoot, component);
  }

  @Deprecated
  public static ItemReminderEndtimeSectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent and false give a detached root with no layout params from a parent.
    return ViewDataBinding.inflateInternal(inflater, R.layout.item_reminder_endtime_section, null, false, component);
  }

  @Deprecated
  public static ItemReminderEndtimeSectionBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The layout id tells the lookup which binding class to build, and the result is narrowed to
    // this type.
    return (ItemReminderEndtimeSectionBinding)bind(component, view, R.layout.item_reminder_endtime_section);
  }
}
