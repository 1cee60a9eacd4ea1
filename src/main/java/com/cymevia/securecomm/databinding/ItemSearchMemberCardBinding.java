/*
 * Exposes typed fields for the seven views of the item_search_member_card layout together with two
 * layout variables, a SearchResultBean and a SearchResultViewModel. The subclass returned by the
 * library's inflate or bind passes the views into the protected constructor and implements both
 * setters. Those setters store into the @Bindable fields that the getters read back. Each static
 * factory ends in ViewDataBinding.inflateInternal or bind with this layout's id, and the overloads
 * without a component use DataBindingUtil's default one.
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

public abstract class ItemSearchMemberCardBinding extends ViewDataBinding {

  @NonNull
  public final ImageView imgGroupIcon;

  @NonNull
  public final ImageView postCreatorImg;

  @NonNull
  public final LinearLayout searchItemContentLayout;

  @NonNull
  public final AppCompatImageView searchItemOfficialImg;

  @NonNull
  public final TextView searchItemTitleTxt;

  /**
   * Root of the card; the subclass fills it from slot 0 of its mapped views rather than from an id
   * table entry.
   */
  @NonNull
  public final RelativeLayout searchMemberLayout;

  @NonNull
  public final CardView thumbView;

  /**
   * Both variables stay null until their setters run, and each getter returns the stored reference
   * as is.
   */
  @Bindable
  protected SearchResultBean mSearchResultBean;

  @Bindable
  protected SearchResultViewModel mViewModel;

  protected ItemSearchMemberCardBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView imgGroupIcon, ImageView postCreatorImg,
      LinearLayout searchItemContentLayout, AppCompatImageView searchItemOfficialImg,
      TextView searchItemTitleTxt, RelativeLayout searchMemberLayout, CardView thumbView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.imgGroupIcon = imgGroupIcon;
    this.postCreatorImg = postCreatorImg;
    this.searchItemContentLayout = searchItemContentLayout;
    this.searchItemOfficialImg = searchItemOfficialImg;
    this.searchItemTitleTxt = searchItemTitleTxt;
    this.searchMemberLayout = searchMemberLayout;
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
  public static ItemSearchMemberCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // attachToRoot decides whether the new view is added to root; when false, root is used only
    // for layout params.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemSearchMemberCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return (ItemSearchMemberCardBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_search_member_card, root, attachToRoot, component);
  }

  @NonNull
  public static ItemSearchMemberCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemSearchMemberCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Null parent and attachToRoot false, so the inflated card comes back detached.
    return (ItemSearchMemberCardBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_search_member_card, null, false, component);
  }

  public static ItemSearchMemberCardBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemSearchMemberCardBinding bind(@NonNull View view, @Nullable Object component) {
    // The result is cast to this type, so the view must have been inflated from
    // item_search_member_card.
    return (ItemSearchMemberCardBinding)bind(component, view, R.layout.item_search_member_card);
  }
}
