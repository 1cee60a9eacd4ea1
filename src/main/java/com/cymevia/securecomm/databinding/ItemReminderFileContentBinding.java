/*
 * Declares the view handles and bindable data of the reminder file content layout, plus static
 * entry points that build an instance. An instance comes either from inflating
 * item_reminder_file_content or from attaching to a view that already exists. The five view fields
 * are fixed in the constructor. The reminder data and view model change only through abstract
 * setters a subclass supplies and are returned as stored by the getters. Each short inflate or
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
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.db.data.ReminderBean;
import com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel;

public abstract class ItemReminderFileContentBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout reminderFileContentLayout;

  @NonNull
  public final ImageView reminderFileImg;

  @NonNull
  public final TextView reminderFileNameTxt;

  @NonNull
  public final TextView reminderFileSizeTxt;

  /**
   * Typed as AppCompatTextView, unlike the two plain TextView fields above, so the view in the
   * layout must be of that type.
   */
  @NonNull
  public final AppCompatTextView reminderTimeTxt;

  /**
   * Only a subclass's setReminderContentData writes it; the getter returns it unchanged.
   */
  @Bindable
  protected ReminderBean mReminderContentData;

  @Bindable
  protected ReminderViewModel mViewModel;

  protected ItemReminderFileContentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LinearLayout reminderFileContentLayout, ImageView reminderFileImg,
      TextView reminderFileNameTxt, TextView reminderFileSizeTxt,
      AppCompatTextView reminderTimeTxt) {
    // The parent is built first from the component, the root and the number of observed fields,
    // then the view handles are stored.
    super(_bindingComponent, _root, _localFieldCount);
    this.reminderFileContentLayout = reminderFileContentLayout;
    this.reminderFileImg = reminderFileImg;
    this.reminderFileNameTxt = reminderFileNameTxt;
    this.reminderFileSizeTxt = reminderFileSizeTxt;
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
  public static ItemReminderFileContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Adds the default component and forwards to the four-argument overload.
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemReminderFileContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    // When attachToParent is true, the inflated root is added to parent, as with
    // LayoutInflater.inflate; the explicit type argument fixes the result type.
    return ViewDataBinding.<ItemReminderFileContentBinding>inflateInternal(inflater, com.cymevia.securecomm.R.layout.item_reminder_file_content, parent, attachToParent, component);
  }

  @NonNull
  public static ItemReminderFileContentBinding inflate(@NonNull LayoutInflater inflater) {
    // Goes through the overload that inflates with a null parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemReminderFileContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent and false return a detached root with no layout params from a parent.
    return ViewDataBinding.<ItemReminderFileContentBinding>inflateInternal(inflater, com.cymevia.securecomm.R.layout.item_reminder_file_content, null, false, component);
  }

  @NonNull
  public static ItemReminderFileContentBinding bind(@NonNull View view) {
    // Wraps a view that is already inflated rather than making a new one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemReminderFileContentBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id picks which binding class the lookup builds for view, and the result is cast
    // to this type.
    return (ItemReminderFileContentBinding)bind(component, view, com.cymevia.securecomm.R.layout.item_reminder_file_content);
  }
}
