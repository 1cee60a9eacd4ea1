/*
 * Shows the settings screen and sends each row's tap to its host activity, which must implement
 * OnSettingFragmentInteractionListener. The account is read from PreferenceUtil in onAttach.
 * onCreateView then inflates the layout, wires rows to one click listener and hides rows whose
 * feature flags are off. Most setting pages open only outside anti-stress mode; the information
 * pages and the invitation share open regardless. Each onResume refreshes the dark-theme switch,
 * the notification status and the badges from stored preferences. A static instance is cached
 * through getInstance and cleared in onDestroyView.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.QRCodeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class SettingFragment extends Fragment {
    private static String TAG = "SettingFragment";

    /**
     * Set in onAttach and nulled in onDetach, so the click handlers that call it assume the
     * fragment is attached.
     */
    private OnSettingFragmentInteractionListener mListener;

    private RelativeLayout deskTopAndWebFrame, invitationFrame;
    private TextView textNotifyStatus, newBadge;
    private FrameLayout helpRedDot;

    /**
     * Builds the share text from the invitation string, a newline and QRCodeUtil's final content.
     * That content is made from the account, its QR token, the download text and the add label
     * joined to the account by a space. The text goes out as a plain-text ACTION_SEND.
     */
    public void shareInviteLink() {
        String sInvitationLnk = getResources().getString(R.string.invotation_content)
                + "\n" +
                QRCodeUtil.getFinalContent(QRCodeUtil.getSelfInviteContent(account,
                        PreferenceUtil.getInstance().getQRCodeToken(account),
                        getString(R.string.download_letstalk),
                        getResources().getString(R.string.btn_add)
                                + " "
                                + account));

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT,
                getResources().getString(R.string.item_share_link));
        intent.putExtra(Intent.EXTRA_TEXT, sInvitationLnk);
        // createChooser shows the system picker under the share title even if one app is set as
        // default.
        startActivity(Intent.createChooser(intent,
                getResources().getString(R.string.item_share_link)));
    }

    private Switch switchDarkTheme;
    private SecureCommApplication mContext;

    /**
     * Sets an empty argument bundle, so nothing is passed through arguments.
     */
    public static SettingFragment newInstance() {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Unlike getInstance, this always replaces the cached instance with a new fragment.
     */
    public static SettingFragment getNewInstance(){
        instance = newInstance();
        return instance;
    }

    /**
     * Static cache shared by getInstance, getNewInstance and clearInstance.
     */
    public static SettingFragment instance = null;

    /**
     * Creates the fragment lazily on first call, or after clearInstance, and otherwise returns the
     * cached one.
     */
    public static SettingFragment getInstance() {
        if (instance == null) {
            instance = newInstance();
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * Main account captured in onAttach and used as the key for the per-account preference
     * lookups.
     */
    private String account;
    private static final int thumbSize = 46;

    /**
     * Security, desktop and web, notification, chat, appearance and language rows go through
     * checkInAntiMode. About, help, feedback, contact and super-feature rows open directly. The
     * invitation row shares the link.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.invitationFrame:
                    shareInviteLink();
                    break;
                case R.id.securityAndPrivacyFrame:
                    checkInAntiMode(SecurityAndPrivacyActivity.class);
                    break;
                case R.id.deskTopAndWebFrame:
                    checkInAntiMode(DesktopAndWebActivity.class);
                    break;
                case R.id.notifyFrame:
                    checkInAntiMode(NotificationActivity.class);
                    break;
                case R.id.chatFrame:
                    checkInAntiMode(ChatSettingActivity.class);
                    break;
                case R.id.appearanceFrame:
                    checkInAntiMode(AppearanceSettingActivity.class);
                    break;
                case R.id.languageFrame:
                    checkInAntiMode(AppLanguageActivity.class);
                    break;
                case R.id.aboutFrame:
                    mListener.goActivity(AboutActivity.class);
                    break;
                case R.id.helpFeedbackFrame:
                    mListener.goActivity(HelpAndFeedbackActivity.class);
                    break;
                case R.id.helpFrame:
                    mListener.goActivity(HelpActivity.class);
                    break;
                case R.id.contactFrame:
                    mListener.goActivity(ContactActivity.class);
                    break;
                case R.id.superFeatureFrame:
                    mListener.goActivity(SuperFeatureActivity.class);
                    break;
                case R.id.qrFrame:
                    mListener.goActivity(MyQRCodeActivity.class);
                    break;
                default:
                    break;
            }
        }
    };

    public SettingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read on each attach, so the account is known before onCreateView and onResume need it.
        account = PreferenceUtil.getInstance().getMainAccount();
        if (context instanceof OnSettingFragmentInteractionListener) {
            mListener = (OnSettingFragmentInteractionListener) context;
        } else {
            // A host that does not implement the interface fails as soon as the fragment attaches,
            // instead of at the first tap.
            throw new RuntimeException(context.toString() + " must implement OnSettingFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        invitationFrame = view.findViewById(R.id.invitationFrame);
        textNotifyStatus = view.findViewById(R.id.textNotifyStatus);
        helpRedDot = view.findViewById(R.id.helpRedDot);
        deskTopAndWebFrame = view.findViewById(R.id.deskTopAndWebFrame);
        switchDarkTheme = view.findViewById(R.id.switchDarkTheme);

        deskTopAndWebFrame.setOnClickListener(onClickListener);

        // The listener is attached either way, but the row shows only when the desktop-and-web
        // flag in GlobalData is on.
        if (GlobalData.isEnableDesktopAndWeb()) {
            deskTopAndWebFrame.setVisibility(View.VISIBLE);
        } else {
            deskTopAndWebFrame.setVisibility(View.GONE);
        }

        view.findViewById(R.id.securityAndPrivacyFrame).setOnClickListener(onClickListener);
        view.findViewById(R.id.notifyFrame).setOnClickListener(onClickListener);
        view.findViewById(R.id.chatFrame).setOnClickListener(onClickListener);
        view.findViewById(R.id.invitationFrame).setOnClickListener(onClickListener);
        view.findViewById(R.id.appearanceFrame).setOnClickListener(onClickListener);
        // The appearance row shows only while the chat-bubble feature constant is on.
        if (ConstantUtil.ENABLE_CHAT_BUBBLE_FEATURE) {
            view.findViewById(R.id.appearanceFrame).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.appearanceFrame).setVisibility(View.GONE);
        }

        view.findViewById(R.id.languageFrame).setOnClickListener(onClickListener);
        view.findViewById(R.id.aboutFrame).setOnClickListener(onClickListener);
        view.findViewById(R.id.helpFeedbackFrame).setOnClickListener(onClickListener);
        view.findViewById(R.id.helpFrame).setOnClickListener(onClickListener);
        view.findViewById(R.id.contactFrame).setOnClickListener(onClickListener);
        view.findViewById(R.id.superFeatureFrame).setOnClickListener(onClickListener);
        view.findViewById(R.id.superFeatureFrame).setVisibility(ConstantUtil.ENABLE_SUPER_FEATURE ? View.VISIBLE : View.GONE);

        // New targetPhoto badge
        newBadge = view.findViewById(R.id.newBadge);
        // Made visible here, but initView runs in onResume and resets it from the stored badge
        // preference.
        view.findViewById(R.id.newBadge).setVisibility(View.VISIBLE);


        TextView textInvitation = view.findViewById(R.id.textInvitation);
        textInvitation.setText(getString(R.string.info_invitation_1));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed from the application singleton on every resume.
        mContext = SecureCommApplication.getInstance();
        initView();
    }

    private void initView() {
        // The red dot is only ever made visible here, so once shown it stays until the view is
        // recreated.
        if (Tools.checkHelpBrand(Build.BRAND)) {
            helpRedDot.setVisibility(View.VISIBLE);
        }
        // The listener is removed before setChecked so that syncing the switch to the stored value
        // does not fire the callback and switch the theme again.
        switchDarkTheme.setOnCheckedChangeListener(null);
        switchDarkTheme.setChecked(PreferenceUtil.getInstance().getEnableDarkMode());
        switchDarkTheme.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Acts only when the new state differs from the stored one, so repeated events for the
            // same state do not call switchDarkMode twice.
            if (PreferenceUtil.getInstance().getEnableDarkMode() != isChecked) {
                PreferenceUtil.getInstance().setEnableDarkMode(isChecked);
                mListener.switchDarkMode();
            }
        });

        // Shows on or off from the account's push preference, so returning from the notification
        // page updates it.
        if (PreferenceUtil.getInstance().getEnablePush(account)) {
            textNotifyStatus.setText(R.string.on);
        } else {
            textNotifyStatus.setText(R.string.off);
        }

        boolean isShowTargetPhotoNewBadge = PreferenceUtil.getInstance().isShowTargetPhotoNewBadge(account);
        if (isShowTargetPhotoNewBadge) {
            newBadge.setVisibility(View.VISIBLE);
        } else {
            newBadge.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the static cache whenever the view is torn down, so the next getInstance call
        // builds a new fragment.
        clearInstance();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnSettingFragmentInteractionListener {
        void showAntiModeToast();

        void goActivity(Class clz);

        void goActivityForResult(Class clz, int requestCode);

        void switchDarkMode();
    }

    // Opens the page unless anti-stress mode is on
    private void checkInAntiMode(Class clz) {
        // The anti-stress flag is global and not per account. When it is set, the host shows its
        // toast and no page opens.
        if (!PreferenceUtil.getInstance().getInAntiStressMode()) {
            mListener.goActivity(clz);
        } else {
            mListener.showAntiModeToast();
        }
    }

    private void shareTo() {
        // Shares only the invitation text, without the QR link that shareInviteLink adds, and uses
        // a different subject and chooser title.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.info_invitation_1));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invotation_content));

        startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
    }
}
