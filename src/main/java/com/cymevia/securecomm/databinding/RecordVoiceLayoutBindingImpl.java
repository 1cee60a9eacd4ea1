/*
 * Concrete binding for record_voice_layout that maps seven views, including an included
 * record_animation_layout whose binding sits in slot 2, and keeps that nested binding in step with
 * its own. invalidateAll, hasPendingBindings, setLifecycleOwner and executeBindings each handle
 * this binding first and then forward to recordAnimation. As a result, the included part is
 * invalidated, queried, given the same lifecycle owner and executed together with the outer
 * layout. onFieldChange treats local field 0 as the nested binding, and a change it reports on
 * field 0 sets bit 0x1 in mDirtyFlags.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel;

public class RecordVoiceLayoutBindingImpl extends RecordVoiceLayoutBinding {

    @androidx.annotation.Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @androidx.annotation.Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // There are seven slots in all. The include lives inside the view at slot 1 (the
        // FrameLayout kept as mboundView1), and its binding is placed at slot 2.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(7);
        sIncludes.setIncludes(1, 
            new String[] {"record_animation_layout"},
            new int[] {2},
            new int[] {R.layout.record_animation_layout});
        sViewsWithIds = new android.util.SparseIntArray();
        // Slots 3 to 6 come from view ids; slot 0 is the RelativeLayout root.
        sViewsWithIds.put(R.id.inputTextFrame, 3);
        sViewsWithIds.put(R.id.deleteVoiceBtn, 4);
        sViewsWithIds.put(R.id.frame1, 5);
        sViewsWithIds.put(R.id.recordSendBtn, 6);
    }
    // views
    @androidx.annotation.NonNull
    private final android.widget.FrameLayout mboundView1;

    @Override
    public void setViewModel(@androidx.annotation.Nullable ChatRoomViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }

    public RecordVoiceLayoutBindingImpl(@androidx.annotation.Nullable androidx.databinding.DataBindingComponent bindingComponent, @androidx.annotation.NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private RecordVoiceLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field is declared here, matching the single case 0 in onFieldChange.
        super(bindingComponent, root, 1
            , (android.widget.ImageButton) bindings[4]
            , (android.widget.FrameLayout) bindings[5]
            , (android.widget.LinearLayout) bindings[3]
            , (com.cymevia.securecomm.databinding.RecordAnimationLayoutBinding) bindings[2]
            , (android.widget.ImageButton) bindings[6]
            , (android.widget.RelativeLayout) bindings[0]
            );
        // This FrameLayout has no entry in sViewsWithIds and is bound only by its slot as the
        // include's parent, so it stays private.
        this.mboundView1 = (android.widget.FrameLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.recordVoiceLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 0x4 is set here, but the nested binding is invalidated too, so both
                // layouts rebind on the next pass.
                mDirtyFlags = 0x4L;
        }
        recordAnimation.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // The binding counts as pending while the included binding still has work, even when its
        // own flags are zero.
        if (recordAnimation.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @androidx.annotation.Nullable Object variable)  {
        boolean variableSet = true;
            if (18 == variableId) {
                setViewModel((com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel) variable);
        }
        else {
            variableSet = false;
            }
        return variableSet;
    }



    @Override
    public void setLifecycleOwner(@androidx.annotation.Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // This forwards the owner so that LiveData-driven updates in the included layout follow
        // the same lifecycle.
        recordAnimation.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // Own flags are cleared first, and then the nested binding runs its pending bindings
        // through executeBindingsOn.
        executeBindingsOn(recordAnimation);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeRecordAnimation((com.cymevia.securecomm.databinding.RecordAnimationLayoutBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeRecordAnimation(com.cymevia.securecomm.databinding.RecordAnimationLayoutBinding recordAnimation, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        // OR keeps any bits already set; returning true reports that the change
                        // was handled.
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }


    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
