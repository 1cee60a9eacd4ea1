/*
 * Gives typed handles to the five views of the item_find_people_nearby_show_info layout and the
 * static entry points that create them. Every inflate overload ends in
 * ViewDataBinding.inflateInternal with that layout resource. Both bind overloads cast the result
 * of ViewDataBinding.bind for the same resource. Overloads without a component argument fill in
 * DataBindingUtil.getDefaultComponent(). The fields are final and set once in the constructor,
 * which a concrete subclass calls with views it has already located.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;

public abstract class ItemFindPeopleNearbyShowInfoBinding extends ViewDataBinding {
  @NonNull
  public final Button goToSettingsBtn;

  @NonNull
  public final LottieAnimationView lottieAnimationView;

  @NonNull
  public final TextView showInfoDesTxt;

  @NonNull
  public final RelativeLayout showInfoLayout;

  @NonNull
  public final TextView showInfoTitleTxt;

  /**
   * Stores the views exactly as passed; _localFieldCount goes straight to ViewDataBinding, which
   * sizes its per-field observer storage from it.
   */
  protected ItemFindPeopleNearbyShowInfoBinding(Object _bindingComponent, View _root,
      int _localFieldCount, Button goToSettingsBtn, LottieAnimationView lottieAnimationView,
      TextView showInfoDesTxt, RelativeLayout showInfoLayout, TextView showInfoTitleTxt) {
    super(_bindingComponent, _root, _localFieldCount);
    this.goToSettingsBtn = goToSettingsBtn;
    this.lottieAnimationView = lottieAnimationView;
    this.showInfoDesTxt = showInfoDesTxt;
    this.showInfoLayout = showInfoLayout;
    this.showInfoTitleTxt = showInfoTitleTxt;
  }

  @NonNull
  public static ItemFindPeopleNearbyShowInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Reaches the two-argument overload, which inflates with a null parent and attachToRoot false,
    // so the root comes back detached and without layout params from a container.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemFindPeopleNearbyShowInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemFindPeopleNearbyShowInfoBinding>inflateInternal(inflater, com.cymevia.securecomm.R.layout.item_find_people_nearby_show_info, null, false, component);
  }

  @NonNull
  public static ItemFindPeopleNearbyShowInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemFindPeopleNearbyShowInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With a non-null root and attachToRoot true the inflated view is added to root; the binding
    // is returned in both cases.
    return ViewDataBinding.<ItemFindPeopleNearbyShowInfoBinding>inflateInternal(inflater, com.cymevia.securecomm.R.layout.item_find_people_nearby_show_info, root, attachToRoot, component);
  }

  public static ItemFindPeopleNearbyShowInfoBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemFindPeopleNearbyShowInfoBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast assumes the binding the library maps to this layout id is this class or a subclass.
    return (ItemFindPeopleNearbyShowInfoBinding)bind(component, view, com.cymevia.securecomm.R.layout.item_find_people_nearby_show_info);
  }
}
