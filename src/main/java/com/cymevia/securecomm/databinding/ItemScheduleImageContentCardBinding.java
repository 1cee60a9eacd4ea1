/*
 * Holds the views of the item_schedule_image_content_card layout, from the CardView root down to
 * the time text, plus two bindable values: schedule data and a view model. Each value has an
 * abstract setter for the subclass and a getter that returns the stored field. Static inflate and
 * bind methods create or attach the view tree. Overloads without a component pass
 * DataBindingUtil.getDefaultComponent() to deprecated forms, which hand the layout id to
 * ViewDataBinding.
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
 * Data-binding class for the item_schedule_image_content_card layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class ItemScheduleImageContentCardBinding extends ViewDataBinding {

    @NonNull
    public final androidx.cardview.widget.CardView scheduleCardView;
    @NonNull
    public final android.widget.LinearLayout scheduleContentLayout;
    @NonNull
    public final android.widget.ImageView scheduleImageContent;
    @NonNull
    public final android.widget.ImageView scheduleImageLost;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView scheduleTimeTxt;

    /**
     * Protected so the subclass setter can write it directly; it starts null and stays so until
     * setScheduleContentData is called.
     */
    @Bindable
    protected com.cymevia.securecomm.db.data.ScheduleBean mScheduleContentData;

    /**
     * Set only through setViewModel in the subclass; getViewModel returns this same reference.
     */
    @Bindable
    protected com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel mViewModel;

    /**
     * The five views are stored as given, in this parameter order, which the subclass must match
     * when reading its bindings array.
     */
    protected ItemScheduleImageContentCardBinding(Object _bindingComponent, View _root, int _localFieldCount,
        androidx.cardview.widget.CardView scheduleCardView,
        android.widget.LinearLayout scheduleContentLayout,
        android.widget.ImageView scheduleImageContent,
        android.widget.ImageView scheduleImageLost,
        androidx.appcompat.widget.AppCompatTextView scheduleTimeTxt) {
        super(_bindingComponent, _root, _localFieldCount);
        this.scheduleCardView = scheduleCardView;
        this.scheduleContentLayout = scheduleContentLayout;
        this.scheduleImageContent = scheduleImageContent;
        this.scheduleImageLost = scheduleImageLost;
        this.scheduleTimeTxt = scheduleTimeTxt;
    }

    public abstract void setScheduleContentData(@Nullable com.cymevia.securecomm.db.data.ScheduleBean scheduleContentData);

    @Nullable
    public com.cymevia.securecomm.db.data.ScheduleBean getScheduleContentData() {
        return mScheduleContentData;
    }

    /**
     * Both setters may receive null; the getters then return null.
     */
    public abstract void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel viewModel);

    @Nullable
    public com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static ItemScheduleImageContentCardBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // attachToRoot true adds the inflated tree to root. False leaves it detached, with root
        // only giving layout parameters.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemScheduleImageContentCardBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ItemScheduleImageContentCardBinding>inflateInternal(inflater, R.layout.item_schedule_image_content_card, root, attachToRoot, component);
    }

    @NonNull
    public static ItemScheduleImageContentCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemScheduleImageContentCardBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // A null parent and false return a detached tree with no layout parameters from a parent.
        return ViewDataBinding.<ItemScheduleImageContentCardBinding>inflateInternal(inflater, R.layout.item_schedule_image_content_card, null, false, component);
    }

    @NonNull
    public static ItemScheduleImageContentCardBinding bind(@NonNull View view) {
        // Attaches to a view tree already inflated from this layout rather than creating one.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemScheduleImageContentCardBinding bind(@NonNull View view, @Nullable Object component) {
        return (ItemScheduleImageContentCardBinding)bind(component, view, R.layout.item_schedule_image_content_card);
    }
}
