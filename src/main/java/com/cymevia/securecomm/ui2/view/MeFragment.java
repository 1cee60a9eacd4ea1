/*
 * Runs a tabbed area with six tab headers above one content container, where each tab shows one
 * child fragment in that container. onCreate builds fresh child instances and adds only the kanban
 * child, through the activity's support fragment manager, as the first content; the other children
 * are added the first time their tab is opened. onCreateView binds the tab views, hides tabs whose
 * GlobalData flag is off and marks kanban as selected. switchContent keeps the visible child in
 * mContent, and every tab change reports a position from 0 to 5 to the host's listener. The
 * refresh methods pass work on to the child fragments held in fields, and goStatus asks for a jump
 * to the status tab on the next resume or un-hide.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;

public class MeFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static String TAG = MeFragment.class.getSimpleName();
    /**
     * Shared static instance: getInstance creates it lazily, getNewInstance always replaces it,
     * and clearInstance sets it to null and also calls clearInstance on all six child classes.
     */
    public static MeFragment instance;

    /**
     * Set from outside to ask for the status tab; onResume and onHiddenChanged act on it, and each
     * goTo method sets it back to false, so one request leads to at most one jump.
     */
    public boolean goStatus = false;

    public interface OnMeFragmentInteractionListener {
        void onMePositionSelected(int position);
        void onShowNotSupportAlertDialog();
    }

    private String mParam1;
    private String mParam2;
    private OnMeFragmentInteractionListener mListener;

    private String account;
    /**
     * Passed to ImageCache as the string "46" when the profile thumbnail bitmap is fetched.
     */
    private int thumbSize = 46;
    private FrameLayout meContentLayout;
    private RelativeLayout meProfileTabLayout;
    private RelativeLayout meSummaryTabLayout;
    private RelativeLayout meKanbanTabLayout;
    private RelativeLayout meSafeBoxTabLayout;
    private RelativeLayout meDeviceTabLayout;
    private RelativeLayout meStatusTabLayout;

    private View meKanbanTabNewPrompt;

    private ImageView meProfileImg;
    private ImageView meSummaryImg;
    private ImageView meKanbanImg;
    private ImageView meSafeBoxImg;
    private ImageView meDeviceImg;
    private ImageView meStatusImg;

    private TextView meProfileTxt;
    private TextView meSummaryTxt;
    private TextView meKanbanTxt;
    private TextView meSafeBoxTxt;
    private TextView meDeviceTxt;
    private TextView meStatusTxt;

    private FrameLayout meProfileUnderLine;
    private FrameLayout meSummaryUnderLine;
    private FrameLayout meKanbanUnderLine;
    private FrameLayout meSafeBoxUnderLine;
    private FrameLayout meDeviceUnderLine;
    private FrameLayout meStatusUnderLine;

    private ProfileFragment profileFragment;
    private SummaryFragment summaryFragment;
    private KanbanFragment kanbanFragment;
    private SafeBoxFragment safeBoxFragment;
    private DeviceFragment deviceFragment;
    private StatusFragment statusFragment;

    /**
     * The child now shown in the container; it stays null until initFragment adds kanban, and
     * switchContent compares it by identity, not equals.
     */
    private Fragment mContent;
    /**
     * The activity's support fragment manager, set in onCreate, or later in switchContent if
     * onCreate found no activity.
     */
    private FragmentManager mFragmentManager;

    public static MeFragment getInstance() {
         if (instance == null) {
            instance = newInstance();
        }
        return instance;
    }

    public static MeFragment getNewInstance() {
        MeFragment.instance = newInstance();
        return instance;
    }

    private static MeFragment newInstance() {
        return new MeFragment();
    }

    public static void clearInstance() {
        instance = null;
        ProfileFragment.clearInstance();
        SummaryFragment.clearInstance();
        SafeBoxFragment.clearInstance();
        KanbanFragment.clearInstance();
        DeviceFragment.clearInstance();
        StatusFragment.clearInstance();
    }

    /**
     * Runs on every onCreate, so each MeFragment makes new child instances and drops the old
     * references. It adds only kanban; if there is no activity, or kanban is already added,
     * nothing is added and mContent is left as it was.
     */
    private synchronized void initFragment() {
        profileFragment = ProfileFragment.getNewInstance();
        summaryFragment = SummaryFragment.getNewInstance();
        safeBoxFragment = SafeBoxFragment.getNewInstance();
        kanbanFragment = KanbanFragment.getNewInstance();
        deviceFragment = DeviceFragment.getNewInstance();
        statusFragment = StatusFragment.getNewInstance();

        if (!kanbanFragment.isAdded() && getActivity() != null) {
            try {
                getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.meContentLayout, kanbanFragment)
                .show(kanbanFragment)
                .commitAllowingStateLoss();

                // commitAllowingStateLoss only schedules the transaction, so mContent points to
                // kanban before the fragment is really attached.
                mContent = kanbanFragment;
                if (mListener != null) {
                    mListener.onMePositionSelected(2);
                }
            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            }
        }
    }

    /**
     * Does nothing when to is already mContent. Each side is mapped to a tab index;
     * ProfileFragment has no branch, so it gets 0, the same as any unknown type. Example: Kanban
     * (2) to Summary (1) gives 2 > 1, so the push_right animations run; Summary (1) to Status (5)
     * uses push_left. Equal indexes also use push_left.
     */
    public void switchContent(Fragment from, Fragment to) {
        if (mContent != to) {
            mContent = to;
            int fromPosition = 0;
            int toPosition = 0;
            if (from instanceof SummaryFragment) {
                fromPosition = 1;
            } else if (from instanceof KanbanFragment) {
                fromPosition = 2;
            } else if (from instanceof SafeBoxFragment) {
                fromPosition = 3;
            } else if (from instanceof DeviceFragment) {
                fromPosition = 4;
            } else if (from instanceof StatusFragment) {
                fromPosition = 5;
            }

            if (to instanceof SummaryFragment) {
                toPosition = 1;
            } else if (to instanceof KanbanFragment) {
                toPosition = 2;
            } else if (to instanceof SafeBoxFragment) {
                toPosition = 3;
            } else if (to instanceof DeviceFragment) {
                toPosition = 4;
            } else if (to instanceof StatusFragment) {
                toPosition = 5;
            }

            // Needs the fragment to be attached here, because getActivity() is dereferenced with
            // no check.
            if (mFragmentManager == null) {
                mFragmentManager = getActivity().getSupportFragmentManager();
            }

            // Slide direction follows the relative order of the tabs
            FragmentTransaction fragmentTransaction;
            if (fromPosition > toPosition) {
                fragmentTransaction = mFragmentManager.beginTransaction().setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
            } else {
                fragmentTransaction = mFragmentManager.beginTransaction().setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
            }

            // The outgoing child is hidden, not removed, so each child keeps its state and is only
            // added once; later visits just show it again.
            if (!to.isAdded()) {
                fragmentTransaction.hide(from).add(R.id.meContentLayout, to).commitAllowingStateLoss();
            } else {
                fragmentTransaction.hide(from).show(to).commitAllowingStateLoss();
            }
        }
    }

    /**
     * The account read here is used later to find the profile thumbnail. A host that does not
     * implement the listener fails at once with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        account = PreferenceUtil.getInstance().getMainAccount();
        if (context instanceof OnMeFragmentInteractionListener) {
            mListener = (OnMeFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both arguments are only stored; nothing in this class reads mParam1 or mParam2 again.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        if (getActivity() != null) {
            mFragmentManager = getActivity().getSupportFragmentManager();
        }

        initFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Inflated with attachToRoot false, since the fragment framework adds the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_me, container, false);

        meContentLayout = view.findViewById(R.id.meContentLayout);
        meProfileTabLayout = view.findViewById(R.id.meProfileTabLayout);
        meSummaryTabLayout = view.findViewById(R.id.meSummaryTabLayout);
        meKanbanTabLayout = view.findViewById(R.id.meKanbanTabLayout);
        meSafeBoxTabLayout = view.findViewById(R.id.meSafeBoxTabLayout);
        meDeviceTabLayout = view.findViewById(R.id.meDeviceTabLayout);
        meStatusTabLayout = view.findViewById(R.id.meStatusTabLayout);

        meKanbanTabNewPrompt = view.findViewById(R.id.meKanbanTabNewPrompt);
        // The "new" badge on the kanban tab starts hidden until showKanbanNewPrompt(true) is
        // called.
        meKanbanTabNewPrompt.setVisibility(View.GONE);

        // Tabs whose feature flag is off are hidden here, but their views are still bound and
        // given listeners below.
        if (!GlobalData.isEnableSafeBox()) {
            meSafeBoxTabLayout.setVisibility(View.GONE);
        }

        if (!GlobalData.isEnableDeviceManagement()) {
            meDeviceTabLayout.setVisibility(View.GONE);
        }

        if (!GlobalData.isEnableStatus()) {
            meStatusTabLayout.setVisibility(View.GONE);
        }

        if (!GlobalData.isEnableKanban()) {
            meKanbanTabLayout.setVisibility(View.GONE);
        }

        meProfileImg = view.findViewById(R.id.meProfileImg);
        meSummaryImg = view.findViewById(R.id.meSummaryImg);
        meKanbanImg = view.findViewById(R.id.meKanbanImg);
        meSafeBoxImg = view.findViewById(R.id.meSafeBoxImg);
        meDeviceImg = view.findViewById(R.id.meDeviceImg);
        meStatusImg = view.findViewById(R.id.meStatusImg);

        // The icons do not take clicks, so a tap on an icon reaches the listener of the tab layout
        // around it.
        meProfileImg.setClickable(false);
        meSummaryImg.setClickable(false);
        meKanbanImg.setClickable(false);
        meSafeBoxImg.setClickable(false);
        meDeviceImg.setClickable(false);
        meStatusImg.setClickable(false);

        meProfileTxt = view.findViewById(R.id.meProfileTxt);
        meSummaryTxt = view.findViewById(R.id.meSummaryTxt);
        meKanbanTxt = view.findViewById(R.id.meKanbanTxt);
        meSafeBoxTxt = view.findViewById(R.id.meSafeBoxTxt);
        meDeviceTxt = view.findViewById(R.id.meDeviceTxt);
        meStatusTxt = view.findViewById(R.id.meStatusTxt);

        meProfileUnderLine = view.findViewById(R.id.meProfileUnderLine);
        meSummaryUnderLine = view.findViewById(R.id.meSummaryUnderLine);
        meKanbanUnderLine = view.findViewById(R.id.meKanbanUnderLine);
        meSafeBoxUnderLine = view.findViewById(R.id.meSafeBoxUnderLine);
        meDeviceUnderLine = view.findViewById(R.id.meDeviceUnderLine);
        meStatusUnderLine = view.findViewById(R.id.meStatusUnderLine);

        // Selects kanban to match the child that initFragment put in the container, and reports
        // position 2 again, since initFragment may have reported it before the view existed.
        resetAllTabComponent();
        clickKanbanBtn();

        if (mListener != null) {
            mListener.onMePositionSelected(2);
        }

        // Each tab listener does the same three steps: swap the content, highlight the tab and
        // report its index. Here the child is fetched through the static getInstance, while the
        // goTo methods use the fields.
        meProfileTabLayout.setOnClickListener(view1 -> {
            switchContent(mContent, ProfileFragment.getInstance());
            clickProfileBtn();
            if (mListener != null) {
                mListener.onMePositionSelected(0);
            }
        });

        meSummaryTabLayout.setOnClickListener(view1 -> {
            switchContent(mContent, SummaryFragment.getInstance());
            clickSummaryBtn();
            if (mListener != null) {
                mListener.onMePositionSelected(1);
            }
        });

        meKanbanTabLayout.setOnClickListener(view1 -> {
            // This tab is gated on the kanban flag; when it is off, only the not-supported
            // dialog is shown.
            if (!GlobalData.isEnableKanban()) {
                if (mListener != null) {
                    mListener.onShowNotSupportAlertDialog();
                }
            } else {
                switchContent(mContent, KanbanFragment.getInstance());
                clickKanbanBtn();
                if (mListener != null) {
                    mListener.onMePositionSelected(2);
                }
            }
        });

        // Checked again like kanban: when safe box is off, a tap only asks the host to show the
        // not-supported dialog and leaves the current tab unchanged.
        meSafeBoxTabLayout.setOnClickListener(view1 -> {
            if (!GlobalData.isEnableSafeBox()) {
                if (mListener != null) {
                    mListener.onShowNotSupportAlertDialog();
                }
            } else {
                switchContent(mContent, SafeBoxFragment.getInstance());
                clickSafeBoxBtn();
                if (mListener != null) {
                    mListener.onMePositionSelected(3);
                }
            }
        });

        // The device and status listeners check no flag; their tabs are hidden when the flag is
        // off, so they cannot be tapped.
        meDeviceTabLayout.setOnClickListener(view1 -> {
            switchContent(mContent, DeviceFragment.getInstance());
            clickDeviceBtn();
            if (mListener != null) {
                mListener.onMePositionSelected(4);
            }
        });

        meStatusTabLayout.setOnClickListener(view1 -> {
            switchContent(mContent, StatusFragment.getInstance());
            clickStatusBtn();
            if (mListener != null) {
                mListener.onMePositionSelected(5);
            }
        });
        return view;
    }


    /**
     * Each click method clears all six tabs, then highlights one; it needs onCreateView to have
     * bound the views first.
     */
    private void clickProfileBtn() {
        resetAllTabComponent();
        meProfileImg.setSelected(true);
        meProfileTxt.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_me_tab_selected));
        meProfileUnderLine.setVisibility(View.VISIBLE);
    }

    private void clickSummaryBtn() {
        resetAllTabComponent();
        meSummaryImg.setSelected(true);
        meSummaryTxt.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_me_tab_selected));
        meSummaryUnderLine.setVisibility(View.VISIBLE);
    }

    private void clickKanbanBtn() {
        resetAllTabComponent();
        meKanbanImg.setSelected(true);
        meKanbanTxt.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_me_tab_selected));
        meKanbanUnderLine.setVisibility(View.VISIBLE);
    }

    private void clickSafeBoxBtn() {
        resetAllTabComponent();
        meSafeBoxImg.setSelected(true);
        meSafeBoxTxt.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_me_tab_selected));
        meSafeBoxUnderLine.setVisibility(View.VISIBLE);
    }

    private void clickDeviceBtn() {
        resetAllTabComponent();
        meDeviceImg.setSelected(true);
        meDeviceTxt.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_me_tab_selected));
        meDeviceUnderLine.setVisibility(View.VISIBLE);
    }

    private void clickStatusBtn() {
        resetAllTabComponent();
        meStatusImg.setSelected(true);
        meStatusTxt.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_me_tab_selected));
        meStatusUnderLine.setVisibility(View.VISIBLE);
    }

    /**
     * Colours are read from theme attributes through getContext(), so the tab colours follow the
     * current theme.
     */
    private void resetAllTabComponent() {
        meProfileImg.setSelected(false);
        meSummaryImg.setSelected(false);
        meKanbanImg.setSelected(false);
        meSafeBoxImg.setSelected(false);
        meDeviceImg.setSelected(false);
        meStatusImg.setSelected(false);

        meProfileUnderLine.setVisibility(View.GONE);
        meSummaryUnderLine.setVisibility(View.GONE);
        meKanbanUnderLine.setVisibility(View.GONE);
        meSafeBoxUnderLine.setVisibility(View.GONE);
        meDeviceUnderLine.setVisibility(View.GONE);
        meStatusUnderLine.setVisibility(View.GONE);

        meProfileTxt.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_me_tab));
        meSummaryTxt.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_me_tab));
        meKanbanTxt.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_me_tab));
        meSafeBoxTxt.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_me_tab));
        meDeviceTxt.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_me_tab));
        meStatusTxt.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_me_tab));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Refreshes the thumbnail each time the fragment resumes, then carries out any pending status
     * jump.
     */
    @Override
    public void onResume() {
        super.onResume();

        handleProfileTabImgThumb();
        if (goStatus) {
            goToStatusFragment();
        }
    }

    /**
     * Covers the case where the host hides and shows this fragment without a resume; a pending
     * status jump runs only when it becomes visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden && goStatus) {
            goToStatusFragment();
        }
    }

    /**
     * Uses the statusFragment field made in initFragment, then clears goStatus so the jump is not
     * repeated.
     */
    private void goToStatusFragment() {
        switchContent(mContent, statusFragment);
        clickStatusBtn();
        if (mListener != null) {
            mListener.onMePositionSelected(5);
        }
        goStatus = false;
    }

    /**
     * Public entry that jumps to the summary tab; it also clears any pending status request.
     */
    public void goToSummaryFragment() {
        switchContent(mContent, summaryFragment);
        clickSummaryBtn();
        if (mListener != null) {
            mListener.onMePositionSelected(1);
        }
        goStatus = false;
    }

    public void goToKanbanFragment() {
        switchContent(mContent, kanbanFragment);
        clickKanbanBtn();
        if (mListener != null) {
            mListener.onMePositionSelected(2);
        }
        goStatus = false;
    }

    /**
     * Returns early until onCreateView has bound the view. The default selector drawable is used
     * when the stored thumb key is empty, when the thumbnail file at the "l" path is missing, or
     * when the cache returns no bitmap.
     */
    void handleProfileTabImgThumb() {
        if (meProfileImg == null) {
            return;
        }

        if (PreferenceUtil.getInstance().getThumbKey(account).isEmpty()
                || !new File(PictureUtil.getMyThumbPath("l", account)).exists()) {
            meProfileImg.setImageResource(R.drawable.me_profile_tab_selector);
        } else {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(
                    PictureUtil.getMyThumbPath("l", account), String.valueOf(thumbSize));

            if (bitmap != null) {
                meProfileImg.setImageBitmap(bitmap);
            } else {
                meProfileImg.setImageResource(R.drawable.me_profile_tab_selector);
            }
        }
    }

    /**
     * Once the listener is null, the null checks before each mListener call stop callbacks to a
     * host that has gone.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This and the refresh methods below only pass the call on; they do nothing while the matching
     * child field is still null, that is, before initFragment.
     */
    void refreshDeviceFragment() {
        if (deviceFragment != null) {
            deviceFragment.refreshDeviceFragmentUI();
        }
    }

    /**
     * Updates this tab's icon first, then the profile child's own image.
     */
    void refreshImgThumb() {
        handleProfileTabImgThumb();

        if (profileFragment != null) {
            profileFragment.refreshImgThumb();
        }
    }

    void refreshDisplayName() {
        if (profileFragment != null) {
            profileFragment.refreshDisplayName();
        }
    }

    void refreshStatus() {
        if (profileFragment != null) {
            profileFragment.refreshStatus();
        }
    }

    /**
     * Passes an activity result on to the device child, which handles the QR code.
     */
    void handleQrCodeResult(int requestCode, int resultCode, Intent intent) {
        if (deviceFragment != null) {
            deviceFragment.handleQrCodeResult(requestCode, resultCode, intent);
        }
    }

    void refreshSafeBoxContent() {
        if (safeBoxFragment != null) {
            safeBoxFragment.refreshAllSafeBoxContent();
        }
    }

    void refreshKanban() {
        if (kanbanFragment != null) {
            kanbanFragment.loadAllKanbanInfo();
        }
    }

    /**
     * Does nothing before the view is created, since the badge view is bound only in onCreateView.
     */
    void showKanbanNewPrompt(boolean show) {
        if (meKanbanTabNewPrompt != null) {
            meKanbanTabNewPrompt.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }
}
