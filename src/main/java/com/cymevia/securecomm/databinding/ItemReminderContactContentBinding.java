/*
 * Declares the view handles and bindable data of the reminder contact content layout, plus static
 * entry points that build an instance. An instance comes either from inflating
 * item_reminder_contact_content or from attaching to an existing view. The five view fields are
 * assigned once in the constructor. The reminder data and view model are written only through
 * abstract setters a subclass implements and are read back by the getters. Each short inflate or
 * bind overload passes DataBindingUtil's default component to the deprecated overload that takes
 * an explicit component, which does the actual inflating or binding.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ReminderBean;
import com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel;

public abstract class ItemReminderContactContentBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout reminderContactContentLayout;

  @NonNull
  public final AppCompatImageView reminderContactGoImg;

  @NonNull
  public final AppCompatImageView reminderContactUserImg;

  @NonNull
  public final AppCompatTextView reminderContactUserNameTxt;

  @NonNull
  public final AppCompatTextView reminderTimeTxt;

  /**
   * Written only by a subclass's setReminderContentData and returned unchanged by the getter.
   */
  @Bindable
  protected ReminderBean mReminderContentData;

  /**
   * Like the reminder data, it changes only through the abstract setViewModel.
   */
  @Bindable
  protected ReminderViewModel mViewModel;

  protected ItemReminderContactContentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LinearLayout reminderContactContentLayout,
      AppCompatImageView reminderContactGoImg, AppCompatImageView reminderContactUserImg,
      AppCompatTextView reminderContactUserNameTxt, AppCompatTextView reminderTimeTxt) {
    // The parent constructor runs first and takes the component, the root and the number of
    // observed fields.
    super(_bindingComponent, _root, _localFieldCount);
    this.reminderContactContentLayout = reminderContactContentLayout;
    this.reminderContactGoImg = reminderContactGoImg;
    this.reminderContactUserImg = reminderContactUserImg;
    this.reminderContactUserNameTxt = reminderContactUserNameTxt;
    this.reminderTimeTxt = reminderTimeTxt;
  }

  public abstract void setReminderContentData(@Nullable ReminderBean reminderContentData);

  @Nullable
  public ReminderBean getReminderContentData() {
    return mReminderContentData;
  }

  public static ItemReminderContactContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToViewRoot) {
    // Fills in the default component and defers to the four-argument overload.
    return inflate(inflater, root, attachToViewRoot, DataBindingUtil.getDefaultComponent());
  }

  public static ItemReminderContactContentBinding inflate(@NonNull LayoutInflater inflater) {
    // Reaches the overload that inflates with a null parent and no attaching.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  public static ItemReminderContactContentBinding bind(@NonNull View view) {
    // Binds a view that is already inflated instead of creating one.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemReminderContactContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToViewRoot, @Nullable Object component) {
    // When attachToViewRoot is true, the inflated root is added to root, as with
    // LayoutInflater.inflate; the result is cast to this type by inference.
    return ViewDataBinding.inflateInternal(inflater, R.layout.item_reminder_contact_content, root, attachToViewRoot, component);
  }

  @Deprecated
  public static ItemReminderContactContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with false returns a detached root that has no layout params from a parent.
    return ViewDataBinding.inflateInternal(inflater, R.layout.item_reminder_contact_content, null, false, component);
  }

  @Deprecated
  public static ItemReminderContactContentBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The layout id picks which binding class the lookup builds for view, and the result is
    // narrowed to this type.
    return (ItemReminderContactContentBinding)bind(component, view, R.layout.item_reminder_contact_content);
  }

  /**
   * Subclasses decide how the view model is kept; the getter below returns whatever they stored in
   * mViewModel.
   */
  public abstract void setViewModel(@Nullable ReminderViewModel viewModel);

  @Nullable
  public ReminderViewModel getViewModel() {
    return mViewModel;
  }
}
