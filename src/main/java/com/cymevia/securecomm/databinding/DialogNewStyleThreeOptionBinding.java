/*
 * Gives typed access to the views of the dialog_new_style_three_option layout: a background frame
 * and card, a title bar with title text, a content text and three action buttons. Each inflate
 * overload resolves to ViewDataBinding.inflateInternal with this layout id, and bind attaches the
 * binding to a view already inflated from it. Overloads that take no component use
 * DataBindingUtil.getDefaultComponent(). DialogNewStyleThreeOptionBindingImpl finds the views and
 * passes them to the protected constructor, which fills the final fields.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public abstract class DialogNewStyleThreeOptionBinding extends ViewDataBinding {
  @NonNull
  public final Button btnAction1;

  @NonNull
  public final Button btnAction2;

  @NonNull
  public final Button btnAction3;

  @NonNull
  public final CardView cardViewBackground;

  @NonNull
  public final FrameLayout frameBackground;

  @NonNull
  public final RelativeLayout frameTitle;

  @NonNull
  public final AppCompatTextView textContent;

  @NonNull
  public final AppCompatTextView textTitle;

  /**
   * The three buttons arrive in the order btnAction1, btnAction2, btnAction3, and each is assigned
   * once; _localFieldCount is forwarded to ViewDataBinding.
   */
  protected DialogNewStyleThreeOptionBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button btnAction1, Button btnAction2, Button btnAction3,
      CardView cardViewBackground, FrameLayout frameBackground, RelativeLayout frameTitle,
      AppCompatTextView textContent, AppCompatTextView textTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnAction1 = btnAction1;
    this.btnAction2 = btnAction2;
    this.btnAction3 = btnAction3;
    this.cardViewBackground = cardViewBackground;
    this.frameBackground = frameBackground;
    this.frameTitle = frameTitle;
    this.textContent = textContent;
    this.textTitle = textTitle;
  }

  @NonNull
  public static DialogNewStyleThreeOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogNewStyleThreeOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true the new view is added to root; otherwise root, if not null, only
    // provides layout parameters.
    return ViewDataBinding.<DialogNewStyleThreeOptionBinding>inflateInternal(inflater, R.layout.dialog_new_style_three_option, root, attachToRoot, component);
  }

  @NonNull
  public static DialogNewStyleThreeOptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static DialogNewStyleThreeOptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the caller must add the returned root view itself.
    return ViewDataBinding.<DialogNewStyleThreeOptionBinding>inflateInternal(inflater, R.layout.dialog_new_style_three_option, null, false, component);
  }

  public static DialogNewStyleThreeOptionBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogNewStyleThreeOptionBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Casting the result to this type only holds when the view came from
    // dialog_new_style_three_option.
    return (DialogNewStyleThreeOptionBinding)bind(component, view, R.layout.dialog_new_style_three_option);
  }
}
