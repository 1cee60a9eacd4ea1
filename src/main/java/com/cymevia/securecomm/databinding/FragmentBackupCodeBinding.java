/*
 * Gives typed access to the views of the fragment_backup_code layout, which are a title, a
 * description, a backup-codes text and a done button. It also holds a PayViewModel as its one
 * bindable variable. The inflate overloads reach ViewDataBinding.inflateInternal with this layout
 * id, and bind wraps an inflated view; the no-component forms use
 * DataBindingUtil.getDefaultComponent(). The subclass implements setViewModel, which writes
 * mViewModel, and getViewModel returns whatever was last set.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.pay.PayViewModel;

public abstract class FragmentBackupCodeBinding extends ViewDataBinding {
  @NonNull
  public final Button authDone;

  @NonNull
  public final AppCompatTextView backupCodes;

  @NonNull
  public final AppCompatTextView backupDesc;

  @NonNull
  public final AppCompatTextView backupTitle;

  /**
   * Null until setViewModel is called; read back through getViewModel.
   */
  @Bindable
  protected PayViewModel mViewModel;

  /**
   * The four views are stored once in final fields, and _localFieldCount is passed to
   * ViewDataBinding as given.
   */
  protected FragmentBackupCodeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button authDone, AppCompatTextView backupCodes, AppCompatTextView backupDesc,
      AppCompatTextView backupTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.authDone = authDone;
    this.backupCodes = backupCodes;
    this.backupDesc = backupDesc;
    this.backupTitle = backupTitle;
  }

  /**
   * FragmentBackupCodeBindingImpl stores the argument in mViewModel, and its setVariable also
   * routes here.
   */
  public abstract void setViewModel(@Nullable PayViewModel viewModel);

  @Nullable
  public PayViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentBackupCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentBackupCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentBackupCodeBinding>inflateInternal(inflater, R.layout.fragment_backup_code, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentBackupCodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentBackupCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Returns a view with no parent, which the caller must add to its container.
    return ViewDataBinding.<FragmentBackupCodeBinding>inflateInternal(inflater, R.layout.fragment_backup_code, null, false, component);
  }

  public static FragmentBackupCodeBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentBackupCodeBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only if the view was inflated from fragment_backup_code.
    return (FragmentBackupCodeBinding)bind(component, view, R.layout.fragment_backup_code);
  }
}
