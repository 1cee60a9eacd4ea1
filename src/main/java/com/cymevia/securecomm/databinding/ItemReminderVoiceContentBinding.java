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

/**
 * Holds the views of item_reminder_voice_content plus two layout variables. The setters are left
 * to the subclass.
 */
public abstract class ItemReminderVoiceContentBinding extends ViewDataBinding {
  /**
   * The four view fields are final and are set once in the constructor from the mapped views.
   */
  @NonNull
  public final AppCompatTextView reminderTimeTxt;

  @NonNull
  public final LinearLayout reminderVoiceContentLayout;

  @NonNull
  public final AppCompatTextView reminderVoiceDurationTxt;

  @NonNull
  public final AppCompatImageView reminderVoiceStatusImg;

  @Bindable
  protected ReminderBean mReminderContentData;

  @Bindable
  protected ReminderViewModel mViewModel;

  protected ItemReminderVoiceContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatTextView reminderTimeTxt, LinearLayout reminderVoiceContentLayout,
      AppCompatTextView reminderVoiceDurationTxt, AppCompatImageView reminderVoiceStatusImg) {
    super(_bindingComponent, _root, _localFieldCount);
    this.reminderTimeTxt = reminderTimeTxt;
    this.reminderVoiceContentLayout = reminderVoiceContentLayout;
    this.reminderVoiceDurationTxt = reminderVoiceDurationTxt;
    this.reminderVoiceStatusImg = reminderVoiceStatusImg;
  }

  /**
   * Sets the variable "reminderContentData" to {@code value}.
   *
   * @param reminderContentData the <code>reminderContentData</code> variable's value
   */
  public abstract void setReminderContentData(@Nullable ReminderBean reminderContentData);

  /**
   * Gets the value currently assigned to "reminderContentData".
   *
   * @return Value currently set to the variable "reminderContentData", or null if that variable
   *         was not declared in the associated layout file.
   */
  @Nullable
  public ReminderBean getReminderContentData() {
    // Stays null until setReminderContentData is called, since nothing here assigns it.
    return mReminderContentData;
  }

  /**
   * Sets the variable "viewModel" to {@code value}.
   *
   * @param viewModel the <code>viewModel</code> variable's value
   */
  public abstract void setViewModel(@Nullable ReminderViewModel viewModel);

  /**
   * Gets the value currently assigned to "viewModel".
   *
   * @return Value currently set to the variable "viewModel", or null if that variable
   *         was not declared in the associated layout file.
   */
  @Nullable
  public ReminderViewModel getViewModel() {
    // Stays null until setViewModel is called.
    return mViewModel;
  }

  /**
   * With attachToParent false, parent only supplies layout params for the root, and the inflated
   * root is not added to it.
   */
  @NonNull
  public static ItemReminderVoiceContentBinding inflate(LayoutInflater inflater,
      ViewGroup parent, boolean attachToParent) {
    return inflate(inflater, parent, attachToParent, DataBindingUtil.getDefaultComponent());
  }

  /**
   * The deprecated overloads take the component as an Object. The non-deprecated ones pass the
   * default component instead.
   */
  @NonNull
  @Deprecated
  public static ItemReminderVoiceContentBinding inflate(LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent, @Nullable Object component) {
    return ViewDataBinding.<ItemReminderVoiceContentBinding>inflateInternal(inflater, R.layout.item_reminder_voice_content, parent, attachToParent, component);
  }

  /**
   * Inflates with no parent, so the root's layout params are not resolved against a container.
   */
  @NonNull
  public static ItemReminderVoiceContentBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemReminderVoiceContentBinding inflate(LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemReminderVoiceContentBinding>inflateInternal(inflater, R.layout.item_reminder_voice_content, null, false, component);
  }

  /**
   * The view must be the root of an item_reminder_voice_content layout, because the result is cast
   * to this type.
   */
  @NonNull
  public static ItemReminderVoiceContentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemReminderVoiceContentBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemReminderVoiceContentBinding)bind(component, view, R.layout.item_reminder_voice_content);
  }
}
