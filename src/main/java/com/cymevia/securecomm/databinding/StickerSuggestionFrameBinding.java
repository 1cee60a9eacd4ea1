/*
 * Declares the typed handle for the sticker_suggestion_frame layout: seven view references set
 * once by the constructor, plus a bindable ChatRoomViewModel slot whose setter a concrete subclass
 * supplies. The static inflate and bind overloads are the ways to obtain one. Overloads without a
 * component argument fetch DataBindingUtil's default component and delegate to the
 * component-taking variants. Those variants hand the layout id to ViewDataBinding, which inflates
 * or binds the tree and builds the concrete binding.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel;

public abstract class StickerSuggestionFrameBinding extends ViewDataBinding {

    @NonNull
    public final RelativeLayout framePreviewSuggestion;

    @NonNull
    public final RelativeLayout frameStickerSuggestion;

    @NonNull
    public final ImageButton imgClosePreviewSuggestion;

    @NonNull
    public final ImageView imgPreviewSuggestion;

    @NonNull
    public final ViewPager pagerStickerSuggestion;

    @NonNull
    public final LinearLayout stickerSuggestionDots;

    /**
     * Root of the layout; the concrete subclass fills it from slot 0 of its bindings array.
     */
    @NonNull
    public final RelativeLayout stickerSuggestionMainFrame;

    @Bindable
    protected ChatRoomViewModel mViewModel;

    /**
     * _localFieldCount tells the base class how many observable fields to track. The view
     * arguments come in alphabetical order of field name and must line up with the assignments
     * below, since several share the RelativeLayout type and a swap would still compile.
     */
    protected StickerSuggestionFrameBinding(Object _bindingComponent, View _root, int _localFieldCount,
        RelativeLayout framePreviewSuggestion, RelativeLayout frameStickerSuggestion,
        ImageButton imgClosePreviewSuggestion, ImageView imgPreviewSuggestion,
        ViewPager pagerStickerSuggestion, LinearLayout stickerSuggestionDots,
        RelativeLayout stickerSuggestionMainFrame) {
        super(_bindingComponent, _root, _localFieldCount);
        this.framePreviewSuggestion = framePreviewSuggestion;
        this.frameStickerSuggestion = frameStickerSuggestion;
        this.imgClosePreviewSuggestion = imgClosePreviewSuggestion;
        this.imgPreviewSuggestion = imgPreviewSuggestion;
        this.pagerStickerSuggestion = pagerStickerSuggestion;
        this.stickerSuggestionDots = stickerSuggestionDots;
        this.stickerSuggestionMainFrame = stickerSuggestionMainFrame;
    }

    /**
     * The concrete subclass stores the model in mViewModel without requesting a rebind.
     */
    public abstract void setViewModel(@Nullable ChatRoomViewModel viewModel);

    @Nullable
    public ChatRoomViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static StickerSuggestionFrameBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot) {
        // Passes root and attachToRoot through unchanged; with attachToRoot true the inflated tree
        // is added to root.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static StickerSuggestionFrameBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // inflateInternal inflates R.layout.sticker_suggestion_frame and returns the binding built
        // for it; a null root leaves the tree unattached and without layout params from a parent.
        return ViewDataBinding.<StickerSuggestionFrameBinding>inflateInternal(inflater, R.layout.sticker_suggestion_frame, root, attachToRoot, component);
    }

    @NonNull
    public static StickerSuggestionFrameBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static StickerSuggestionFrameBinding inflate(@NonNull LayoutInflater inflater,
        @Nullable Object component) {
        // Uses no parent and attachToRoot false, so the returned tree is detached and the caller
        // must add its root to a hierarchy.
        return ViewDataBinding.<StickerSuggestionFrameBinding>inflateInternal(inflater, R.layout.sticker_suggestion_frame, null, false, component);
    }

    public static StickerSuggestionFrameBinding bind(@NonNull View view) {
        // Wraps an already inflated view instead of inflating a new one.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static StickerSuggestionFrameBinding bind(@NonNull View view, @Nullable Object component) {
        // The view is expected to be the root of a sticker_suggestion_frame tree; the base result
        // is cast to this type.
        return (StickerSuggestionFrameBinding)bind(component, view, R.layout.sticker_suggestion_frame);
    }
}
