/*
 * Binds the transaction detail screen to a PayViewModel and exposes its views as final fields.
 * These are paired title and value text views for address, amount, date, fee, status, token,
 * transaction id and type, plus a CardView status dot, the app bar and toolbar, and one included
 * layout bound as ItemPayTransferConfirmTransactionBinding. Instances come from the static inflate
 * and bind methods, each of which passes the activity_pay_transaction_detail layout id to the
 * library. A concrete subclass must implement setViewModel and supply every view to the
 * constructor. The included binding is linked to this one as its container as soon as it is
 * assigned.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.pay.PayViewModel;

public abstract class ActivityPayTransactionDetailBinding extends ViewDataBinding {

    /**
     * The current model, read through getViewModel and set by the subclass.
     */
    @Bindable
    protected PayViewModel mViewModel;

    /**
     * Twenty view arguments follow the three base-class ones, in alphabetical field order. A
     * subclass must pass them in exactly this order: many share the AppCompatTextView type, so a
     * swap would compile but bind the wrong view.
     */
    protected ActivityPayTransactionDetailBinding(Object _bindingComponent, View _root,
            int _localFieldCount, AppCompatTextView addressText, AppCompatTextView addressTitleText,
            AppCompatTextView amountText, AppCompatTextView amountTitleText, AppBarLayout appBar,
            AppCompatTextView dateText, AppCompatTextView dateTitleText,
            AppCompatTextView feeText, AppCompatTextView feeTitleText,
            ItemPayTransferConfirmTransactionBinding payTransactionInfo, CardView statusDot,
            AppCompatTextView statusText, AppCompatTextView statusTitleText,
            AppCompatTextView tokenText, AppCompatTextView tokenTitleText, Toolbar toolbar,
            AppCompatTextView transactionIdText, AppCompatTextView transactionIdTitleText,
            AppCompatTextView typeText, AppCompatTextView typeTitleText) {
        super(_bindingComponent, _root, _localFieldCount);
        this.addressText = addressText;
        this.addressTitleText = addressTitleText;
        this.amountText = amountText;
        this.amountTitleText = amountTitleText;
        this.appBar = appBar;
        this.dateText = dateText;
        this.dateTitleText = dateTitleText;
        this.feeText = feeText;
        this.feeTitleText = feeTitleText;
        this.payTransactionInfo = payTransactionInfo;
        // Links the included transaction info binding to this one, so its rebind requests go
        // through this binding.
        setContainedBinding(this.payTransactionInfo);
        this.statusDot = statusDot;
        this.statusText = statusText;
        this.statusTitleText = statusTitleText;
        this.tokenText = tokenText;
        this.tokenTitleText = tokenTitleText;
        this.toolbar = toolbar;
        this.transactionIdText = transactionIdText;
        this.transactionIdTitleText = transactionIdTitleText;
        this.typeText = typeText;
        this.typeTitleText = typeTitleText;
    }

    public abstract void setViewModel(@Nullable PayViewModel viewModel);

    @Nullable
    public PayViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static ActivityPayTransactionDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates with DataBindingUtil's default component, keeping the caller's parent and
        // attach flag.
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityPayTransactionDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Passing a component lets the caller supply its own binding adapters for this layout.
        return androidx.databinding.ViewDataBinding.<ActivityPayTransactionDetailBinding>inflateInternal(inflater, R.layout.activity_pay_transaction_detail, root, attachToRoot, component);
    }

    @NonNull
    public static ActivityPayTransactionDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent; the caller must attach the returned root.
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityPayTransactionDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return androidx.databinding.ViewDataBinding.<ActivityPayTransactionDetailBinding>inflateInternal(inflater, R.layout.activity_pay_transaction_detail, null, false, component);
    }

    public static ActivityPayTransactionDetailBinding bind(@NonNull View view) {
        // Uses the default component to look up the binding for an already inflated view.
        return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivityPayTransactionDetailBinding bind(@NonNull View view,
            @Nullable Object component) {
        // The cast assumes the view was inflated from activity_pay_transaction_detail.
        return (ActivityPayTransactionDetailBinding)bind(component, view, R.layout.activity_pay_transaction_detail);
    }

    @NonNull
    public final AppCompatTextView addressText;

    @NonNull
    public final AppCompatTextView addressTitleText;

    @NonNull
    public final AppCompatTextView amountText;

    @NonNull
    public final AppCompatTextView amountTitleText;

    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final AppCompatTextView dateText;

    @NonNull
    public final AppCompatTextView dateTitleText;

    @NonNull
    public final AppCompatTextView feeText;

    @NonNull
    public final AppCompatTextView feeTitleText;

    /**
     * Included sub-layout; its own views are reached through this nested binding.
     */
    @NonNull
    public final ItemPayTransferConfirmTransactionBinding payTransactionInfo;

    /**
     * Status indicator drawn as a CardView; this class sets no state on it.
     */
    @NonNull
    public final CardView statusDot;

    /**
     * Value text for the status row, shown beside statusTitleText.
     */
    @NonNull
    public final AppCompatTextView statusText;

    @NonNull
    public final AppCompatTextView statusTitleText;

    @NonNull
    public final AppCompatTextView tokenText;

    @NonNull
    public final AppCompatTextView tokenTitleText;

    @NonNull
    public final Toolbar toolbar;

    /**
     * Value text for the transaction id row, paired with transactionIdTitleText.
     */
    @NonNull
    public final AppCompatTextView transactionIdText;

    @NonNull
    public final AppCompatTextView transactionIdTitleText;

    @NonNull
    public final AppCompatTextView typeText;

    @NonNull
    public final AppCompatTextView typeTitleText;
}
