/*
 * Exposes typed fields for the ten views of the item_search_message_card layout plus two layout
 * variables, a SearchResultBean and a SearchResultViewModel. It has the same shape as the member
 * card binding and adds the searchItemDescTxt, searchItemRightLayout and searchItemTimeTxt views.
 * The concrete subclass returned by inflate or bind supplies the views and implements both
 * setters, which fill the @Bindable fields that the getters read back. Each factory ends in
 * inflateInternal or bind with this layout's id.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.SearchResultBean;
import com.cymevia.securecomm.ui2.viewmodel.SearchResultViewModel;

public abstract class ItemSearchMessageCardBinding extends ViewDataBinding {

  @NonNull
  public final ImageView imgGroupIcon;

  @NonNull
  public final ImageView postCreatorImg;

  @NonNull
  public final LinearLayout searchItemContentLayout;

  @NonNull
  public final TextView searchItemDescTxt;

  @NonNull
  public final AppCompatImageView searchItemOfficialImg;

  @NonNull
  public final LinearLayout searchItemRightLayout;

  @NonNull
  public final TextView searchItemTimeTxt;

  @NonNull
  public final TextView searchItemTitleTxt;

  /**
   * Root of the card, taken from slot 0 of the mapped views rather than from an id.
   */
  @NonNull
  public final RelativeLayout searchMessageLayout;

  @NonNull
  public final CardView thumbView;

  /**
   * Null until setSearchResultBean runs on the subclass; getSearchResultBean returns the same
   * reference.
   */
  @Bindable
  protected SearchResultBean mSearchResultBean;

  @Bindable
  protected SearchResultViewModel mViewModel;

  /**
   * Views arrive in alphabetical order of their field names, not in slot order. The subclass
   * reorders its slots to match, so a new view must be added at the same position both here and
   * there.
   */
  protected ItemSearchMessageCardBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView imgGroupIcon, ImageView postCreatorImg,
      LinearLayout searchItemContentLayout, TextView searchItemDescTxt,
      AppCompatImageView searchItemOfficialImg, LinearLayout searchItemRightLayout,
      TextView searchItemTimeTxt, TextView searchItemTitleTxt, RelativeLayout searchMessageLayout,
      CardView thumbView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imgGroupIcon = imgGroupIcon;
    this.postCreatorImg = postCreatorImg;
    this.searchItemContentLayout = searchItemContentLayout;
    this.searchItemDescTxt = searchItemDescTxt;
    this.searchItemOfficialImg = searchItemOfficialImg;
    this.searchItemRightLayout = searchItemRightLayout;
    this.searchItemTimeTxt = searchItemTimeTxt;
    this.searchItemTitleTxt = searchItemTitleTxt;
    this.searchMessageLayout = searchMessageLayout;
    this.thumbView = thumbView;
  }

  public abstract void setSearchResultBean(@Nullable SearchResultBean searchResultBean);

  @Nullable
  public SearchResultBean getSearchResultBean() {
    return mSearchResultBean;
  }

  public abstract void setViewModel(@Nullable SearchResultViewModel viewModel);

  @Nullable
  public SearchResultViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ItemSearchMessageCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's default component; with attachToRoot false the new card stays out of
    // root, which then only supplies layout params.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemSearchMessageCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return (ItemSearchMessageCardBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_search_message_card, root, attachToRoot, component);
  }

  @NonNull
  public static ItemSearchMessageCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemSearchMessageCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Null parent and attachToRoot false, so the card is returned detached.
    return (ItemSearchMessageCardBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_search_message_card, null, false, component);
  }

  public static ItemSearchMessageCardBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemSearchMessageCardBinding bind(@NonNull View view, @Nullable Object component) {
    // Cast to this type, so the view must come from item_search_message_card.
    return (ItemSearchMessageCardBinding)bind(component, view, R.layout.item_search_message_card);
  }
}
