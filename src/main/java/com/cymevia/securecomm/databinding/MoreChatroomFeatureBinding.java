/*
 * Abstract data binding for the more_chatroom_feature layout, holding final references to its
 * views and a chat room view model. The views come in eight groups numbered 6 to 13, each an
 * ImageButton, a RelativeLayout and a TextView, plus two LinearLayouts. Every reference arrives
 * through the constructor, and none is a nested binding, so nothing is registered with
 * setContainedBinding. The inflate and bind factories resolve the layout resource and return the
 * subclass instance built through ViewDataBinding, and setViewModel is left to that subclass.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel;

public abstract class MoreChatroomFeatureBinding extends ViewDataBinding {
    /**
     * Fields are declared in alphabetical order, so the groups numbered 10 to 13 come before 6 to
     * 9. The constructor parameters use the same order.
     */
    @NonNull
    public final ImageButton feature10Img;

    @NonNull
    public final RelativeLayout feature10Layout;

    @NonNull
    public final TextView feature10Title;

    /**
     * One of two LinearLayout fields. Unlike the per-feature RelativeLayout fields, it is not tied
     * to a single number.
     */
    @NonNull
    public final LinearLayout feature10To13Layout;

    @NonNull
    public final ImageButton feature11Img;

    @NonNull
    public final RelativeLayout feature11Layout;

    @NonNull
    public final TextView feature11Title;

    @NonNull
    public final ImageButton feature12Img;

    @NonNull
    public final RelativeLayout feature12Layout;

    @NonNull
    public final TextView feature12Title;

    @NonNull
    public final ImageButton feature13Img;

    @NonNull
    public final RelativeLayout feature13Layout;

    @NonNull
    public final TextView feature13Title;

    @NonNull
    public final ImageButton feature6Img;

    @NonNull
    public final RelativeLayout feature6Layout;

    @NonNull
    public final TextView feature6Title;

    @NonNull
    public final LinearLayout feature6To9Layout;

    @NonNull
    public final ImageButton feature7Img;

    @NonNull
    public final RelativeLayout feature7Layout;

    @NonNull
    public final TextView feature7Title;

    @NonNull
    public final ImageButton feature8Img;

    @NonNull
    public final RelativeLayout feature8Layout;

    @NonNull
    public final TextView feature8Title;

    @NonNull
    public final ImageButton feature9Img;

    @NonNull
    public final RelativeLayout feature9Layout;

    @NonNull
    public final TextView feature9Title;

    @Bindable
    protected ChatRoomViewModel mViewModel;

    /**
     * Stores all 26 views unchanged. Many parameters share a type, such as the eight TextView
     * titles, so swapping two of them compiles but wires the wrong view.
     */
    protected MoreChatroomFeatureBinding(Object _bindingComponent, View _root, int _localFieldCount,
            ImageButton feature10Img, RelativeLayout feature10Layout, TextView feature10Title,
            LinearLayout feature10To13Layout, ImageButton feature11Img, RelativeLayout feature11Layout,
            TextView feature11Title, ImageButton feature12Img, RelativeLayout feature12Layout,
            TextView feature12Title, ImageButton feature13Img, RelativeLayout feature13Layout,
            TextView feature13Title, ImageButton feature6Img, RelativeLayout feature6Layout, TextView feature6Title,
            LinearLayout feature6To9Layout, ImageButton feature7Img, RelativeLayout feature7Layout,
            TextView feature7Title, ImageButton feature8Img, RelativeLayout feature8Layout, TextView feature8Title,
            ImageButton feature9Img, RelativeLayout feature9Layout, TextView feature9Title) {
        // _localFieldCount goes straight to ViewDataBinding, which sizes its local field listener
        // table from it.
        super(_bindingComponent, _root, _localFieldCount);
        this.feature10Img = feature10Img;
        this.feature10Layout = feature10Layout;
        this.feature10Title = feature10Title;
        this.feature10To13Layout = feature10To13Layout;
        this.feature11Img = feature11Img;
        this.feature11Layout = feature11Layout;
        this.feature11Title = feature11Title;
        this.feature12Img = feature12Img;
        this.feature12Layout = feature12Layout;
        this.feature12Title = feature12Title;
        this.feature13Img = feature13Img;
        this.feature13Layout = feature13Layout;
        this.feature13Title = feature13Title;
        this.feature6Img = feature6Img;
        this.feature6Layout = feature6Layout;
        this.feature6Title = feature6Title;
        this.feature6To9Layout = feature6To9Layout;
        this.feature7Img = feature7Img;
        this.feature7Layout = feature7Layout;
        this.feature7Title = feature7Title;
        this.feature8Img = feature8Img;
        this.feature8Layout = feature8Layout;
        this.feature8Title = feature8Title;
        this.feature9Img = feature9Img;
        this.feature9Layout = feature9Layout;
        this.feature9Title = feature9Title;
    }

    /**
     * Implemented by the concrete subclass, which decides whether setting the model schedules a
     * rebind.
     */
    public abstract void setViewModel(@Nullable ChatRoomViewModel viewModel);

    @Nullable
    public ChatRoomViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * Uses the default DataBindingComponent and delegates to the four-argument overload.
     */
    @NonNull
    public static MoreChatroomFeatureBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static MoreChatroomFeatureBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
            boolean attachToRoot, @Nullable Object component) {
        // inflateInternal inflates R.layout.more_chatroom_feature into root, attaching only when
        // attachToRoot is true, and returns the binding created for it.
        return ViewDataBinding.<MoreChatroomFeatureBinding>inflateInternal(inflater, R.layout.more_chatroom_feature, root, attachToRoot, component);
    }

    @NonNull
    public static MoreChatroomFeatureBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attachment, through the two-argument overload below.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static MoreChatroomFeatureBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // With a null root, a parent's layout params are not applied to the inflated root at
        // inflate time.
        return ViewDataBinding.<MoreChatroomFeatureBinding>inflateInternal(inflater, R.layout.more_chatroom_feature, null, false, component);
    }

    /**
     * For a view already inflated from more_chatroom_feature, using the default component.
     */
    public static MoreChatroomFeatureBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static MoreChatroomFeatureBinding bind(@NonNull View view, @Nullable Object component) {
        // Looks up or creates the binding for the existing view by layout id, then casts it to
        // this type.
        return (MoreChatroomFeatureBinding)bind(component, view, R.layout.more_chatroom_feature);
    }
}
