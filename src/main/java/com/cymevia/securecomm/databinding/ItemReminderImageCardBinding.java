/*
 * Declares the typed view handles and bindable reminder data for the image-card reminder layout,
 * plus the static entry points that build it or attach to it. The inflate overloads without a
 * component fetch DataBindingUtil's default component and forward to the deprecated overloads.
 * Those overloads pass the layout id to inflateInternal. bind works the same way through the
 * superclass bind and casts the result. A concrete subclass fills the eight view fields through
 * the constructor and implements the two setters, and the getters here read back the protected
 * fields those setters write.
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
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ReminderBean;
import com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel;

public abstract class ItemReminderImageCardBinding extends ViewDataBinding {
    @NonNull
    public final ImageView imgGroupIcon;
    @NonNull
    public final FrameLayout maskLayout;
    @NonNull
    public final ImageView postCreatorImg;
    @NonNull
    public final CardView reminderCardView;
    @NonNull
    public final ImageView reminderImageContent;
    @NonNull
    public final TextView reminderSenderTxt;
    @NonNull
    public final TextView reminderTimeTxt;
    @NonNull
    public final CardView thumbView;
    /**
     * Written by the subclass setter; getReminderData returns whatever was stored last, or null
     * before any call.
     */
    @Bindable
    protected ReminderBean mReminderData;
    @Bindable
    protected ReminderViewModel mViewModel;

    /**
     * Each view argument is assigned once to a final field, so the references stay fixed for the
     * binding's life. _localFieldCount goes to the superclass as the number of observable fields
     * it tracks.
     */
    protected ItemReminderImageCardBinding(Object _bindingComponent, View _root, int _localFieldCount,
        ImageView imgGroupIcon, FrameLayout maskLayout, ImageView postCreatorImg,
        CardView reminderCardView, ImageView reminderImageContent, TextView reminderSenderTxt,
        TextView reminderTimeTxt, CardView thumbView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.imgGroupIcon = imgGroupIcon;
        this.maskLayout = maskLayout;
        this.postCreatorImg = postCreatorImg;
        this.reminderCardView = reminderCardView;
        this.reminderImageContent = reminderImageContent;
        this.reminderSenderTxt = reminderSenderTxt;
        this.reminderTimeTxt = reminderTimeTxt;
        this.thumbView = thumbView;
    }

    /**
     * The concrete binding implements this, and its setVariable also reaches it through a numeric
     * id.
     */
    public abstract void setReminderData(@Nullable ReminderBean reminderData);

    @Nullable
    public ReminderBean getReminderData() {
        return mReminderData;
    }

    public abstract void setViewModel(@Nullable ReminderViewModel viewModel);

    @Nullable
    public ReminderViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static ItemReminderImageCardBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        // Supplies the default component so callers need not pass one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemReminderImageCardBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // attachToRoot decides whether the inflated view is added to root; when it is false, root
        // only supplies layout parameters.
        return ViewDataBinding.<ItemReminderImageCardBinding>inflateInternal(inflater, R.layout.item_reminder_image_card, root, attachToRoot, component);
    }

    @NonNull
    public static ItemReminderImageCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemReminderImageCardBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        // Inflates with no parent and without attaching, so the caller must place the returned
        // root view itself.
        return ViewDataBinding.<ItemReminderImageCardBinding>inflateInternal(inflater, R.layout.item_reminder_image_card, null, false, component);
    }

    @NonNull
    public static ItemReminderImageCardBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemReminderImageCardBinding bind(@NonNull View view,
        @Nullable Object component) {
        // The cast assumes that view was inflated from item_reminder_image_card.
        return (ItemReminderImageCardBinding)bind(component, view, R.layout.item_reminder_image_card);
    }
}
