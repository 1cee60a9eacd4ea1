/*
 * Builds the message card binding by mapping its root into a ten-slot array, casting each slot to
 * the view type the base constructor expects, and then marking itself dirty so a rebind is
 * requested. Dirty state is one long guarded by the instance lock. invalidateAll sets it,
 * hasPendingBindings tests it, and executeBindings clears it without touching any view. The two
 * setters only store their values, so neither marks the binding dirty nor changes the card.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.SearchResultBean;
import com.cymevia.securecomm.ui2.viewmodel.SearchResultViewModel;

public class ItemSearchMessageCardBindingImpl extends ItemSearchMessageCardBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    // Nine child ids fill slots 1 to 9; slot 0 is left for the root, which the constructor reads
    // as the RelativeLayout.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.thumbView, 1);
    sViewsWithIds.put(R.id.postCreatorImg, 2);
    sViewsWithIds.put(R.id.imgGroupIcon, 3);
    sViewsWithIds.put(R.id.searchItemRightLayout, 4);
    sViewsWithIds.put(R.id.searchItemTimeTxt, 5);
    sViewsWithIds.put(R.id.searchItemContentLayout, 6);
    sViewsWithIds.put(R.id.searchItemOfficialImg, 7);
    sViewsWithIds.put(R.id.searchItemTitleTxt, 8);
    sViewsWithIds.put(R.id.searchItemDescTxt, 9);
  }

  public ItemSearchMessageCardBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
  }
  private ItemSearchMessageCardBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slots are picked to fit the base's alphabetical parameter order: bindings[9],
    // searchItemDescTxt's slot above, goes fourth, right after the content layout at slot 6.
    super(bindingComponent, root, 0
        , (android.widget.ImageView) bindings[3]
        , (android.widget.ImageView) bindings[2]
        , (android.widget.LinearLayout) bindings[6]
        , (android.widget.TextView) bindings[9]
        , (androidx.appcompat.widget.AppCompatImageView) bindings[7]
        , (android.widget.LinearLayout) bindings[4]
        , (android.widget.TextView) bindings[5]
        , (android.widget.TextView) bindings[8]
        , (android.widget.RelativeLayout) bindings[0]
        , (androidx.cardview.widget.CardView) bindings[1]
        );
    this.searchMessageLayout.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x4L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        // Any nonzero value counts as pending, including the all-ones starting value of the field.
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Id 13 sets the bean and 18 the view model; other ids return false, and a wrong-typed value
    // fails the cast.
    if (13 == variableId) {
      setSearchResultBean((SearchResultBean) variable);
    }
    else if (18 == variableId) {
      setViewModel((SearchResultViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setSearchResultBean(@Nullable SearchResultBean SearchResultBean) {
    this.mSearchResultBean = SearchResultBean;
  }

  @Override
  public void setViewModel(@Nullable SearchResultViewModel ViewModel) {
    this.mViewModel = ViewModel;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
        mDirtyFlags = 0;
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
