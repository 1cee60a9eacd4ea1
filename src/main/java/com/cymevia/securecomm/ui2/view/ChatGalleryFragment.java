/*
 * Shows a four-page tabbed gallery for one chat room. The group flag and room id come from the
 * fragment arguments and are handed to every page. setupViewPager builds the pages, and the
 * TabLayout is bound to the ViewPager only after it has been laid out. Later refresh, message,
 * progress and reload calls from the host are forwarded to the page fragments that the adapter
 * reports from instantiateItem. Each forward first checks that the page is non-null and added, so
 * calls made before the pager attaches its pages are dropped. The host context must implement
 * OnChatGalleryFragmentInteractionListener, or attaching throws.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class ChatGalleryFragment extends Fragment {
    /**
     * The framework needs a public no-argument constructor to recreate the fragment, which is why
     * room state travels in the arguments Bundle rather than in constructor parameters.
     */
    public ChatGalleryFragment(){};
    private static String TAG = "ChatGalleryFragment";

    /**
     * Holds only the fragment made by the latest getNewInstance call, so an earlier gallery is no
     * longer reachable here; clearInstance sets it back to null.
     */
    public static ChatGalleryFragment instance;

    private Context mContext;
    private FragmentManager mFragmentManager;
    private Fragment mContent;


    private ViewPager viewPager;
    private TabLayout tabLayout;
    private boolean isGroup;
    private long roomId;
    private String account;


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private FrameLayout meContentLayout;

    private LinearLayout safeBoxLockedLayout;
    private TextView safeBoxLockedTitleTxt;
    private TextView safeBoxLockedDesTxt;

    private ProgressBar progressBar;

    private Button safeBoxBtn;
    private LinearLayout safeBoxSyncLayout;
    private Button safeBoxSyncBtn;
    private Button summaryBtn;
    private boolean isFirstCreateSafeBoxFragment;
    private boolean isSafeBoxLocked = true;
    private long unLockTimeStamp = 0;
    private String safeBoxEncryptAesKey = "";
    private String safeBoxPassWordHash = "";
    private long safeBoxEncryptAesKeyHashId = 0;
    private String safeBoxLocalKey = "";

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private OnChatGalleryFragmentInteractionListener mListener;

    /**
     * These page references start as the instances built in setupViewPager. instantiateItem then
     * overwrites them with the fragments actually attached, which after recreation can be older
     * fragments the FragmentManager kept under the pager's tags.
     */
    ChatGalleryMediaTabFragment chatGalleryMediaTabFragment;
    ChatGalleryTabContentFragment chatGalleryTabContentAllFragment;
    ChatGalleryTabContentFragment chatGalleryTabContentFileFragment;
    ChatGalleryLinkTabFragment chatGalleryLinkTabFragment;
    private SafeBoxTabContentFragment safeBoxTabContentFragment;

    public static ChatGalleryFragment getNewInstance(boolean isGroup, long roomId) {
        instance = newInstance(isGroup, roomId);
        return instance;
    }

    /**
     * The keys written here must match the keys onCreate reads back; a mismatch would silently
     * leave isGroup false and roomId 0.
     */
    private static ChatGalleryFragment newInstance(boolean isGroup, long roomId) {
        ChatGalleryFragment fragment = new ChatGalleryFragment();
        Bundle args = new Bundle();
        args.putBoolean("PARAMS_ISGROUP", isGroup);
        args.putLong("PARAMS_ROOMID", roomId);
        fragment.setArguments(args);
        return fragment;
    }

    public static void clearInstance() {
        instance = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their Java defaults, so the pages would be built for
        // room 0 with isGroup false.
        if (getArguments() != null) {
            isGroup = getArguments().getBoolean("PARAMS_ISGROUP");
            roomId = getArguments().getLong("PARAMS_ROOMID");
        }
        mContext = getContext();

        if(getActivity() != null) {
            // Kept from the activity, while the pager itself uses getChildFragmentManager, so the
            // pages belong to this fragment and not to the activity.
            mFragmentManager = getActivity().getSupportFragmentManager();
        }
        isFirstCreateSafeBoxFragment = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain view_pager, tab_layout, safeBoxLockedLayout, its two
        // text views and safeBoxProgressBar; onViewCreated looks each of them up by id.
        return inflater.inflate(R.layout.fragment_safe_box, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager = view.findViewById(R.id.view_pager);
        tabLayout = view.findViewById(R.id.tab_layout);

        safeBoxLockedLayout = view.findViewById(R.id.safeBoxLockedLayout);
        safeBoxLockedTitleTxt = view.findViewById(R.id.safeBoxLockedTitleTxt);
        safeBoxLockedDesTxt = view.findViewById(R.id.safeBoxLockedDesTxt);


        progressBar = view.findViewById(R.id.safeBoxProgressBar);
        // The progress bar starts hidden so it takes no space in the layout.
        progressBar.setVisibility(View.GONE);

        // Tapping the locked overlay opens AppLockActivity in safe-box mode. It is started through
        // the activity with request code 51, so the result goes to the activity's onActivityResult
        // and not to this fragment's.
        safeBoxLockedLayout.setOnClickListener(v ->{
            Intent intent = new Intent(getContext(), AppLockActivity.class);
            intent.putExtra("PARAM_FIRST_LAUNCH", false);
            intent.putExtra("PARAM_LOCK_TYPE", PreferenceUtil.getInstance().getAppLockType());
            intent.putExtra("PARAM_SAFEBOX_MODE", true);

            if (getActivity() != null) {
                getActivity().startActivityForResult(intent, 51);
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so viewPager and tabLayout are already assigned here.
        setupViewPager(viewPager);
        // setupWithViewPager is deferred until tabLayout has a layout. The one-shot listener
        // removes itself after the first layout change, so the tabs are bound only once.
        if (ViewCompat.isLaidOut(tabLayout)) {
            setViewPagerListener();
        } else {
            tabLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    setViewPagerListener();
                    tabLayout.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume makes the locked overlay invisible and the tabs and pager visible, then asks
        // every attached page to reload.
        hideSafeBoxLockedLayout();
        refreshAllChatGalleryContent();
    }

    private void hideSafeBoxLockedLayout() {
        if (safeBoxLockedLayout != null) {
            // INVISIBLE rather than GONE keeps the overlay's space in the layout, so the
            // surrounding views do not shift.
            safeBoxLockedLayout.setVisibility(View.INVISIBLE);
        }
        showSafeBoxContent();
    }

    private void showSafeBoxContent() {

        if (tabLayout != null) {
            tabLayout.setVisibility(View.VISIBLE);
        }

        if (viewPager != null) {
            viewPager.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Also uses INVISIBLE, so the tabs and pager keep their layout space while hidden.
     */
    private void hideSafeBoxContent() {
        if (tabLayout != null) {
            tabLayout.setVisibility(View.INVISIBLE);
        }

        if (viewPager != null) {
            viewPager.setVisibility(View.INVISIBLE);
        }

    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        // Pages are built fresh on each call, and the fields below keep them (or the pages the
        // adapter actually shows, see instantiateItem) so the refresh and progress methods can
        // reach them directly.
        chatGalleryTabContentAllFragment = ChatGalleryTabContentFragment.getNewInstance(0, isGroup, roomId);
        // The "All" and "Files" tabs share one class and differ only in the first argument, 0 or
        // 2.
        chatGalleryMediaTabFragment = ChatGalleryMediaTabFragment.getNewInstance(isGroup, roomId);
        chatGalleryTabContentFileFragment = ChatGalleryTabContentFragment.getNewInstance(2, isGroup, roomId);
        chatGalleryLinkTabFragment = ChatGalleryLinkTabFragment.getNewInstance(isGroup, roomId);

        // The order of the addFragment calls fixes each page's position: 0 all, 1 photos, 2 files,
        // 3 link. Both onPageSelected and instantiateItem depend on this order.
        adapter.addFragment(chatGalleryTabContentAllFragment, getString(R.string.safebox_all_title));
        adapter.addFragment(chatGalleryMediaTabFragment, getString(R.string.safebox_photos_title));
        adapter.addFragment(chatGalleryTabContentFileFragment, getString(R.string.safebox_files_title));
        adapter.addFragment(chatGalleryLinkTabFragment, getString(R.string.chat_gallery_link));
        // The adapter must be set before setupWithViewPager runs, because the tabs take their
        // titles from getPageTitle.
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only the newly selected page is refreshed; swiping to the third tab gives
                // position 2 and calls refreshTabFile.
                if (position == 0) {
                    refreshTabAll();
                } else if (position == 1) {
                    refreshTabMedia();
                } else if (position == 2) {
                    refreshTabFile();
                } else if (position == 3) {
                    refreshTabLink();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private void setViewPagerListener() {
//        using this method turns tabs into clickable controls
        tabLayout.setupWithViewPager(viewPager);
    }

    private class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * The two lists are parallel, so index i of both describes the same page; addFragment
         * keeps them in step.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager mFragmentManager) {
            super(mFragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment with this position's tag is
            // already in the manager.
            return mFragmentList.get(position);
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // super returns either the existing tagged fragment or the one from getItem. Writing
            // it back keeps mFragmentList and the page fields pointing at the attached instance.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mFragmentList.set(position, fragment);
            // The casts assume the page order from setupViewPager; reordering pages there without
            // changing this would throw ClassCastException.
            if (position == 0) {
                chatGalleryTabContentAllFragment = (ChatGalleryTabContentFragment) fragment;
            } else if (position == 1) {
                chatGalleryMediaTabFragment = (ChatGalleryMediaTabFragment) fragment;
            } else if (position == 2) {
                chatGalleryTabContentFileFragment = (ChatGalleryTabContentFragment) fragment;
            } else if (position == 3) {
                chatGalleryLinkTabFragment = (ChatGalleryLinkTabFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Equals the number of addFragment calls, which is four after setupViewPager.
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read during attach, before onCreate runs.
        account = PreferenceUtil.getInstance().getMainAccount();
        // Fails fast with a RuntimeException when the host does not implement the listener.
        if (context instanceof OnChatGalleryFragmentInteractionListener) {
            mListener = (OnChatGalleryFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnChatGalleryFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Declares no methods, so the host only has to implement it for onAttach to accept it.
     */
    public interface OnChatGalleryFragmentInteractionListener {
    }

    /**
     * Each refresh is skipped for a page that is still null or not yet added.
     */
    void refreshAllChatGalleryContent() {
        refreshTabAll();
        refreshTabMedia();
        refreshTabFile();
        refreshTabLink();
    }

    void refreshTabAll() {
        // isAdded guards against calling into a page that is not attached to its manager, for
        // example before the pager instantiates it.
        if (chatGalleryTabContentAllFragment != null && chatGalleryTabContentAllFragment.isAdded()) {
            chatGalleryTabContentAllFragment.refreshAllData();
        }
    }

    void refreshTabMedia() {
        if (chatGalleryMediaTabFragment != null && chatGalleryMediaTabFragment.isAdded()) {
            chatGalleryMediaTabFragment.refreshMediaData();
        }
    }

    void refreshTabFile() {
        if (chatGalleryTabContentFileFragment != null && chatGalleryTabContentFileFragment.isAdded()) {
            chatGalleryTabContentFileFragment.refreshAllData();
        }
    }

    void refreshTabLink() {
        // The link page is refreshed through refreshMediaData, not through a link-specific method.
        if (chatGalleryLinkTabFragment != null && chatGalleryLinkTabFragment.isAdded()) {
            chatGalleryLinkTabFragment.refreshMediaData();
        }
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Covers show() and hide() transactions, which do not trigger onResume, so becoming
        // visible this way also reloads every page.
        if (!hidden) {
            refreshAllChatGalleryContent();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        getUserVisibleHint();
    }

    /**
     * Only the "All" page receives new messages; the other tabs pick up changes on their next
     * refresh.
     */
    public void updateMsgData(ChatMessage msg) {
        if (chatGalleryTabContentAllFragment != null && chatGalleryTabContentAllFragment.isAdded()) {
            chatGalleryTabContentAllFragment.updateMsgData(msg);
        }
    }

    public void updateGroupMsgData(GroupChatMessage msg) {
        if (chatGalleryTabContentAllFragment != null && chatGalleryTabContentAllFragment.isAdded()) {
            chatGalleryTabContentAllFragment.updateGroupMsgData(msg);
        }
    }

    /**
     * Progress is keyed by message id, and the private and group variants go to separate methods
     * on the "All" page only.
     */
    public void setVideoProgress(final long messageId, final int progress) {
        if (chatGalleryTabContentAllFragment != null && chatGalleryTabContentAllFragment.isAdded()) {
            chatGalleryTabContentAllFragment.setVideoProgress(messageId, progress);
        }
    }

    public void removeVideoProgress(final long messageId) {
        if (chatGalleryTabContentAllFragment != null && chatGalleryTabContentAllFragment.isAdded()) {
            chatGalleryTabContentAllFragment.removeVideoProgress(messageId);
        }
    }

    public void setGroupVideoProgress(final long messageId, final int progress) {
        if (chatGalleryTabContentAllFragment != null && chatGalleryTabContentAllFragment.isAdded()) {
            chatGalleryTabContentAllFragment.setGroupVideoProgress(messageId, progress);
        }
    }

    public void removeGroupVideoProgress(final long messageId) {
        if (chatGalleryTabContentAllFragment != null && chatGalleryTabContentAllFragment.isAdded()) {
            chatGalleryTabContentAllFragment.removeGroupVideoProgress(messageId);
        }
    }

    public void setFileProgress(final long messageId, final int progress) {
        if (chatGalleryTabContentAllFragment != null && chatGalleryTabContentAllFragment.isAdded()) {
            chatGalleryTabContentAllFragment.setFileProgress(messageId, progress);
        }
    }

    public void removeFileProgress(final long messageId) {
        if (chatGalleryTabContentAllFragment != null && chatGalleryTabContentAllFragment.isAdded()) {
            chatGalleryTabContentAllFragment.removeFileProgress(messageId);
        }
    }

    public void setGroupFileProgress(final long messageId, final int progress) {
        if (chatGalleryTabContentAllFragment != null && chatGalleryTabContentAllFragment.isAdded()) {
            chatGalleryTabContentAllFragment.setGroupFileProgress(messageId, progress);
        }
    }

    public void removeGroupFileProgress(final long messageId) {
        if (chatGalleryTabContentAllFragment != null && chatGalleryTabContentAllFragment.isAdded()) {
            chatGalleryTabContentAllFragment.removeGroupFileProgress(messageId);
        }
    }


    /**
     * Unlike the message and progress methods, this reaches all four pages, each under the same
     * null and isAdded guard.
     */
    public void needReloadData(boolean reloadData) {
        if (chatGalleryTabContentAllFragment != null && chatGalleryTabContentAllFragment.isAdded()) {
            chatGalleryTabContentAllFragment.needReloadData(reloadData);
        }
        if (chatGalleryMediaTabFragment != null && chatGalleryMediaTabFragment.isAdded()) {
            chatGalleryMediaTabFragment.needReloadData(reloadData);
        }
        if (chatGalleryTabContentFileFragment != null && chatGalleryTabContentFileFragment.isAdded()) {
            chatGalleryTabContentFileFragment.needReloadData(reloadData);
        }
        if (chatGalleryLinkTabFragment != null && chatGalleryLinkTabFragment.isAdded()) {
            chatGalleryLinkTabFragment.needReloadData(reloadData);
        }
    }

}
