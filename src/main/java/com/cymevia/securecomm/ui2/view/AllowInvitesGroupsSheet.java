/*
 * Bottom sheet where the user picks who may invite them into groups: everyone or only contacts.
 * The host passes a listener and the current choice through setScheduleFragmentSheetCallback.
 * onCreateDialog inflates the two rows, checks the row that matches that choice, configures the
 * sheet behaviour and forwards row taps to the listener. A tap neither moves the check mark nor
 * closes the sheet, so the host decides what follows a choice.
 */
package com.cymevia.securecomm.ui2.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cymevia.securecomm.R;

public class AllowInvitesGroupsSheet  extends BottomSheetDialogFragment {
    public static final String TAG = AllowInvitesGroupsSheet.class.getSimpleName();
    private LinearLayout allowInvitesGroupEveryoneLayout;
    private LinearLayout allowInvitesGroupContactsLayout;
    private ImageView allowInvitesGroupEveryoneCheckImg;
    private ImageView allowInvitesGroupContactsCheckImg;
    private CallbackListener callbackListener;
    private BottomSheetBehavior mBehavior;
    /**
     * Default choice when the host supplies none, so the Everyone row starts checked.
     */
    private AllowStatus allowStatus= AllowStatus.EVERYONE;

    enum  AllowStatus{
        EVERYONE,CONTACTS
    }

    public AllowInvitesGroupsSheet() {
    }


    public interface CallbackListener {
      void OnEveryOneClicked();
      void OnContactsClicked();
    }

    /**
     * Call this before showing the sheet. allowStatus is read only in onCreateDialog, and the row
     * clicks do nothing while no listener is set.
     */
    public void setScheduleFragmentSheetCallback(CallbackListener sendButtonListener, AllowStatus allowStatus) {
        this.callbackListener = sendButtonListener;
        this.allowStatus = allowStatus;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
    }
    @NonNull
    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        @SuppressLint("InflateParams") View view = View.inflate(getContext(), R.layout.allow_invites_group_sheet, null);
        dialog.setContentView(view);
        allowInvitesGroupEveryoneLayout = view.findViewById(R.id.allowInvitesGroupEveryoneLayout);
        allowInvitesGroupContactsLayout = view.findViewById(R.id.allowInvitesGroupContactsLayout);
        allowInvitesGroupEveryoneCheckImg = view.findViewById(R.id.allowInvitesGroupEveryoneCheckImg);
        allowInvitesGroupContactsCheckImg = view.findViewById(R.id.allowInvitesGroupContactsCheckImg);

        // Exactly one check mark is visible. CONTACTS shows the Contacts mark; any other value,
        // null included, shows the Everyone mark.
        if(allowStatus==AllowStatus.CONTACTS){
            allowInvitesGroupContactsCheckImg.setVisibility(View.VISIBLE);
            allowInvitesGroupEveryoneCheckImg.setVisibility(View.GONE);
        }else{
            allowInvitesGroupContactsCheckImg.setVisibility(View.GONE);
            allowInvitesGroupEveryoneCheckImg.setVisibility(View.VISIBLE);
        }


        // The behaviour belongs to the sheet container that the dialog wraps around the inflated
        // view, so it is looked up from the view's parent after setContentView.
        mBehavior = BottomSheetBehavior.from((View) view.getParent());
        mBehavior.setPeekHeight(BottomSheetBehavior.PEEK_HEIGHT_AUTO);
        mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // With dragging off the user cannot swipe the sheet closed. The callback below still
        // dismisses the fragment if the sheet reaches the hidden state some other way.
        mBehavior.setDraggable(false);
        mBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if(BottomSheetBehavior.STATE_HIDDEN == newState)
                {
                    dismiss();
                }
            }
            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        allowInvitesGroupEveryoneLayout.setOnClickListener(v -> {
            allowInvitesGroupEveryoneClicked();
        });
        allowInvitesGroupContactsLayout.setOnClickListener(v -> {
            allowInvitesGroupContactsClicked();
        });

        return dialog;
    }

    private void allowInvitesGroupContactsClicked() {
        if (callbackListener != null) {
            callbackListener.OnContactsClicked();
        }
    }

    private void allowInvitesGroupEveryoneClicked() {
        if (callbackListener != null) {
            callbackListener.OnEveryOneClicked();
        }
    }

    /**
     * Runs after onCreateDialog has assigned mBehavior. It moves the sheet from the expanded state
     * set there to collapsed at its automatic peek height.
     */
    @Override
    public void onStart() {
        super.onStart();
        mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }
}
