package com.cymevia.securecomm.ui2.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.GroupInfo;

/**
 * Shows a group invitation and hands join, reject, block and close to the callback; it dismisses
 * itself only when the system recreates it without its group.
 */
public class GroupInviteDialogFragment extends DialogFragment {

    private View root_view;

    private static final String TAG = "GroupInviteDialogFragment";

    private ViewGroup panelAdd;
    private ImageButton backBtn;

    private ViewGroup frameGroupJoin;
    private ViewGroup frameGroupBlock;
    private ViewGroup frameGroupReject;

    private TextView textGroupInvite;

    private GroupInfo groupInfo;

    /**
     * Must be called before the view is created, because onCreateView reads the inviter without a
     * null check; it is not kept in arguments, so a recreated fragment lacks it and closes itself.
     */
    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }
    public CallbackResult callbackResult;

    /**
     * Must be set before any button is tapped; the click handlers call it without a null check.
     */
    public void setOnCallbackResult(GroupInviteDialogFragment.CallbackResult callback) {
        callbackResult =  callback;
    }

    public interface CallbackResult {
        void joinGroup();
        void rejectGroup();
        void blockGroup();
        void closeDialog();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system without its group and callback: it goes before its view is
        // made, and the room shows a new invitation.
        if (groupInfo == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        root_view = inflater.inflate(R.layout.dialog_group_invite_fragment, container, false);

        frameGroupJoin = root_view.findViewById(R.id.frameGroupJoin);
        frameGroupBlock = root_view.findViewById(R.id.frameGroupBlock);
        frameGroupReject = root_view.findViewById(R.id.frameGroupReject);
        textGroupInvite = root_view.findViewById(R.id.textGroupInvite);
        textGroupInvite.setText(getString(R.string.item_group_invite_announce, groupInfo.getInviter()));
        backBtn = root_view.findViewById(R.id.backBtn);

        backBtn.setOnClickListener(view -> callbackResult.closeDialog());

        frameGroupJoin.setOnClickListener(view -> {
            callbackResult.joinGroup();
        });

        frameGroupBlock.setOnClickListener(view -> {
            callbackResult.blockGroup();
        });

        frameGroupReject.setOnClickListener(view -> {
            callbackResult.rejectGroup();
        });

        return root_view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is added, which is why it is set here
        // rather than in onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
