/*
 * Exposes the four views of the summary contact item, including a user image, a user name and a
 * time text, together with a bindable summary record and summary view model. The static factories
 * either inflate item_summary_contact_content or wrap a view already inflated from it, and all of
 * them go through ViewDataBinding with that resource id. The concrete subclass fills the final
 * view fields once in its constructor and implements the two setters; the getters here return what
 * was last stored.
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
 * Data-binding class for the item_summary_contact_content layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class ItemSummaryContactContentBinding extends ViewDataBinding {

    @NonNull
    public final androidx.appcompat.widget.AppCompatImageView reminderContactUserImg;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView reminderContactUserNameTxt;
    @NonNull
    public final android.widget.LinearLayout summaryContactContentLayout;
    @NonNull
    public final android.widget.TextView summaryTimeTxt;

    /**
     * Backing field for the summary record; it is null until set, and getSummaryContentData
     * returns it as is.
     */
    @Bindable
    protected com.cymevia.securecomm.db.data.SummaryBean mSummaryContentData;

    /**
     * Backing field for the view model, shared in type with the other summary item bindings.
     */
    @Bindable
    protected com.cymevia.securecomm.ui2.viewmodel.SummaryViewModel mViewModel;

    /**
     * Parameters run image, name, layout, time, but the subclass's id map puts them in slots 2, 3,
     * 1 and 4. Each argument therefore has to be cast from its own slot, not taken in order.
     */
    protected ItemSummaryContactContentBinding(Object _bindingComponent, View _root, int _localFieldCount,
        androidx.appcompat.widget.AppCompatImageView reminderContactUserImg,
        androidx.appcompat.widget.AppCompatTextView reminderContactUserNameTxt,
        android.widget.LinearLayout summaryContactContentLayout,
        android.widget.TextView summaryTimeTxt) {
        super(_bindingComponent, _root, _localFieldCount);
        this.reminderContactUserImg = reminderContactUserImg;
        this.reminderContactUserNameTxt = reminderContactUserNameTxt;
        this.summaryContactContentLayout = summaryContactContentLayout;
        this.summaryTimeTxt = summaryTimeTxt;
    }

    /**
     * The subclass stores the record here, and setVariable reaches this setter for the summary
     * content id.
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
     * Pass the parent with false to get correct layout parameters while leaving attachment to the
     * caller. The default component is used.
     */
    @NonNull
    public static ItemSummaryContactContentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Variant that takes a component object, passed through to the binding in place of the default
     * one.
     */
    @NonNull
    @Deprecated
    public static ItemSummaryContactContentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ItemSummaryContactContentBinding>inflateInternal(inflater, R.layout.item_summary_contact_content, root, attachToRoot, component);
    }

    /**
     * Inflates with no parent, so the view is returned detached and parent-based layout parameters
     * are ignored.
     */
    @NonNull
    public static ItemSummaryContactContentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Detached inflation as above, with a caller-supplied component.
     */
    @NonNull
    @Deprecated
    public static ItemSummaryContactContentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<ItemSummaryContactContentBinding>inflateInternal(inflater, R.layout.item_summary_contact_content, null, false, component);
    }

    /**
     * Wraps an existing view from this layout using the default component; nothing is inflated.
     */
    @NonNull
    public static ItemSummaryContactContentBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The result is cast to this type, which holds only for views built from
     * item_summary_contact_content.
     */
    @NonNull
    @Deprecated
    public static ItemSummaryContactContentBinding bind(@NonNull View view, @Nullable Object component) {
        return (ItemSummaryContactContentBinding)bind(component, view, R.layout.item_summary_contact_content);
    }
}
