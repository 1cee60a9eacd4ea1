/*
 * Binds the activity_chat_room2 layout: each view with an id becomes a public final field, and a
 * bindable ChatRoomViewModel variable is held alongside them. Views that are included layouts
 * arrive as their own binding objects, and the constructor registers each with setContainedBinding
 * so it is attached to this binding as its parent. All inflate and bind entry points end in
 * ViewDataBinding.inflateInternal or the base bind call with the same layout id, using
 * DataBindingUtil's default component when the caller supplies none.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel;

public abstract class ActivityChatRoom2Binding extends ViewDataBinding {

    @Bindable
    protected ChatRoomViewModel mViewModel;
    @NonNull
    public final FrameLayout bottomSheet;
    /**
     * Fields typed as a binding class are included layouts; each one is registered in the
     * constructor, unlike plain view fields such as bottomSheet.
     */
    @NonNull
    public final ItemScrollToBottomBinding btnScrollToBottom;
    @NonNull
    public final CallFeatureLayoutBinding callFeatureLayout;
    @NonNull
    public final ChatFunctionFrameBinding chatFunctionFrame;
    @NonNull
    public final ChatRoomAppbarBinding chatRoomAppBar;
    /**
     * A plain View, not a binding, so the constructor makes no setContainedBinding call for it.
     */
    @NonNull
    public final View chatRoomGoBackToReply;
    @NonNull
    public final ItemIsTypingBinding chatRoomIsTyping;
    @NonNull
    public final ChatRoomListMessageLayoutBinding chatRoomListMessageFrame;
    @NonNull
    public final FrameLayout chatWebViewFrame;
    @NonNull
    public final ConstraintLayout chatWebViewLayout;
    @NonNull
    public final RelativeLayout chatroomDateLayout;
    @NonNull
    public final TextView chatroomDateTxt;
    @NonNull
    public final LinearLayout contactAddBlockLayout;
    @NonNull
    public final Button contactAddBtn;
    @NonNull
    public final View contactBlankSpace;
    @NonNull
    public final Button contactBlockBtn;
    @NonNull
    public final ImageButton fontSizePrompt2CloseImg;
    @NonNull
    public final RelativeLayout fontSizePrompt2Layout;
    @NonNull
    public final TextView fontSizePrompt2Txt;
    @NonNull
    public final RelativeLayout fontSizePromptLayout;
    @NonNull
    public final TextView fontSizePromptTxt;
    @NonNull
    public final FrameLayout fontSizeSelectBar;
    @NonNull
    public final FrameLayout fragmentContainer;
    @NonNull
    public final ItemGroupMemberFolderBinding groupMemberFolder;
    /**
     * Lottie animation view, held like any other plain view.
     */
    @NonNull
    public final LottieAnimationView lottieAnimationView;
    @NonNull
    public final MainFunctionFrameBinding mainFunctionFrame;
    @NonNull
    public final RelativeLayout mainLayout;
    @NonNull
    public final NetworkUnstableLayoutBinding networkUnstableLayout;
    @NonNull
    public final ItemPostMessageFolderBinding postMessageFolder;
    @NonNull
    public final ImageView recordLockImg;
    @NonNull
    public final CoordinatorLayout rootLayout;
    @NonNull
    public final FrameLayout searchResultContainer;
    @NonNull
    public final ImageButton slideImgBtn;
    @NonNull
    public final FrameLayout stickerLayout;
    @NonNull
    public final StickerSuggestionFrameBinding stickerSuggestionMainFrame;
    @NonNull
    public final WebView webViewLayout;

    /**
     * _localFieldCount tells the base class how many observable local fields to track; the long
     * parameter list follows the field order, and every value is assigned exactly once.
     */
    protected ActivityChatRoom2Binding(Object _bindingComponent, View _root, int _localFieldCount,
        FrameLayout bottomSheet, ItemScrollToBottomBinding btnScrollToBottom,
        CallFeatureLayoutBinding callFeatureLayout, ChatFunctionFrameBinding chatFunctionFrame,
        ChatRoomAppbarBinding chatRoomAppBar, View chatRoomGoBackToReply,
        ItemIsTypingBinding chatRoomIsTyping, ChatRoomListMessageLayoutBinding chatRoomListMessageFrame,
        FrameLayout chatWebViewFrame, ConstraintLayout chatWebViewLayout,
        RelativeLayout chatroomDateLayout, TextView chatroomDateTxt,
        LinearLayout contactAddBlockLayout, Button contactAddBtn, View contactBlankSpace,
        Button contactBlockBtn, ImageButton fontSizePrompt2CloseImg,
        RelativeLayout fontSizePrompt2Layout, TextView fontSizePrompt2Txt,
        RelativeLayout fontSizePromptLayout, TextView fontSizePromptTxt,
        FrameLayout fontSizeSelectBar, FrameLayout fragmentContainer,
        ItemGroupMemberFolderBinding groupMemberFolder, LottieAnimationView lottieAnimationView,
        MainFunctionFrameBinding mainFunctionFrame, RelativeLayout mainLayout,
        NetworkUnstableLayoutBinding networkUnstableLayout, ItemPostMessageFolderBinding postMessageFolder,
        ImageView recordLockImg, CoordinatorLayout rootLayout, FrameLayout searchResultContainer,
        ImageButton slideImgBtn, FrameLayout stickerLayout,
        StickerSuggestionFrameBinding stickerSuggestionMainFrame, WebView webViewLayout) {
        // The superclass constructor runs first, so the base class already holds the root view
        // before any child binding is registered.
        super(_bindingComponent, _root, _localFieldCount);
        this.bottomSheet = bottomSheet;
        this.btnScrollToBottom = btnScrollToBottom;
        // setContainedBinding links the child binding to this one as its container; it is called
        // for eleven included layouts, each right after its field is set.
        setContainedBinding(this.btnScrollToBottom);
        this.callFeatureLayout = callFeatureLayout;
        setContainedBinding(this.callFeatureLayout);
        this.chatFunctionFrame = chatFunctionFrame;
        setContainedBinding(this.chatFunctionFrame);
        this.chatRoomAppBar = chatRoomAppBar;
        setContainedBinding(this.chatRoomAppBar);
        this.chatRoomGoBackToReply = chatRoomGoBackToReply;
        this.chatRoomIsTyping = chatRoomIsTyping;
        setContainedBinding(this.chatRoomIsTyping);
        this.chatRoomListMessageFrame = chatRoomListMessageFrame;
        setContainedBinding(this.chatRoomListMessageFrame);
        this.chatWebViewFrame = chatWebViewFrame;
        this.chatWebViewLayout = chatWebViewLayout;
        this.chatroomDateLayout = chatroomDateLayout;
        this.chatroomDateTxt = chatroomDateTxt;
        this.contactAddBlockLayout = contactAddBlockLayout;
        this.contactAddBtn = contactAddBtn;
        this.contactBlankSpace = contactBlankSpace;
        this.contactBlockBtn = contactBlockBtn;
        this.fontSizePrompt2CloseImg = fontSizePrompt2CloseImg;
        this.fontSizePrompt2Layout = fontSizePrompt2Layout;
        this.fontSizePrompt2Txt = fontSizePrompt2Txt;
        this.fontSizePromptLayout = fontSizePromptLayout;
        this.fontSizePromptTxt = fontSizePromptTxt;
        this.fontSizeSelectBar = fontSizeSelectBar;
        this.fragmentContainer = fragmentContainer;
        this.groupMemberFolder = groupMemberFolder;
        setContainedBinding(this.groupMemberFolder);
        this.lottieAnimationView = lottieAnimationView;
        this.mainFunctionFrame = mainFunctionFrame;
        setContainedBinding(this.mainFunctionFrame);
        this.mainLayout = mainLayout;
        this.networkUnstableLayout = networkUnstableLayout;
        setContainedBinding(this.networkUnstableLayout);
        this.postMessageFolder = postMessageFolder;
        setContainedBinding(this.postMessageFolder);
        this.recordLockImg = recordLockImg;
        this.rootLayout = rootLayout;
        this.searchResultContainer = searchResultContainer;
        this.slideImgBtn = slideImgBtn;
        this.stickerLayout = stickerLayout;
        this.stickerSuggestionMainFrame = stickerSuggestionMainFrame;
        setContainedBinding(this.stickerSuggestionMainFrame);
        this.webViewLayout = webViewLayout;
    }

    public abstract void setViewModel(@Nullable ChatRoomViewModel viewModel);

    @Nullable
    public ChatRoomViewModel getViewModel() {
        // Returns the stored variable directly, null before one is set.
        return mViewModel;
    }

    @NonNull
    public static ActivityChatRoom2Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Convenience form passing DataBindingUtil's default component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Deprecated form taking an explicit component; inflates activity_chat_room2 under root,
     * attaching only when attachToRoot is true.
     */
    @NonNull
    @Deprecated
    public static ActivityChatRoom2Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ActivityChatRoom2Binding>inflateInternal(inflater, R.layout.activity_chat_room2, root, attachToRoot, component);
    }

    @NonNull
    public static ActivityChatRoom2Binding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, using the default component.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityChatRoom2Binding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // root is null and attachToRoot is false, so the returned binding's root view is detached
        // and the caller has to add it to a parent.
        return ViewDataBinding.<ActivityChatRoom2Binding>inflateInternal(inflater, R.layout.activity_chat_room2, null, false, component);
    }

    @NonNull
    public static ActivityChatRoom2Binding bind(@NonNull View view) {
        // Wraps an already inflated view instead of inflating a new one.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityChatRoom2Binding bind(@NonNull View view, @Nullable Object component) {
        // The cast expects the view to come from activity_chat_room2, the layout id passed along.
        return (ActivityChatRoom2Binding)bind(component, view, R.layout.activity_chat_room2);
    }
}
