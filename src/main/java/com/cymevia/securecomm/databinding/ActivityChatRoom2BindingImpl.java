/*
 * Connects the chat-room activity layout to its view fields and to eleven bindings for layouts
 * included inside it, then keeps those child bindings in step with this one. The static tables
 * tell mapBindings which slot of a 36-entry array each view or included binding lands in, and the
 * private constructor hands those slots to the base class. A dirty-flag word, guarded by
 * synchronizing on this object, records pending work: each of the eleven children owns one bit,
 * set by its change callback, and executeBindings clears the word before running every child's
 * pending bindings. Invalidation, pending checks and the lifecycle owner all fan out to the same
 * eleven children.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ActivityChatRoom2BindingImpl extends ActivityChatRoom2Binding  {

    /**
     * Describes where the included layouts sit in the view tree; it is read only by mapBindings in
     * the public constructor.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // 36 is the size of the bindings array: slot 0 is the root CoordinatorLayout and slot 1
        // the RelativeLayout that holds the includes, matching the casts in the private
        // constructor.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(36);
        // The eleven layouts are included under the view in slot 1. The three arrays run in
        // parallel, so the name at position k goes to slot 3 + k and is inflated from the layout
        // id at position k; for example, item_is_typing at position 4 goes to slot 7. The arrays
        // must keep the same length and order.
        sIncludes.setIncludes(1, 
            new String[] {"chat_room_appbar", "chat_function_frame", "main_function_frame", "chat_room_list_message_layout", "item_is_typing", "item_scroll_to_bottom", "sticker_suggestion_frame", "network_unstable_layout", "call_feature_layout", "item_post_message_folder", "item_group_member_folder"},
            new int[] {3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13},
            new int[] {com.cymevia.securecomm.R.layout.chat_room_appbar, com.cymevia.securecomm.R.layout.chat_function_frame, com.cymevia.securecomm.R.layout.main_function_frame, com.cymevia.securecomm.R.layout.chat_room_list_message_layout, com.cymevia.securecomm.R.layout.item_is_typing, com.cymevia.securecomm.R.layout.item_scroll_to_bottom, com.cymevia.securecomm.R.layout.sticker_suggestion_frame, com.cymevia.securecomm.R.layout.network_unstable_layout, com.cymevia.securecomm.R.layout.call_feature_layout, com.cymevia.securecomm.R.layout.item_post_message_folder, com.cymevia.securecomm.R.layout.item_group_member_folder});
        // Lists views found by their id rather than by a binding tag, each mapped to its slot.
        // Slot 2 and slots 14 to 35 come from here, so together with slots 0, 1 and 3 to 13, every
        // one of the 36 slots is covered.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.cymevia.securecomm.R.id.chatRoomGoBackToReply, 2);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.fontSizeSelectBar, 14);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.fontSizePromptLayout, 15);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.fontSizePromptTxt, 16);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.fontSizePrompt2Layout, 17);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.fontSizePrompt2Txt, 18);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.fontSizePrompt2CloseImg, 19);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.chatroomDateLayout, 20);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.chatroomDateTxt, 21);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.contactAddBlockLayout, 22);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.contactBlockBtn, 23);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.contactBlankSpace, 24);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.contactAddBtn, 25);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.searchResultContainer, 26);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.recordLockImg, 27);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.chatWebViewLayout, 28);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.chatWebViewFrame, 29);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.webViewLayout, 30);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.slideImgBtn, 31);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.stickerLayout, 32);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.fragment_container, 33);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.bottomSheet, 34);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.lottieAnimationView, 35);
    }

    public ActivityChatRoom2BindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root view once and fills a 36-slot array using both tables; the
        // private constructor then reads views and child bindings out of that array by slot.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 36, sIncludes, sViewsWithIds));
    }
    private ActivityChatRoom2BindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 11 is the number of local fields observed, one per included binding, and their ids 0 to
        // 10 are the ones onFieldChange switches on. The arguments follow the base class
        // constructor's parameter list, not slot order, so each cast must match the declared type
        // of the field it fills.
        super(bindingComponent, root, 11
            , (android.widget.FrameLayout) bindings[34]
            , (com.cymevia.securecomm.databinding.ItemScrollToBottomBinding) bindings[8]
            , (com.cymevia.securecomm.databinding.CallFeatureLayoutBinding) bindings[11]
            , (com.cymevia.securecomm.databinding.ChatFunctionFrameBinding) bindings[4]
            , (com.cymevia.securecomm.databinding.ChatRoomAppbarBinding) bindings[3]
            , (android.view.View) bindings[2]
            , (com.cymevia.securecomm.databinding.ItemIsTypingBinding) bindings[7]
            , (com.cymevia.securecomm.databinding.ChatRoomListMessageLayoutBinding) bindings[6]
            , (android.widget.FrameLayout) bindings[29]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[28]
            , (android.widget.RelativeLayout) bindings[20]
            , (android.widget.TextView) bindings[21]
            , (android.widget.LinearLayout) bindings[22]
            , (android.widget.Button) bindings[25]
            , (android.view.View) bindings[24]
            , (android.widget.Button) bindings[23]
            , (android.widget.ImageButton) bindings[19]
            , (android.widget.RelativeLayout) bindings[17]
            , (android.widget.TextView) bindings[18]
            , (android.widget.RelativeLayout) bindings[15]
            , (android.widget.TextView) bindings[16]
            , (android.widget.FrameLayout) bindings[14]
            , (android.widget.FrameLayout) bindings[33]
            , (com.cymevia.securecomm.databinding.ItemGroupMemberFolderBinding) bindings[13]
            , (com.airbnb.lottie.LottieAnimationView) bindings[35]
            , (com.cymevia.securecomm.databinding.MainFunctionFrameBinding) bindings[5]
            , (android.widget.RelativeLayout) bindings[1]
            , (com.cymevia.securecomm.databinding.NetworkUnstableLayoutBinding) bindings[10]
            , (com.cymevia.securecomm.databinding.ItemPostMessageFolderBinding) bindings[12]
            , (android.widget.ImageView) bindings[27]
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
            , (android.widget.FrameLayout) bindings[26]
            , (android.widget.ImageButton) bindings[31]
            , (android.widget.FrameLayout) bindings[32]
            , (com.cymevia.securecomm.databinding.StickerSuggestionFrameBinding) bindings[9]
            , (android.webkit.WebView) bindings[30]
            );
        // Only these two views have their tags cleared here; setRootTag then tags the root with
        // this binding so the binding can later be found from the root view.
        this.mainLayout.setTag(null);
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Marks everything dirty and schedules the first rebind, replacing the all-ones initial
        // value of mDirtyFlags.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Overwrites rather than ORs, so any per-child bits are dropped; any nonzero value is
        // enough for hasPendingBindings to report work.
        synchronized(this) {
                mDirtyFlags = 0x1000L;
        }
        // Each child is invalidated too, so its own pending work is queued before requestRebind
        // schedules this binding.
        chatRoomAppBar.invalidateAll();
        chatFunctionFrame.invalidateAll();
        mainFunctionFrame.invalidateAll();
        chatRoomListMessageFrame.invalidateAll();
        chatRoomIsTyping.invalidateAll();
        btnScrollToBottom.invalidateAll();
        stickerSuggestionMainFrame.invalidateAll();
        networkUnstableLayout.invalidateAll();
        callFeatureLayout.invalidateAll();
        postMessageFolder.invalidateAll();
        groupMemberFolder.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Own flags are read under the same lock the writers use. The children are then asked in a
        // fixed order, and the first one with pending work ends the search, so the result is true
        // if any of the twelve bindings has work.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (chatRoomAppBar.hasPendingBindings()) {
            return true;
        }
        if (chatFunctionFrame.hasPendingBindings()) {
            return true;
        }
        if (mainFunctionFrame.hasPendingBindings()) {
            return true;
        }
        if (chatRoomListMessageFrame.hasPendingBindings()) {
            return true;
        }
        if (chatRoomIsTyping.hasPendingBindings()) {
            return true;
        }
        if (btnScrollToBottom.hasPendingBindings()) {
            return true;
        }
        if (stickerSuggestionMainFrame.hasPendingBindings()) {
            return true;
        }
        if (networkUnstableLayout.hasPendingBindings()) {
            return true;
        }
        if (callFeatureLayout.hasPendingBindings()) {
            return true;
        }
        if (postMessageFolder.hasPendingBindings()) {
            return true;
        }
        if (groupMemberFolder.hasPendingBindings()) {
            return true;
        }
        return false;
    }
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns false for any unknown id so the caller can tell the variable was not taken. The
        // cast below throws ClassCastException if id 18 arrives with a non-null object of another
        // type.
        boolean variableSet = true;
        // 18 is the id of the viewModel variable
        if (18 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel ViewModel) {
        // Only stores the reference: no dirty bit is set, no rebind is requested, and
        // executeBindings reads nothing from it.
        this.mViewModel = ViewModel;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // Passing the same owner to every child lets expressions in the included layouts observe
        // LiveData with the same owner as this binding.
        super.setLifecycleOwner(lifecycleOwner);
        chatRoomAppBar.setLifecycleOwner(lifecycleOwner);
        chatFunctionFrame.setLifecycleOwner(lifecycleOwner);
        mainFunctionFrame.setLifecycleOwner(lifecycleOwner);
        chatRoomListMessageFrame.setLifecycleOwner(lifecycleOwner);
        chatRoomIsTyping.setLifecycleOwner(lifecycleOwner);
        btnScrollToBottom.setLifecycleOwner(lifecycleOwner);
        stickerSuggestionMainFrame.setLifecycleOwner(lifecycleOwner);
        networkUnstableLayout.setLifecycleOwner(lifecycleOwner);
        callFeatureLayout.setLifecycleOwner(lifecycleOwner);
        postMessageFolder.setLifecycleOwner(lifecycleOwner);
        groupMemberFolder.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId picks the child, and this numbering, not the constructor argument order,
        // decides each child's bit; for example, id 3 is chatRoomListMessageFrame and sets 0x8.
        // Ids outside 0 to 10 fall through to false.
        switch (localFieldId) {
            case 0 :
                return onChangeGroupMemberFolder((com.cymevia.securecomm.databinding.ItemGroupMemberFolderBinding) object, fieldId);
            case 1 :
                return onChangePostMessageFolder((com.cymevia.securecomm.databinding.ItemPostMessageFolderBinding) object, fieldId);
            case 2 :
                return onChangeChatRoomAppBar((com.cymevia.securecomm.databinding.ChatRoomAppbarBinding) object, fieldId);
            case 3 :
                return onChangeChatRoomListMessageFrame((com.cymevia.securecomm.databinding.ChatRoomListMessageLayoutBinding) object, fieldId);
            case 4 :
                return onChangeChatFunctionFrame((com.cymevia.securecomm.databinding.ChatFunctionFrameBinding) object, fieldId);
            case 5 :
                return onChangeStickerSuggestionMainFrame((com.cymevia.securecomm.databinding.StickerSuggestionFrameBinding) object, fieldId);
            case 6 :
                return onChangeBtnScrollToBottom((com.cymevia.securecomm.databinding.ItemScrollToBottomBinding) object, fieldId);
            case 7 :
                return onChangeNetworkUnstableLayout((com.cymevia.securecomm.databinding.NetworkUnstableLayoutBinding) object, fieldId);
            case 8 :
                return onChangeChatRoomIsTyping((com.cymevia.securecomm.databinding.ItemIsTypingBinding) object, fieldId);
            case 9 :
                return onChangeMainFunctionFrame((com.cymevia.securecomm.databinding.MainFunctionFrameBinding) object, fieldId);
            case 10 :
                return onChangeCallFeatureLayout((com.cymevia.securecomm.databinding.CallFeatureLayoutBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeGroupMemberFolder(com.cymevia.securecomm.databinding.ItemGroupMemberFolderBinding GroupMemberFolder, int fieldId) {
        // fieldId 0 stands for a change to the whole observed object. Bit 0x1 marks this child,
        // and returning true tells the base class to request a rebind; other field ids are
        // ignored.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    /**
     * Same pattern as onChangeGroupMemberFolder, owning bit 0x2 for local field 1.
     */
    private boolean onChangePostMessageFolder(com.cymevia.securecomm.databinding.ItemPostMessageFolderBinding PostMessageFolder, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x4 for local field 2, the app bar include.
     */
    private boolean onChangeChatRoomAppBar(com.cymevia.securecomm.databinding.ChatRoomAppbarBinding ChatRoomAppBar, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x8 for local field 3; as with its siblings, only the whole-object id 0 counts.
     */
    private boolean onChangeChatRoomListMessageFrame(com.cymevia.securecomm.databinding.ChatRoomListMessageLayoutBinding ChatRoomListMessageFrame, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeChatFunctionFrame(com.cymevia.securecomm.databinding.ChatFunctionFrameBinding ChatFunctionFrame, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x20 for local field 5.
     */
    private boolean onChangeStickerSuggestionMainFrame(com.cymevia.securecomm.databinding.StickerSuggestionFrameBinding StickerSuggestionMainFrame, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeBtnScrollToBottom(com.cymevia.securecomm.databinding.ItemScrollToBottomBinding BtnScrollToBottom, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeNetworkUnstableLayout(com.cymevia.securecomm.databinding.NetworkUnstableLayoutBinding NetworkUnstableLayout, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    /**
     * Bit 0x100 for local field 8.
     */
    private boolean onChangeChatRoomIsTyping(com.cymevia.securecomm.databinding.ItemIsTypingBinding ChatRoomIsTyping, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeMainFunctionFrame(com.cymevia.securecomm.databinding.MainFunctionFrameBinding MainFunctionFrame, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }
    /**
     * This is the highest child bit, 0x400 for local field 10; bits 0x1 to 0x400 each belong to
     * exactly one of the eleven children.
     */
    private boolean onChangeCallFeatureLayout(com.cymevia.securecomm.databinding.CallFeatureLayoutBinding CallFeatureLayout, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Flags are cleared before the children run, so a change reported while they execute sets
        // its bit again and stays visible to hasPendingBindings instead of being wiped.
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // This binding has no expressions of its own, so executing means only flushing each
        // child's pending bindings, in this order.
        executeBindingsOn(chatRoomAppBar);
        executeBindingsOn(chatFunctionFrame);
        executeBindingsOn(mainFunctionFrame);
        executeBindingsOn(chatRoomListMessageFrame);
        executeBindingsOn(chatRoomIsTyping);
        executeBindingsOn(btnScrollToBottom);
        executeBindingsOn(stickerSuggestionMainFrame);
        executeBindingsOn(networkUnstableLayout);
        executeBindingsOn(callFeatureLayout);
        executeBindingsOn(postMessageFolder);
        executeBindingsOn(groupMemberFolder);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
