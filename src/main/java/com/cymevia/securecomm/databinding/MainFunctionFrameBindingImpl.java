/*
 * Concrete binding for main_function_frame. It maps the inflated view tree into a 28-slot array,
 * hands those references to the abstract base, and keeps seven nested bindings in step with
 * itself. A static table records which slots hold included layouts and which view ids go to which
 * slots, and the constructor reads it through mapBindings. A long of dirty bits, updated under
 * synchronized(this) after construction, records pending work: each nested binding owns one bit
 * set from onFieldChange, and invalidateAll sets a separate bit. This layout binds no expressions
 * of its own, so executeBindings only clears the bits and runs each nested binding in a fixed
 * order.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel;

public class MainFunctionFrameBindingImpl extends MainFunctionFrameBinding {
    /**
     * Included-layout table: for each parent slot, it lists the included layout names, the slots
     * their bindings take, and their layout resources.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps view ids to slots 12 to 27, for views that mapBindings finds by id.
     */
    private static final SparseIntArray sViewsWithIds;
    /**
     * Bits 1, 2, 4, 8, 16, 32 and 64 belong to the nested bindings in onFieldChange order, and 256
     * is set by invalidateAll; 0 means nothing is pending.
     */
    private long mDirtyFlags;
    @NonNull
    private final RelativeLayout mboundView2;

    static {
        // Sized 28 to match the slot count passed to mapBindings in the constructor.
        sIncludes = new ViewDataBinding.IncludedLayouts(28);
        // Slot 1 (quickChatLayout) contains one include whose binding goes to slot 5; the
        // constructor casts slot 5 to QuickChatContentLayoutBinding.
        sIncludes.setIncludes(1, new String[] {"quick_chat_content_layout"}, new int[] {5}, new int[] {R.layout.quick_chat_content_layout});
        sIncludes.setIncludes(2, new String[] {"at_function_frame", "frame_quote_layout"}, new int[] {6, 7}, new int[] {R.layout.at_function_frame, R.layout.frame_quote_layout});
        // Slot 3 (chatFrame) holds three includes, placed in slots 8, 9 and 10 in the listed
        // order.
        sIncludes.setIncludes(3, new String[] {"chatroom_feature_bar", "bot_menu_layout", "chatroom_bottom_layout"}, new int[] {8, 9, 10}, new int[] {R.layout.chatroom_feature_bar, R.layout.bot_menu_layout, R.layout.chatroom_bottom_layout});
        sIncludes.setIncludes(4, new String[] {"record_voice_layout"}, new int[] {11}, new int[] {R.layout.record_voice_layout});
        sViewsWithIds = new SparseIntArray();
        // Id-based slots start at 12 because slots 0 to 11 are already taken by the five tagged
        // views and seven includes.
        sViewsWithIds.put(R.id.frameTopFunction, 12);
        sViewsWithIds.put(R.id.quickChatActionLayout, 13);
        sViewsWithIds.put(R.id.imageMapMenuFrame, 14);
        sViewsWithIds.put(R.id.imageMap, 15);
        sViewsWithIds.put(R.id.chatroomMainBottom, 16);
        sViewsWithIds.put(R.id.btnUnBlock, 17);
        sViewsWithIds.put(R.id.searchFeatureLayout, 18);
        sViewsWithIds.put(R.id.searchFeatureMonthTxt, 19);
        sViewsWithIds.put(R.id.searchFeatureYearTxt, 20);
        sViewsWithIds.put(R.id.searchFeatureUp, 21);
        sViewsWithIds.put(R.id.searchFeatureDown, 22);
        sViewsWithIds.put(R.id.searchFeatureNumberTxt, 23);
        sViewsWithIds.put(R.id.searchFeatureTotalTxt, 24);
        sViewsWithIds.put(R.id.searchFeatureCalendarImgBtn, 25);
        sViewsWithIds.put(R.id.calendarView, 26);
        sViewsWithIds.put(R.id.bottomActionBtn, 27);
    }

    public MainFunctionFrameBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree from root and fills a 28-element array using the include
        // and id tables.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 28, sIncludes, sViewsWithIds));
    }

    private MainFunctionFrameBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 7 is the local field count, one per nested binding. Each cast must match the tables:
        // for example, slot 6 must be an AtFunctionFrameBinding and slot 9 a BotMenuLayoutBinding,
        // or a ClassCastException is thrown here.
        super(bindingComponent, root, 7, (AtFunctionFrameBinding) bindings[6], (BotMenuLayoutBinding) bindings[9], (Button) bindings[27], (Button) bindings[17], (CalendarView) bindings[26], (LinearLayout) bindings[3], (ChatroomBottomLayoutBinding) bindings[10], (RelativeLayout) bindings[16], (ChatroomFeatureBarBinding) bindings[8], (FrameQuoteLayoutBinding) bindings[7], (FrameLayout) bindings[12], (ImageView) bindings[15], (FrameLayout) bindings[14], (RelativeLayout) bindings[0], (RelativeLayout) bindings[13], (LinearLayout) bindings[1], (QuickChatContentLayoutBinding) bindings[5], (FrameLayout) bindings[4], (RecordVoiceLayoutBinding) bindings[11], (ImageButton) bindings[25], (ImageButton) bindings[22], (LinearLayout) bindings[18], (TextView) bindings[19], (TextView) bindings[23], (TextView) bindings[24], (ImageButton) bindings[21], (TextView) bindings[20]);
        // All bits are set until invalidateAll below replaces the value with 256.
        this.mDirtyFlags = -1L;
        // Slots 0 to 4 were located by tag rather than id, and their tags are cleared once the
        // references are captured.
        this.chatFrame.setTag(null);
        this.mainFunctionFrame.setTag(null);
        this.mboundView2 = (RelativeLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.quickChatLayout.setTag(null);
        this.recordVoiceFrame.setTag(null);
        // Stores this binding on the root view so later lookups of the binding from that view find
        // this instance.
        setRootTag(root);
        // Marks everything dirty so the first binding pass runs every nested layout.
        invalidateAll();
    }

    /**
     * Sets the 256 bit alone, replacing any pending child bits. It then invalidates each nested
     * binding and calls requestRebind to schedule one pass.
     */
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 256L;
        }
        quickChatMaskLayout.invalidateAll();
        atFunctionFrame.invalidateAll();
        frameQuote.invalidateAll();
        featureBarLayout.invalidateAll();
        botMenuLayout.invalidateAll();
        chatroomBottomLayout.invalidateAll();
        recordVoiceLayout.invalidateAll();
        requestRebind();
    }

    /**
     * Returns true if this binding has any dirty bit or any nested binding has pending work. The
     * lock is released before the children are asked, and the checks stop at the first hit.
     */
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (quickChatMaskLayout.hasPendingBindings()) {
            return true;
        }
        if (atFunctionFrame.hasPendingBindings()) {
            return true;
        }
        if (frameQuote.hasPendingBindings()) {
            return true;
        }
        if (featureBarLayout.hasPendingBindings()) {
            return true;
        }
        if (botMenuLayout.hasPendingBindings()) {
            return true;
        }
        if (chatroomBottomLayout.hasPendingBindings()) {
            return true;
        }
        if (recordVoiceLayout.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    /**
     * Only variable id 18 is accepted, and it is routed to setViewModel; any other id returns
     * false. A value for id 18 that is not a ChatRoomViewModel throws ClassCastException.
     */
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        if (18 == variableId) {
            setViewModel((ChatRoomViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Stores the model where getViewModel reads it.
     */
    public void setViewModel(@Nullable ChatRoomViewModel viewModel) {
        this.mViewModel = viewModel;
    }

    /**
     * Passes the same owner to all seven nested bindings, so LiveData they observe follows one
     * lifecycle.
     */
    public void setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        quickChatMaskLayout.setLifecycleOwner(lifecycleOwner);
        atFunctionFrame.setLifecycleOwner(lifecycleOwner);
        frameQuote.setLifecycleOwner(lifecycleOwner);
        featureBarLayout.setLifecycleOwner(lifecycleOwner);
        botMenuLayout.setLifecycleOwner(lifecycleOwner);
        chatroomBottomLayout.setLifecycleOwner(lifecycleOwner);
        recordVoiceLayout.setLifecycleOwner(lifecycleOwner);
    }

    /**
     * localFieldId selects the nested binding that changed. The ids 0 to 6 run frameQuote,
     * recordVoiceLayout, featureBarLayout, quickChatMaskLayout, atFunctionFrame,
     * chatroomBottomLayout, botMenuLayout, which is not the declaration order. Unknown ids return
     * false.
     */
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeFrameQuote((FrameQuoteLayoutBinding) object, fieldId);
            case 1 :
                return onChangeRecordVoiceLayout((RecordVoiceLayoutBinding) object, fieldId);
            case 2 :
                return onChangeFeatureBarLayout((ChatroomFeatureBarBinding) object, fieldId);
            case 3 :
                return onChangeQuickChatMaskLayout((QuickChatContentLayoutBinding) object, fieldId);
            case 4 :
                return onChangeAtFunctionFrame((AtFunctionFrameBinding) object, fieldId);
            case 5 :
                return onChangeChatroomBottomLayout((ChatroomBottomLayoutBinding) object, fieldId);
            case 6 :
                return onChangeBotMenuLayout((BotMenuLayoutBinding) object, fieldId);
        }
        return false;
    }

    private boolean onChangeFrameQuote(FrameQuoteLayoutBinding ViewBinding, int fieldId) {
        // Only fieldId 0 sets bit 1. Returning true tells the base class to schedule a rebind,
        // while any other field id changes nothing and returns false.
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 1L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeRecordVoiceLayout(RecordVoiceLayoutBinding ViewBinding, int fieldId) {
        // Same rule as onChangeFrameQuote, with bit 2; the later handlers use 4, 8, 16, 32 and 64.
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 2L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeFeatureBarLayout(ChatroomFeatureBarBinding ViewBinding, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 4L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeQuickChatMaskLayout(QuickChatContentLayoutBinding ViewBinding, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 8L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeAtFunctionFrame(AtFunctionFrameBinding ViewBinding, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 16L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeChatroomBottomLayout(ChatroomBottomLayoutBinding ViewBinding, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 32L;
            }
            return true;
        }
        return false;
    }

    private boolean onChangeBotMenuLayout(BotMenuLayoutBinding ViewBinding, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags |= 64L;
            }
            return true;
        }
        return false;
    }

    /**
     * The bits are cleared before the children run, so a change arriving during the pass sets a
     * fresh bit and triggers another rebind instead of being lost.
     */
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // Each executeBindingsOn call lets that child bind only if it has pending work. Children
        // run in the same order as in invalidateAll.
        executeBindingsOn(quickChatMaskLayout);
        executeBindingsOn(atFunctionFrame);
        executeBindingsOn(frameQuote);
        executeBindingsOn(featureBarLayout);
        executeBindingsOn(botMenuLayout);
        executeBindingsOn(chatroomBottomLayout);
        executeBindingsOn(recordVoiceLayout);
    }
}
