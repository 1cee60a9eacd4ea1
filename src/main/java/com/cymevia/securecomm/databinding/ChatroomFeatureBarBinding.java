/*
 * Exposes the chat room feature bar as typed view references, plus a nullable ChatRoomViewModel
 * slot. The bar holds six numbered slots, 0 to 5, inside a ConstraintLayout root, and each slot is
 * made of a RelativeLayout container, an ImageButton and a plain View prompt. Instances come from
 * the inflate overloads for R.layout.chatroom_feature_bar or from bind on a tree that is already
 * inflated. The shorter overloads pass DataBindingUtil's default component to the longer ones. The
 * concrete subclass supplies the nineteen view references and implements setViewModel, and
 * getViewModel returns mViewModel.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel;

public abstract class ChatroomFeatureBarBinding extends ViewDataBinding {
  /**
   * Fields come in threes per slot number, so slot 3, for example, is feature3Img, feature3Layout
   * and feature3Prompt; code that walks the slots has to pick the matching trio by hand.
   */
  @NonNull
  public final ImageButton feature0Img;

  @NonNull
  public final RelativeLayout feature0Layout;

  /**
   * Declared as a plain View, so only View methods such as setVisibility are available without a
   * cast.
   */
  @NonNull
  public final View feature0Prompt;

  @NonNull
  public final ImageButton feature1Img;

  @NonNull
  public final RelativeLayout feature1Layout;

  @NonNull
  public final View feature1Prompt;

  @NonNull
  public final ImageButton feature2Img;

  @NonNull
  public final RelativeLayout feature2Layout;

  @NonNull
  public final View feature2Prompt;

  @NonNull
  public final ImageButton feature3Img;

  @NonNull
  public final RelativeLayout feature3Layout;

  @NonNull
  public final View feature3Prompt;

  @NonNull
  public final ImageButton feature4Img;

  @NonNull
  public final RelativeLayout feature4Layout;

  @NonNull
  public final View feature4Prompt;

  @NonNull
  public final ImageButton feature5Img;

  @NonNull
  public final RelativeLayout feature5Layout;

  @NonNull
  public final View feature5Prompt;

  /**
   * This is the layout's root; the subclass takes it from slot 0 of the mapped views.
   */
  @NonNull
  public final ConstraintLayout featureBarLayout;

  /**
   * Set only through the subclass's setViewModel and returned as is by getViewModel; it is null
   * before that.
   */
  @Bindable
  protected ChatRoomViewModel mViewModel;

  protected ChatroomFeatureBarBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton feature0Img, RelativeLayout feature0Layout, View feature0Prompt,
      ImageButton feature1Img, RelativeLayout feature1Layout, View feature1Prompt,
      ImageButton feature2Img, RelativeLayout feature2Layout, View feature2Prompt,
      ImageButton feature3Img, RelativeLayout feature3Layout, View feature3Prompt,
      ImageButton feature4Img, RelativeLayout feature4Layout, View feature4Prompt,
      ImageButton feature5Img, RelativeLayout feature5Layout, View feature5Prompt,
      ConstraintLayout featureBarLayout) {
    // The base class sizes its observable-field tracking from _localFieldCount, and the subclass
    // passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.feature0Img = feature0Img;
    this.feature0Layout = feature0Layout;
    this.feature0Prompt = feature0Prompt;
    this.feature1Img = feature1Img;
    this.feature1Layout = feature1Layout;
    this.feature1Prompt = feature1Prompt;
    this.feature2Img = feature2Img;
    this.feature2Layout = feature2Layout;
    this.feature2Prompt = feature2Prompt;
    this.feature3Img = feature3Img;
    this.feature3Layout = feature3Layout;
    this.feature3Prompt = feature3Prompt;
    this.feature4Img = feature4Img;
    this.feature4Layout = feature4Layout;
    this.feature4Prompt = feature4Prompt;
    this.feature5Img = feature5Img;
    this.feature5Layout = feature5Layout;
    this.feature5Prompt = feature5Prompt;
    this.featureBarLayout = featureBarLayout;
  }

  public abstract void setViewModel(@Nullable ChatRoomViewModel viewModel);

  @Nullable
  public ChatRoomViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ChatroomFeatureBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // attachToRoot true adds the new tree to root; false uses root only for layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ChatroomFeatureBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The deprecated overload is where inflation actually happens; the component argument may be
    // null.
    return ViewDataBinding.<ChatroomFeatureBarBinding>inflateInternal(inflater, R.layout.chatroom_feature_bar, root, attachToRoot, component);
  }

  @NonNull
  public static ChatroomFeatureBarBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root carries no container layout parameters until it is
    // attached somewhere.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ChatroomFeatureBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ChatroomFeatureBarBinding>inflateInternal(inflater, R.layout.chatroom_feature_bar, null, false, component);
  }

  @NonNull
  public static ChatroomFeatureBarBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ChatroomFeatureBarBinding bind(@NonNull View view, @Nullable Object component) {
    // The base bind returns a ViewDataBinding for this layout id, so the result is cast to the
    // feature bar type.
    return (ChatroomFeatureBarBinding)bind(component, view, R.layout.chatroom_feature_bar);
  }
}
