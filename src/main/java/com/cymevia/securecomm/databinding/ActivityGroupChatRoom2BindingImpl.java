/*
 * Connects the group chat room layout to its binding. A static table records which nested layouts
 * sit inside the main layout and which views are found by id, and mapBindings uses both to fill a
 * 28-slot array from which the constructor pulls every field. Ten nested bindings are held, two of
 * them only privately. Invalidation, the pending check, the lifecycle owner and execution are each
 * forwarded to all ten in the same order. Its own state is the mDirtyFlags bit mask, guarded by
 * synchronized blocks: change callbacks set one bit per observed nested binding, executeBindings
 * clears it, and the view model is stored but drives no view updates here.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.BR;

public class ActivityGroupChatRoom2BindingImpl extends ActivityGroupChatRoom2Binding {

    /**
     * Describes the layouts included inside the main layout. The count 28 passed below equals the
     * size of the array that mapBindings fills.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = new ViewDataBinding.IncludedLayouts(28);
        // Slot 1 (mainLayout) is the parent of these includes. The three arrays line up by
        // position; for example, the fifth name, item_is_typing, goes to slot 8, and the
        // constructor reads bindings[8] as chatRoomListIsTypingFrame.
        sIncludes.setIncludes(1, 
            new String[] {"chat_room_appbar", "chat_function_frame", "main_function_frame", "chat_room_list_message_layout", "item_is_typing", "item_scroll_to_bottom", "sticker_suggestion_frame", "network_unstable_layout", "item_post_message_folder", "item_group_member_folder"},
            new int[] {4, 5, 6, 7, 8, 9, 10, 11, 12, 13},
            new int[] {com.cymevia.securecomm.R.layout.chat_room_appbar, com.cymevia.securecomm.R.layout.chat_function_frame, com.cymevia.securecomm.R.layout.main_function_frame, com.cymevia.securecomm.R.layout.chat_room_list_message_layout, com.cymevia.securecomm.R.layout.item_is_typing, com.cymevia.securecomm.R.layout.item_scroll_to_bottom, com.cymevia.securecomm.R.layout.sticker_suggestion_frame, com.cymevia.securecomm.R.layout.network_unstable_layout, com.cymevia.securecomm.R.layout.item_post_message_folder, com.cymevia.securecomm.R.layout.item_group_member_folder});
        // Maps view ids to slots for views found by id, which supplies slots 2, 3 and 14 to 27.
        // With slot 0 as the root, slot 1 as the main layout and 4 to 13 as the includes, all 28
        // slots are accounted for.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.cymevia.securecomm.R.id.chatRoomGoBackToReply, 2);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.freeCallBox, 3);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.fontSizeSelectBar, 14);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.fontSizePromptLayout, 15);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.fontSizePromptTxt, 16);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.fontSizePrompt2Layout, 17);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.fontSizePrompt2Txt, 18);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.fontSizePrompt2CloseImg, 19);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.dateFrame, 20);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.textDate, 21);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.unreadInfo, 22);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.searchResultContainer, 23);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.recordLockImg, 24);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.stickerLayout, 25);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.bottomSheet, 26);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.lottieAnimationView, 27);
    }
    /**
     * The includes in slots 11 and 12 have no public field. They are kept here so that
     * invalidation, lifecycle and execution still reach them.
     */
    @NonNull
    private final com.cymevia.securecomm.databinding.NetworkUnstableLayoutBinding mboundView11;
    @NonNull
    private final com.cymevia.securecomm.databinding.ItemPostMessageFolderBinding mboundView12;

    public ActivityGroupChatRoom2BindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root view tree once and returns the 28-slot array, which the
        // private constructor then hands out to the fields.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 28, sIncludes, sViewsWithIds));
    }
    private ActivityGroupChatRoom2BindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 8 is the local field count, matching the eight cases in onFieldChange. The casts
        // take slots in the base constructor's parameter order, not slot order; for example,
        // bottomSheet is slot 26 and rootLayout is slot 0.
        super(bindingComponent, root, 8
            , (com.cymevia.securecomm.databinding.ChatRoomAppbarBinding) bindings[4]
            , (android.widget.FrameLayout) bindings[26]
            , (com.cymevia.securecomm.databinding.ItemScrollToBottomBinding) bindings[9]
            , (com.cymevia.securecomm.databinding.ChatFunctionFrameBinding) bindings[5]
            , (android.view.View) bindings[2]
            , (com.cymevia.securecomm.databinding.ItemIsTypingBinding) bindings[8]
            , (com.cymevia.securecomm.databinding.ChatRoomListMessageLayoutBinding) bindings[7]
            , (android.widget.RelativeLayout) bindings[20]
            , (android.widget.ImageButton) bindings[19]
            , (android.widget.RelativeLayout) bindings[17]
            , (android.widget.TextView) bindings[18]
            , (android.widget.RelativeLayout) bindings[15]
            , (android.widget.TextView) bindings[16]
            , (android.widget.FrameLayout) bindings[14]
            , (android.view.View) bindings[3]
            , (com.cymevia.securecomm.databinding.ItemGroupMemberFolderBinding) bindings[13]
            , (com.airbnb.lottie.LottieAnimationView) bindings[27]
            , (com.cymevia.securecomm.databinding.MainFunctionFrameBinding) bindings[6]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.ImageView) bindings[24]
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0]
            , (android.widget.FrameLayout) bindings[23]
            , (android.widget.FrameLayout) bindings[25]
            , (com.cymevia.securecomm.databinding.StickerSuggestionFrameBinding) bindings[10]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[22]
            );
        // mainLayout and rootLayout are not in the id table, so mapBindings finds them by their
        // binding tags. Clearing the tag once the view is captured frees it.
        this.mainLayout.setTag(null);
        this.mboundView11 = (com.cymevia.securecomm.databinding.NetworkUnstableLayoutBinding) bindings[11];
        // Makes this binding the container of the two privately held includes, as the base
        // constructor does for the public ones.
        setContainedBinding(this.mboundView11);
        this.mboundView12 = (com.cymevia.securecomm.databinding.ItemPostMessageFolderBinding) bindings[12];
        setContainedBinding(this.mboundView12);
        this.rootLayout.setTag(null);
        // Links this binding to the root view so the library can return it for that view later.
        setRootTag(root);
        // Runs last so the first binding pass is scheduled once every field and contained binding
        // is in place.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // The field starts with all bits set. This assignment replaces the whole mask with the
        // 0x200 bit rather than OR-ing it in, and the mask stays non-zero, so hasPendingBindings
        // reports true until executeBindings clears it.
        synchronized(this) {
                mDirtyFlags = 0x200L;
        }
        // Each nested binding is invalidated as well, because its dirty state is kept apart from
        // this mask.
        appBar.invalidateAll();
        chatFunctionFrame.invalidateAll();
        mainFunctionFrame.invalidateAll();
        chatRoomListMessageFrame.invalidateAll();
        chatRoomListIsTypingFrame.invalidateAll();
        btnScrollToBottom.invalidateAll();
        stickerSuggestionMainFrame.invalidateAll();
        mboundView11.invalidateAll();
        mboundView12.invalidateAll();
        itemGroupMemberFolderLayout.invalidateAll();
        // Only schedules the rebind; the work itself happens later in executeBindings.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The binding's own mask is checked first, under the lock. The nested bindings are
            // then asked in turn and the first with pending work ends the scan, so this returns
            // false only when all ten are clean.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (appBar.hasPendingBindings()) {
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
        if (chatRoomListIsTypingFrame.hasPendingBindings()) {
            return true;
        }
        if (btnScrollToBottom.hasPendingBindings()) {
            return true;
        }
        if (stickerSuggestionMainFrame.hasPendingBindings()) {
            return true;
        }
        if (mboundView11.hasPendingBindings()) {
            return true;
        }
        if (mboundView12.hasPendingBindings()) {
            return true;
        }
        if (itemGroupMemberFolderLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 18 is recognised and routed to setViewModel. Any other id leaves state
        // untouched and returns false, telling the caller the variable was not applied. A value of
        // the wrong type under id 18 fails the cast with ClassCastException.
        if (18 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.GroupChatRoomViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.GroupChatRoomViewModel ViewModel) {
        // Only the reference is stored. No dirty bit is set, no rebind is requested, and
        // executeBindings reads nothing from it.
        this.mViewModel = ViewModel;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // The owner goes to the base class and then to every nested binding, including the two
        // held only privately, so any LiveData they observe follows the same lifecycle.
        super.setLifecycleOwner(lifecycleOwner);
        this.appBar.setLifecycleOwner(lifecycleOwner);
        this.chatFunctionFrame.setLifecycleOwner(lifecycleOwner);
        this.mainFunctionFrame.setLifecycleOwner(lifecycleOwner);
        this.chatRoomListMessageFrame.setLifecycleOwner(lifecycleOwner);
        this.chatRoomListIsTypingFrame.setLifecycleOwner(lifecycleOwner);
        this.btnScrollToBottom.setLifecycleOwner(lifecycleOwner);
        this.stickerSuggestionMainFrame.setLifecycleOwner(lifecycleOwner);
        this.mboundView11.setLifecycleOwner(lifecycleOwner);
        this.mboundView12.setLifecycleOwner(lifecycleOwner);
        this.itemGroupMemberFolderLayout.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot the base class gave an observed object. Ids 0 to 7 go to the
        // eight nested bindings, and each id equals the bit position its handler sets. Any other
        // id reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangeAppBar((com.cymevia.securecomm.databinding.ChatRoomAppbarBinding) object, fieldId);
            case 1 :
                return onChangeChatRoomListMessageFrame((com.cymevia.securecomm.databinding.ChatRoomListMessageLayoutBinding) object, fieldId);
            case 2 :
                return onChangeChatFunctionFrame((com.cymevia.securecomm.databinding.ChatFunctionFrameBinding) object, fieldId);
            case 3 :
                return onChangeStickerSuggestionMainFrame((com.cymevia.securecomm.databinding.StickerSuggestionFrameBinding) object, fieldId);
            case 4 :
                return onChangeBtnScrollToBottom((com.cymevia.securecomm.databinding.ItemScrollToBottomBinding) object, fieldId);
            case 5 :
                return onChangeMainFunctionFrame((com.cymevia.securecomm.databinding.MainFunctionFrameBinding) object, fieldId);
            case 6 :
                return onChangeItemGroupMemberFolderLayout((com.cymevia.securecomm.databinding.ItemGroupMemberFolderBinding) object, fieldId);
            case 7 :
                return onChangeChatRoomListIsTypingFrame((com.cymevia.securecomm.databinding.ItemIsTypingBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeAppBar(com.cymevia.securecomm.databinding.ChatRoomAppbarBinding AppBar, int fieldId) {
        // Only a whole-object change (BR._all) counts. For slot 0 it sets 0x1, and the handlers
        // below set 0x2 through 0x80 for slots 1 to 7 in the same way. Returning true tells the
        // base class a rebind is needed; a specific field id is ignored and returns false.
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeChatRoomListMessageFrame(com.cymevia.securecomm.databinding.ChatRoomListMessageLayoutBinding ChatRoomListMessageFrame, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeChatFunctionFrame(com.cymevia.securecomm.databinding.ChatFunctionFrameBinding ChatFunctionFrame, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeStickerSuggestionMainFrame(com.cymevia.securecomm.databinding.StickerSuggestionFrameBinding StickerSuggestionMainFrame, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeBtnScrollToBottom(com.cymevia.securecomm.databinding.ItemScrollToBottomBinding BtnScrollToBottom, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeMainFunctionFrame(com.cymevia.securecomm.databinding.MainFunctionFrameBinding MainFunctionFrame, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeItemGroupMemberFolderLayout(com.cymevia.securecomm.databinding.ItemGroupMemberFolderBinding ItemGroupMemberFolderLayout, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeChatRoomListIsTypingFrame(com.cymevia.securecomm.databinding.ItemIsTypingBinding ChatRoomListIsTypingFrame, int fieldId) {
        if (fieldId == BR._all) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // The mask is cleared before the nested bindings run. A change flagged while they execute
        // sets a bit again, so it is not lost.
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // This binding evaluates no expressions of its own. The pass only executes each nested
        // binding, in the same order as invalidateAll.
        executeBindingsOn(appBar);
        executeBindingsOn(chatFunctionFrame);
        executeBindingsOn(mainFunctionFrame);
        executeBindingsOn(chatRoomListMessageFrame);
        executeBindingsOn(chatRoomListIsTypingFrame);
        executeBindingsOn(btnScrollToBottom);
        executeBindingsOn(stickerSuggestionMainFrame);
        executeBindingsOn(mboundView11);
        executeBindingsOn(mboundView12);
        executeBindingsOn(itemGroupMemberFolderLayout);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): appBar
        flag 1 (0x2L): chatRoomListMessageFrame
        flag 2 (0x4L): chatFunctionFrame
        flag 3 (0x8L): stickerSuggestionMainFrame
        flag 4 (0x10L): btnScrollToBottom
        flag 5 (0x20L): mainFunctionFrame
        flag 6 (0x40L): itemGroupMemberFolderLayout
        flag 7 (0x80L): chatRoomListIsTypingFrame
        flag 9 (0x200L): null
    flag mapping end*/
}
