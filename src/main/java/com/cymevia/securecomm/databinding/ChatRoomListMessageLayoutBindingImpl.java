/*
 * Builds the message layout binding in one pass over the view tree. sIncludes names the included
 * layouts inside slots 0 and 1 and gives each nested binding its slot, sViewsWithIds maps plain
 * view ids to slots 5 to 11, and the constructor casts the 12 slots into the superclass fields.
 * Three local fields track the nested bindings, and a change reported by one of them sets its bit
 * in mDirtyFlags. invalidateAll, hasPendingBindings, setLifecycleOwner and executeBindings each
 * pass the call on to all three nested bindings, so the included layouts refresh along with this
 * one.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class ChatRoomListMessageLayoutBindingImpl extends ChatRoomListMessageLayoutBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Sized to the 12 slots of the bindings array.
        sIncludes = new ViewDataBinding.IncludedLayouts(12);
        // The root view in slot 0 holds the chatroom_speaker_layout include, whose binding goes
        // into slot 2. The name, index and layout arrays are parallel.
        sIncludes.setIncludes(0, 
            new String[] {"chatroom_speaker_layout"},
            new int[] {2},
            new int[] {R.layout.chatroom_speaker_layout});
        // The view in slot 1 holds two includes: item_schedule_prompt goes to slot 3 and
        // item_pin_message_folder to slot 4.
        sIncludes.setIncludes(1, 
            new String[] {"item_schedule_prompt","item_pin_message_folder"},
            new int[] {3,4},
            new int[] {R.layout.item_schedule_prompt
                ,R.layout.item_pin_message_folder});
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.customTopRoundShadowView, 5);
        sViewsWithIds.put(R.id.chatRoomBackgroundImg, 6);
        sViewsWithIds.put(R.id.specialEffectsView, 7);
        sViewsWithIds.put(R.id.customFullCoverLottieView, 8);
        sViewsWithIds.put(R.id.chatroomMessageList, 9);
        sViewsWithIds.put(R.id.schedulePinLayout, 10);
        sViewsWithIds.put(R.id.pinMessageRecyclerView, 11);
    }

    public ChatRoomListMessageLayoutBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 12 is the slot count: indices 0 to 11, with 11 being pinMessageRecyclerView.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private ChatRoomListMessageLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 3 local fields are the nested bindings, numbered as in onFieldChange and in the flag
        // mapping below. bindings[1] becomes schedulePinFrame, which is the parent of two
        // includes.
        super(bindingComponent, root, 3
            , (com.cymevia.securecomm.ui2.view.widget.CustomTopRoundImageView) bindings[6]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.ListView) bindings[9]
            , (com.cymevia.securecomm.databinding.ChatroomSpeakerLayoutBinding) bindings[2]
            , (com.cymevia.securecomm.ui2.view.widget.CustomTopRoundLottieView) bindings[8]
            , (com.cymevia.securecomm.ui2.view.widget.CustomTopRoundShadowView) bindings[5]
            , (com.cymevia.securecomm.databinding.ItemPinMessageFolderBinding) bindings[4]
            , (androidx.recyclerview.widget.RecyclerView) bindings[11]
            , (android.widget.RelativeLayout) bindings[1]
            , (androidx.cardview.widget.CardView) bindings[10]
            , (com.cymevia.securecomm.databinding.ItemSchedulePromptBinding) bindings[3]
            , (com.airbnb.lottie.LottieAnimationView) bindings[7]
            );
        // Clears the tags on the two views that hold includes, then setRootTag links this binding
        // to the root.
        this.chatRoomListMessageFrame.setTag(null);
        this.schedulePinFrame.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10L is a bit outside the three child flags; it only makes the value nonzero so
                // that a rebind is pending.
                mDirtyFlags = 0x10L;
        }
        // Each nested binding is invalidated as well, so it rebinds during the same pass.
        chatroomSpeakerLayout.invalidateAll();
        schedulePromptLayout.invalidateAll();
        pinMessageFolder.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // This is checked only after this binding's own flags are clear; a pending change in any
        // of the three nested bindings makes the whole binding report as pending.
        if (chatroomSpeakerLayout.hasPendingBindings()) {
            return true;
        }
        if (schedulePromptLayout.hasPendingBindings()) {
            return true;
        }
        if (pinMessageFolder.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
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

    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // Passes the same owner to every nested binding, so their observers follow the same
        // lifecycle.
        super.setLifecycleOwner(lifecycleOwner);
        chatroomSpeakerLayout.setLifecycleOwner(lifecycleOwner);
        schedulePromptLayout.setLifecycleOwner(lifecycleOwner);
        pinMessageFolder.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The ids follow the flag mapping, not the constructor order: 0 is pinMessageFolder, 1 is
        // chatroomSpeakerLayout and 2 is schedulePromptLayout. Any other id returns false.
        switch (localFieldId) {
            case 0 :
                return onChangePinMessageFolder((com.cymevia.securecomm.databinding.ItemPinMessageFolderBinding) object, fieldId);
            case 1 :
                return onChangeChatroomSpeakerLayout((com.cymevia.securecomm.databinding.ChatroomSpeakerLayoutBinding) object, fieldId);
            case 2 :
                return onChangeSchedulePromptLayout((com.cymevia.securecomm.databinding.ItemSchedulePromptBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangePinMessageFolder(ItemPinMessageFolderBinding PinMessageFolder, int fieldId) {
        // fieldId 0 is the data binding library's whole-object change id. For example, when the
        // pin folder reports 0, mDirtyFlags gains 0x1 and the change counts as handled.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeChatroomSpeakerLayout(ChatroomSpeakerLayoutBinding ChatroomSpeakerLayout, int fieldId) {
        // Same rule as the pin folder, but for bit 0x2.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeSchedulePromptLayout(ItemSchedulePromptBinding SchedulePromptLayout, int fieldId) {
        // Same rule again, for bit 0x4.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Clears this binding's own flags first, then runs any pending work in each nested binding
        // through executeBindingsOn.
        synchronized(this) {
            mDirtyFlags = 0;
        }
        executeBindingsOn(chatroomSpeakerLayout);
        executeBindingsOn(schedulePromptLayout);
        executeBindingsOn(pinMessageFolder);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): pinMessageFolder
        flag 1 (0x2L): chatroomSpeakerLayout
        flag 2 (0x4L): schedulePromptLayout
    flag mapping end*/
}
