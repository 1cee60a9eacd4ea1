/*
 * Declares the typed handle for the summary card layout. It holds nine public view references set
 * once in the constructor and two bindable values: the SummaryItemBean shown by the card and a
 * SummaryViewModel. Their setters are left to subclasses, and the getters here return what those
 * setters stored. Callers get instances from the static inflate and bind factories, which pass
 * R.layout.item_summary_card to the data-binding library and cast the result.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.SummaryItemBean;
import com.cymevia.securecomm.ui2.viewmodel.SummaryViewModel;

/**
 * Subclasses supply both setters. Until a setter runs, its getter returns null, the field's
 * default.
 */
public abstract class ItemSummaryCardBinding extends ViewDataBinding {
    @NonNull
    public final ImageView imgGroupIcon;
    @NonNull
    public final FrameLayout maskLayout;
    @NonNull
    public final ImageView postCreatorImg;
    @NonNull
    public final CardView summaryCardView;
    @NonNull
    public final ConstraintLayout summaryConsLayout;
    @NonNull
    public final RecyclerView summaryContentView;
    @NonNull
    public final ImageView summaryExpandImg;
    @NonNull
    public final TextView summarySenderTxt;
    @NonNull
    public final CardView thumbView;
    /**
     * The summary item shown by the card, written by the subclass's setSummaryItemData.
     */
    @Bindable
    protected SummaryItemBean mSummaryItemData;
    /**
     * Second bindable value, null until setViewModel stores one.
     */
    @Bindable
    protected SummaryViewModel mViewModel;

    /**
     * The base class receives only the component, the root and the count of observed fields. The
     * nine views arrive already resolved and are assigned to the fields below.
     */
    protected ItemSummaryCardBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageView imgGroupIcon
        , FrameLayout maskLayout
        , ImageView postCreatorImg
        , CardView summaryCardView
        , ConstraintLayout summaryConsLayout
        , RecyclerView summaryContentView
        , ImageView summaryExpandImg
        , TextView summarySenderTxt
        , CardView thumbView
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.imgGroupIcon = imgGroupIcon;
        this.maskLayout = maskLayout;
        this.postCreatorImg = postCreatorImg;
        this.summaryCardView = summaryCardView;
        this.summaryConsLayout = summaryConsLayout;
        this.summaryContentView = summaryContentView;
        this.summaryExpandImg = summaryExpandImg;
        this.summarySenderTxt = summarySenderTxt;
        this.thumbView = thumbView;
    }

    /**
     * Subclasses decide what storing a new item triggers, such as marking the binding dirty.
     */
    public abstract void setSummaryItemData(@Nullable SummaryItemBean SummaryItemData);

    @Nullable
    public SummaryItemBean getSummaryItemData() {
        return mSummaryItemData;
    }
    public abstract void setViewModel(@Nullable SummaryViewModel ViewModel);

    @Nullable
    public SummaryViewModel getViewModel() {
        return mViewModel;
    }
    /**
     * Convenience overload that supplies the library's default component.
     */
    @NonNull
    public static ItemSummaryCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemSummaryCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot true, the card is added to root. With false, it stays detached but is
        // still given root's layout params.
        return ViewDataBinding.<ItemSummaryCardBinding>inflateInternal(inflater, R.layout.item_summary_card, root, attachToRoot, component);
    }
    @NonNull
    public static ItemSummaryCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemSummaryCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // With no parent, the card is created detached and without parent layout params.
        return ViewDataBinding.<ItemSummaryCardBinding>inflateInternal(inflater, R.layout.item_summary_card, null, false, component);
    }
    @NonNull
    public static ItemSummaryCardBinding bind(@NonNull View view) {
        return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemSummaryCardBinding bind(@NonNull View view, @Nullable Object component) {
        // Wraps a view that is already inflated. The cast assumes the view came from
        // item_summary_card.
        return (ItemSummaryCardBinding)bind(component, view, R.layout.item_summary_card);
    }
}
