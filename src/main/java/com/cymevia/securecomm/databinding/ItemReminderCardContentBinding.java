/*
 * Declares the typed view handles and bindable data of the reminder card content layout, plus
 * static entry points that build an instance. An instance comes either from inflating
 * item_reminder_card_content or from attaching to a view that is already inflated. The four view
 * fields are set once in the constructor and stay final. The two data fields are written only by
 * the abstract setters a subclass supplies and are read back by the getters. Each short inflate or
 * bind overload fills in DataBindingUtil's default component and delegates to the deprecated
 * overload that takes an explicit component.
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

import com.cymevia.securecomm.db.data.ReminderBean;
import com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel;

public abstract class ItemReminderCardContentBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout reminderContentLayout;

  @NonNull
  public final TextView reminderContentTxt;

  @NonNull
  public final ImageView reminderImageContent;

  @NonNull
  public final TextView reminderTimeTxt;

  /**
   * Read by the getter below; only a subclass's setReminderContentData writes it.
   */
  @Bindable
  protected ReminderBean mReminderContentData;

  @Bindable
  protected ReminderViewModel mViewModel;

  protected ItemReminderCardContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout reminderContentLayout, TextView reminderContentTxt, ImageView reminderImageContent,
      TextView reminderTimeTxt) {
    // The superclass receives the component, the root and the number of observed fields before the
    // view handles are stored.
    super(_bindingComponent, _root, _localFieldCount);
    this.reminderContentLayout = reminderContentLayout;
    this.reminderContentTxt = reminderContentTxt;
    this.reminderImageContent = reminderImageContent;
    this.reminderTimeTxt = reminderTimeTxt;
  }

  public abstract void setReminderContentData(@Nullable ReminderBean reminderContentData);

  @Nullable
  public ReminderBean getReminderContentData() {
    return mReminderContentData;
  }

  public abstract void setViewModel(@Nullable ReminderViewModel viewModel);

  @Nullable
  public ReminderViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ItemReminderCardContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Supplies the default component so that callers need not pass one.
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemReminderCardContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    // When attachToParent is true, the inflated root is added to parent, as with
    // LayoutInflater.inflate; the returned binding is typed by the explicit type argument.
    return ViewDataBinding.<ItemReminderCardContentBinding>inflateInternal(inflater, com.cymevia.securecomm.R.layout.item_reminder_card_content, parent, attachToParent, component);
  }

  @NonNull
  public static ItemReminderCardContentBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses the two-argument overload, which inflates with no parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemReminderCardContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent and false mean the root comes back detached and without layout params from a
    // parent.
    return ViewDataBinding.<ItemReminderCardContentBinding>inflateInternal(inflater, com.cymevia.securecomm.R.layout.item_reminder_card_content, null, false, component);
  }

  @NonNull
  public static ItemReminderCardContentBinding bind(@NonNull View view) {
    // Binds a view that already exists instead of inflating a new one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemReminderCardContentBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id tells the lookup which binding class to build for view; the result is then
    // narrowed to this type.
    return (ItemReminderCardContentBinding)bind(component, view, com.cymevia.securecomm.R.layout.item_reminder_card_content);
  }
}
