/*
 * Exposes the five views of the summary file item, including an icon, a file name, a file size and
 * a time text, with a bindable summary record and summary view model. The static factories inflate
 * item_summary_file_content or adopt a view already built from it, and each ends in
 * ViewDataBinding with that resource id. The subclass returned there assigns every final view
 * field once and implements the setters, and the getters return what was last stored, or null
 * before any store.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

/**
 * Data-binding class for the item_summary_file_content layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class ItemSummaryFileContentBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.LinearLayout summaryFileContentLayout;
    @NonNull
    public final android.widget.ImageView summaryFileImg;
    @NonNull
    public final android.widget.TextView summaryFileNameTxt;
    @NonNull
    public final android.widget.TextView summaryFileSizeTxt;
    @NonNull
    public final android.widget.TextView summaryTimeTxt;

    /**
     * Backing field for the summary record; it is null until the subclass setter or setVariable
     * stores one.
     */
    @Bindable
    protected com.cymevia.securecomm.db.data.SummaryBean mSummaryContentData;

    /**
     * Backing field for the summary view model, read back unchanged by getViewModel.
     */
    @Bindable
    protected com.cymevia.securecomm.ui2.viewmodel.SummaryViewModel mViewModel;

    /**
     * The five views are passed in the order layout, icon, name, size, time. The concrete subclass
     * must cast each one from the array slot its id map assigns, or construction fails at the
     * cast.
     */
    protected ItemSummaryFileContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.LinearLayout summaryFileContentLayout,
        android.widget.ImageView summaryFileImg,
        android.widget.TextView summaryFileNameTxt,
        android.widget.TextView summaryFileSizeTxt,
        android.widget.TextView summaryTimeTxt) {
        super(_bindingComponent, _root, _localFieldCount);
        this.summaryFileContentLayout = summaryFileContentLayout;
        this.summaryFileImg = summaryFileImg;
        this.summaryFileNameTxt = summaryFileNameTxt;
        this.summaryFileSizeTxt = summaryFileSizeTxt;
        this.summaryTimeTxt = summaryTimeTxt;
    }

    /**
     * The subclass implements this by storing the record; null is allowed by the annotation.
     */
    public abstract void setSummaryContentData(@Nullable com.cymevia.securecomm.db.data.SummaryBean summaryContentData);

    @Nullable
    public com.cymevia.securecomm.db.data.SummaryBean getSummaryContentData() {
        return mSummaryContentData;
    }

    public abstract void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.SummaryViewModel viewModel);

    @Nullable
    public com.cymevia.securecomm.ui2.viewmodel.SummaryViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * Default component form. Passing the parent with false applies its layout parameters and
     * leaves attachment to the caller.
     */
    @NonNull
    public static ItemSummaryFileContentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Takes an explicit component object; the result is cast to this binding type for this layout
     * id.
     */
    @NonNull
    @Deprecated
    public static ItemSummaryFileContentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ItemSummaryFileContentBinding>inflateInternal(inflater, R.layout.item_summary_file_content, root, attachToRoot, component);
    }

    /**
     * Inflates with no parent, so the returned root is detached and parent-dependent layout
     * parameters are not applied.
     */
    @NonNull
    public static ItemSummaryFileContentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Detached inflation with a caller-supplied component instead of the default.
     */
    @NonNull
    @Deprecated
    public static ItemSummaryFileContentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<ItemSummaryFileContentBinding>inflateInternal(inflater, R.layout.item_summary_file_content, null, false, component);
    }

    /**
     * Adopts an existing view instead of inflating one, using the default component.
     */
    @NonNull
    public static ItemSummaryFileContentBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The cast assumes the view was inflated from item_summary_file_content.
     */
    @NonNull
    @Deprecated
    public static ItemSummaryFileContentBinding bind(@NonNull View view, @Nullable Object component) {
        return (ItemSummaryFileContentBinding)bind(component, view, R.layout.item_summary_file_content);
    }
}
