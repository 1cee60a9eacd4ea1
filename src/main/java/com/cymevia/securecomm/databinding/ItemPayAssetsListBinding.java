/*
 * Exposes eight views of the item_pay_assets_list layout as final fields, grouped around an image,
 * title and description texts, and an amount block, together with a bindable PayViewModel. Static
 * factories either inflate the layout or bind an already inflated view. Overloads without a
 * component pass DataBindingUtil's default component on to the component overloads. Those give the
 * layout id to ViewDataBinding, which creates the concrete subclass that assigns the fields and
 * implements setViewModel.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.pay.PayViewModel;

public abstract class ItemPayAssetsListBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayoutCompat payAssetsAmountLayout;

  @NonNull
  public final AppCompatTextView payAssetsAmountTxt;

  @NonNull
  public final AppCompatTextView payAssetsAmountUsdTxt;

  @NonNull
  public final AppCompatTextView payAssetsDescTxt;

  @NonNull
  public final AppCompatImageView payAssetsImg;

  @NonNull
  public final RelativeLayout payAssetsLayout;

  @NonNull
  public final LinearLayoutCompat payAssetsMainLayout;

  @NonNull
  public final AppCompatTextView payAssetsTitleTxt;

  /**
   * Stays null until setViewModel runs, and getViewModel returns whatever was last stored.
   */
  @Bindable
  protected PayViewModel mViewModel;

  /**
   * Parameters are in alphabetical order of field name, not layout order. A subclass must pass
   * each view in its matching position, because several share a type and a swap would still
   * compile.
   */
  protected ItemPayAssetsListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayoutCompat payAssetsAmountLayout, AppCompatTextView payAssetsAmountTxt,
      AppCompatTextView payAssetsAmountUsdTxt, AppCompatTextView payAssetsDescTxt,
      AppCompatImageView payAssetsImg, RelativeLayout payAssetsLayout,
      LinearLayoutCompat payAssetsMainLayout, AppCompatTextView payAssetsTitleTxt) {
    super(_bindingComponent, _root, _localFieldCount);
    this.payAssetsAmountLayout = payAssetsAmountLayout;
    this.payAssetsAmountTxt = payAssetsAmountTxt;
    this.payAssetsAmountUsdTxt = payAssetsAmountUsdTxt;
    this.payAssetsDescTxt = payAssetsDescTxt;
    this.payAssetsImg = payAssetsImg;
    this.payAssetsLayout = payAssetsLayout;
    this.payAssetsMainLayout = payAssetsMainLayout;
    this.payAssetsTitleTxt = payAssetsTitleTxt;
  }

  public abstract void setViewModel(@Nullable PayViewModel viewModel);

  @Nullable
  public PayViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ItemPayAssetsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // A non-null root supplies layout parameters, and attachToRoot true also adds the inflated
    // view to it.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemPayAssetsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The component is typed as Object and passed through unchanged, and the layout id picks which
    // concrete binding is built.
    return ViewDataBinding.<ItemPayAssetsListBinding>inflateInternal(inflater, R.layout.item_pay_assets_list, root, attachToRoot, component);
  }

  @NonNull
  public static ItemPayAssetsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemPayAssetsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so no container layout parameters apply to the returned root.
    return ViewDataBinding.<ItemPayAssetsListBinding>inflateInternal(inflater, R.layout.item_pay_assets_list, null, false, component);
  }

  /**
   * Expects a view inflated from item_pay_assets_list; the result is cast to this type.
   */
  public static ItemPayAssetsListBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemPayAssetsListBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemPayAssetsListBinding)bind(component, view, R.layout.item_pay_assets_list);
  }
}
