/*
 * Builds the member card binding by mapping its root into a seven-slot array, casting each slot to
 * the view type the base constructor expects, and then marking itself dirty so a rebind is
 * requested. Dirty state lives in one long guarded by the instance lock. invalidateAll sets it,
 * hasPendingBindings tests it, and executeBindings clears it without touching any view. The two
 * setters only store their values, so changing them neither marks the binding dirty nor updates
 * the card.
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

public class ItemSearchMemberCardBindingImpl extends ItemSearchMemberCardBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // Slot numbers must match the indexes cast in the private constructor; thumbView, for example,
    // lands in slot 1 and becomes the CardView argument.
    sViewsWithIds.put(R.id.thumbView, 1);
    sViewsWithIds.put(R.id.postCreatorImg, 2);
    sViewsWithIds.put(R.id.imgGroupIcon, 3);
    sViewsWithIds.put(R.id.searchItemContentLayout, 4);
    sViewsWithIds.put(R.id.searchItemOfficialImg, 5);
    sViewsWithIds.put(R.id.searchItemTitleTxt, 6);
  }

  public ItemSearchMemberCardBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
  }
  private ItemSearchMemberCardBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (android.widget.ImageView) bindings[3]
        , (android.widget.ImageView) bindings[2]
        , (android.widget.LinearLayout) bindings[4]
        , (androidx.appcompat.widget.AppCompatImageView) bindings[5]
        , (android.widget.TextView) bindings[6]
        , (android.widget.RelativeLayout) bindings[0]
        , (androidx.cardview.widget.CardView) bindings[1]
        );
    // Resets the root's plain tag to null; setRootTag then attaches this binding to the root view.
    this.searchMemberLayout.setTag(null);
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
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Id 13 goes to the bean setter and 18 to the view model setter; any other id returns false,
    // and a wrong-typed value fails the cast.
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
