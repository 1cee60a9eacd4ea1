/*
 * Exposes the views of the find-people-nearby layout as final fields, including the binding object
 * of an included info layout, and holds a FindPeopleNearbyViewModel for the screen. The
 * constructor stores the views and then registers the included binding as a child of this one
 * through setContainedBinding. The static inflate and bind methods load or wrap
 * R.layout.activity_find_people_nearby. The overloads that take no component forward
 * DataBindingUtil's default component to the deprecated overloads, which make the library call.
 * The view model is set through the abstract setViewModel and read through getViewModel.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.appbar.AppBarLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.FindPeopleNearbyViewModel;

public abstract class ActivityFindPeopleNearbyBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final RelativeLayout findPeopleLayout;

  /**
   * Typed as plain View, so callers get only View methods unless they cast.
   */
  @NonNull
  public final View findPeopleNoneLayout;

  @NonNull
  public final LottieAnimationView lottieAnimationView;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout refreshLayout;

  @NonNull
  public final ImageView shareLocationImg;

  @NonNull
  public final LinearLayout shareLocationLayout;

  @NonNull
  public final TextView shareLocationTxt;

  /**
   * Not a view but the binding of the included item_find_people_nearby_show_info layout; the views
   * inside the include are reached through its own fields.
   */
  @NonNull
  public final ItemFindPeopleNearbyShowInfoBinding showInfoLayout;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Null until setViewModel stores a value.
   */
  @Bindable
  protected FindPeopleNearbyViewModel mViewModel;

  /**
   * The view arguments must arrive in exactly this order. Several share a type, such as the two
   * layouts or the TextView and the plain View, so the compiler cannot catch every swap.
   */
  protected ActivityFindPeopleNearbyBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AppBarLayout appBar, RelativeLayout findPeopleLayout,
      View findPeopleNoneLayout, LottieAnimationView lottieAnimationView,
      RecyclerView recyclerView, SwipeRefreshLayout refreshLayout, ImageView shareLocationImg,
      LinearLayout shareLocationLayout, TextView shareLocationTxt,
      ItemFindPeopleNearbyShowInfoBinding showInfoLayout, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appBar = appBar;
    this.findPeopleLayout = findPeopleLayout;
    this.findPeopleNoneLayout = findPeopleNoneLayout;
    this.lottieAnimationView = lottieAnimationView;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
    this.shareLocationImg = shareLocationImg;
    this.shareLocationLayout = shareLocationLayout;
    this.shareLocationTxt = shareLocationTxt;
    this.showInfoLayout = showInfoLayout;
    // Must run after the field is assigned, because it registers the stored child binding with
    // this one. Without it, the include would not be linked to this binding.
    setContainedBinding(this.showInfoLayout);
    this.toolbar = toolbar;
  }

  public abstract void setViewModel(@Nullable FindPeopleNearbyViewModel viewModel);

  @Nullable
  public FindPeopleNearbyViewModel getViewModel() {
    // Returns null before setViewModel is called, or after it is called with null.
    return mViewModel;
  }

  @NonNull
  public static ActivityFindPeopleNearbyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot false, root only lends layout parameters and the inflated tree is returned
    // unattached.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_find_people_nearby, root, attachToRoot, component)
   */
  @Deprecated
  @NonNull
  public static ActivityFindPeopleNearbyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout id is fixed, so the returned binding always matches activity_find_people_nearby.
    return ViewDataBinding.<ActivityFindPeopleNearbyBinding>inflateInternal(inflater, R.layout.activity_find_people_nearby, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityFindPeopleNearbyBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root view is neither attached nor given container layout
    // parameters.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_find_people_nearby, null, false, component)
   */
  @Deprecated
  @NonNull
  public static ActivityFindPeopleNearbyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityFindPeopleNearbyBinding>inflateInternal(inflater, R.layout.activity_find_people_nearby, null, false, component);
  }

  public static ActivityFindPeopleNearbyBinding bind(@NonNull View view) {
    // The view passed in should be the root of an activity_find_people_nearby tree.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ActivityFindPeopleNearbyBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The library chooses the binding by the layout id given here; the cast assumes the view
    // belongs to that layout.
    return (ActivityFindPeopleNearbyBinding)bind(component, view, R.layout.activity_find_people_nearby);
  }
}
