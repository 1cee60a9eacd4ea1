/*
 * Exposes typed fields for three views of the item_search_section_card layout and two layout
 * variables, a SearchResultBean and a SearchResultViewModel. Unlike the member and message card
 * bindings, no field holds the root view. Instances come from the static inflate and bind methods,
 * which pass this layout's id to ViewDataBinding's inflateInternal or bind. The concrete subclass
 * they return supplies the views and implements the two setters, whose values the getters read
 * back.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.SearchResultBean;
import com.cymevia.securecomm.ui2.viewmodel.SearchResultViewModel;

public abstract class ItemSearchSectionCardBinding extends ViewDataBinding {

  @NonNull
  public final LinearLayout searchItemContentLayout;

  @NonNull
  public final AppCompatImageView searchItemOfficialImg;

  @NonNull
  public final TextView searchItemTitleTxt;

  /**
   * Both variables stay null until their setters run.
   */
  @Bindable
  protected SearchResultBean mSearchResultBean;

  @Bindable
  protected SearchResultViewModel mViewModel;

  protected ItemSearchSectionCardBinding(Object _bindingComponent, View _root,
      int _localFieldCount, LinearLayout searchItemContentLayout,
      AppCompatImageView searchItemOfficialImg, TextView searchItemTitleTxt) {
    super(_bindingComponent, _root, _localFieldCount);
    this.searchItemContentLayout = searchItemContentLayout;
    this.searchItemOfficialImg = searchItemOfficialImg;
    this.searchItemTitleTxt = searchItemTitleTxt;
  }

  /**
   * Implemented by the concrete subclass that the factories return; getSearchResultBean only reads
   * the protected field.
   */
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
  public static ItemSearchSectionCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Falls back to DataBindingUtil's default component; with attachToRoot false, root only
    // supplies layout params.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemSearchSectionCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return (ItemSearchSectionCardBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_search_section_card, root, attachToRoot, component);
  }

  @NonNull
  public static ItemSearchSectionCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemSearchSectionCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Null parent and attachToRoot false, so the card is returned detached.
    return (ItemSearchSectionCardBinding)ViewDataBinding.inflateInternal(inflater, R.layout.item_search_section_card, null, false, component);
  }

  public static ItemSearchSectionCardBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemSearchSectionCardBinding bind(@NonNull View view, @Nullable Object component) {
    // Cast to this type, so the view must come from item_search_section_card.
    return (ItemSearchSectionCardBinding)bind(component, view, R.layout.item_search_section_card);
  }
}
