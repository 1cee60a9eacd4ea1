/*
 * Declares the nine view fields and the static factories for the item_pay_history layout. Every
 * inflate and bind overload resolves to ViewDataBinding.inflateInternal or ViewDataBinding.bind
 * with R.layout.item_pay_history, and the result is cast to this type. The overloads that take no
 * component pass DataBindingUtil.getDefaultComponent(). The protected constructor receives views
 * that a subclass has already located, so the fields cannot change afterward.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

/**
 * Data-binding class for the item_pay_history layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class ItemPayHistoryBinding extends ViewDataBinding {

    /**
     * Besides the text fields, the layout holds a member thumbnail and a transfer icon image, a
     * CardView named statusDot, and the RelativeLayout transactionLayout.
     */
    @NonNull
    public final android.widget.TextView displayNameText;
    @NonNull
    public final android.widget.ImageView imgMemberThumb;
    @NonNull
    public final android.widget.ImageView imgTransferIcon;
    @NonNull
    public final android.widget.TextView monthText;
    @NonNull
    public final androidx.cardview.widget.CardView statusDot;
    @NonNull
    public final android.widget.TextView statusText;
    @NonNull
    public final android.widget.TextView timeText;
    @NonNull
    public final android.widget.TextView tokenText;
    @NonNull
    public final android.widget.RelativeLayout transactionLayout;

    /**
     * The views must be passed in this parameter order, which is alphabetical by field name. A
     * subclass that maps views by id has to reorder its slots to match.
     */
    protected ItemPayHistoryBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.TextView displayNameText,
        android.widget.ImageView imgMemberThumb,
        android.widget.ImageView imgTransferIcon,
        android.widget.TextView monthText,
        androidx.cardview.widget.CardView statusDot,
        android.widget.TextView statusText,
        android.widget.TextView timeText,
        android.widget.TextView tokenText,
        android.widget.RelativeLayout transactionLayout) {
        // _localFieldCount is how many observable fields the parent tracks for change callbacks.
        super(_bindingComponent, _root, _localFieldCount);
        // Each field is final, so this assignment is the only time it is set. A null view from a
        // missing id would stay null despite @NonNull.
        this.displayNameText = displayNameText;
        this.imgMemberThumb = imgMemberThumb;
        this.imgTransferIcon = imgTransferIcon;
        this.monthText = monthText;
        this.statusDot = statusDot;
        this.statusText = statusText;
        this.timeText = timeText;
        this.tokenText = tokenText;
        this.transactionLayout = transactionLayout;
    }

    @NonNull
    public static ItemPayHistoryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Passes the default component through. If attachToRoot is true, the view is added to
        // root.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayHistoryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // root, when non-null, also provides the layout parameters for the inflated view.
        return ViewDataBinding.<ItemPayHistoryBinding>inflateInternal(inflater, R.layout.item_pay_history, root, attachToRoot, component);
    }

    @NonNull
    public static ItemPayHistoryBinding inflate(@NonNull LayoutInflater inflater) {
        // This form uses no parent, so the caller must attach the returned root view.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayHistoryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // A null parent with false yields a detached view without parent layout parameters.
        return ViewDataBinding.<ItemPayHistoryBinding>inflateInternal(inflater, R.layout.item_pay_history, null, false, component);
    }

    @NonNull
    public static ItemPayHistoryBinding bind(@NonNull View view) {
        // view must be the root of an inflated item_pay_history layout.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayHistoryBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast assumes the binding for R.layout.item_pay_history is this type. If the view
        // already carries a binding, that existing binding is returned.
        return (ItemPayHistoryBinding)bind(component, view, R.layout.item_pay_history);
    }
}
