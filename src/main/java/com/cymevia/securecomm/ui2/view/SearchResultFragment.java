/*
 * Shows search results for one chat room or group and switches between two layouts: a pager with
 * three tabs (all, messages, members) for default search and a single container tab for search
 * limited to one contact. Each public doSearch method records the search mode and hands the query,
 * together with the account read in onAttach, to SearchResultViewModel. The LiveData observers
 * registered in onViewCreated show or hide the progress bar, pick the layout from the recorded
 * mode and ask the matching tab fragments to refresh. The bottom-sheet helpers look a result up
 * again in the database and open its chat room with an Intent that carries the message id, or show
 * a delete sheet. The search methods do nothing until onCreateView has created the view model.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.haibin.calendarview.Calendar;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.databinding.SearchResultFragmentBinding;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.BaseMessageBean;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.SearchResultBean;
import com.cymevia.securecomm.db.data.SummaryBean;
import com.cymevia.securecomm.db.data.SummaryItemBean;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.message.SendMessagePresenter;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.CustomSummaryDialogView;
import com.cymevia.securecomm.ui2.viewmodel.SearchResultViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Host fragment for search results. The account field is set in onAttach and is used by every
 * view-model search and database lookup below, so those calls rely on the fragment being attached
 * first.
 */
public class SearchResultFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Seven day offsets around a center day, from three days before to three days after; the
     * currentDate field holds one of them.
     */
    enum TIME {
        THREE_DAY_AGO, TWO_DAY_AGO, ONE_DAY_AGO, TODAY, ONE_DAY_LATER, TWO_DAY_LATER, THREE_DAY_LATER
    }

    private static final String TAG = SearchResultFragment.class.getSimpleName();
    /**
     * Passed as a string to ImageCache.getBitmap along with the thumbnail path when loading
     * contact and group avatars.
     */
    private static final int thumbSize = 46;

    private SearchResultFragmentBinding binding;
    private BottomSheetDialog mBottomSheetDialog, mDeleteSheetDialog;
    private BottomSheetBehavior mBehavior;

    private ArrayList<SummaryItemBean> summaryItemBeanList = new ArrayList<>();
    private ArrayList<Long> summaryTimestampList = new ArrayList<>();
    private boolean isGroup = false;
    /**
     * These two flags mirror the view model's paging LiveData and are written only by the
     * observers in onViewCreated.
     */
    private boolean isNeedLoadMore = false;
    private boolean isNeedLoadMorePre = false;
    private boolean isFirstLoaded = false;
    private boolean isLoadingPre = false;

    private Dialog cardDetailDialog = null;

    private SearchResultViewModel searchResultViewModel;
    private OnSearchResultFragmentInteractionListener mListener;

    private long targetUserId;
    private Calendar startCalendar, endCalendar;
    private CustomSummaryDialogView customSummaryDialogView;
    private SendMessagePresenter sendMessagePresenter;
    private SendMessageManager sendMessageManager;
    private long startTimeSelected, currentTimeSelected;
    private TIME currentDate;
    private long currentCenterTime;
    private String account;

    private SearchResultTabFragment searchResultTabFragmentAll;
    private SearchResultTabFragment searchResultTabFragmentMessages;
    private SearchResultTabFragment searchResultTabFragmentMembers;

    /**
     * The contact-mode tab lives in its own container view rather than in the pager, so the pager
     * adapter never manages it.
     */
    private SearchResultTabFragment searchResultTabFragmentContactMessages;

    /**
     * Replaced as a whole by each non-null list the searchResultList observer delivers; lists are
     * never merged.
     */
    private ArrayList<SearchResultBean> searchResultBeanList = new ArrayList<>();
    /**
     * Set by each doSearch method before the search starts and read by the results observer when
     * results arrive. While it is still null, the comparison with DEFAULT_SEARCH_MODE fails and
     * the observer takes the contact-mode branch.
     */
    private ConstantUtil.SearchMode searchMode;

    /**
     * The framework re-creates fragments through this public no-arg constructor; targetUserId then
     * keeps its default of 0.
     */
    public SearchResultFragment() {
    }

    /**
     * The id is kept only in the field and not in the arguments bundle, so a fragment the
     * framework re-creates through the no-arg constructor does not get it back.
     */
    public SearchResultFragment(long targetUserId) {
        this.targetUserId = targetUserId;
    }

    /**
     * Passes -1 as the target user id.
     */
    private static SearchResultFragment newInstance() {
        return new SearchResultFragment(-1);
    }

    private static SearchResultFragment newInstance(long targetUserId) {
        return new SearchResultFragment(targetUserId);
    }

    /**
     * Builds a new fragment on every call; no instance is cached.
     */
    public static SearchResultFragment getInstance() {
        return newInstance();
    }

    public long getTargetUserId() {
        return targetUserId;
    }

    public void setTargetUserId(long targetUserId) {
        this.targetUserId = targetUserId;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToParent is false because the fragment manager adds the returned root view to the
        // container itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.search_result_fragment, container, false);
        // Scoped to this fragment, so the view model survives configuration changes. The doSearch
        // methods check this field for null to tell whether the view exists yet.
        searchResultViewModel = new ViewModelProvider(this).get(SearchResultViewModel.class);
        initComponent();
        return binding.getRoot();
    }

    private void initComponent() {
        // The adapter has to be in place first: setupWithViewPager builds the tabs from the
        // adapter's page titles.
        setupViewPager(binding.searchViewPager);
        binding.searchTabLayout.setupWithViewPager(binding.searchViewPager);
        initContactSearchTabFragment();
    }

    private void initContactSearchTabFragment() {
        // After re-creation the child fragment manager restores the old tab into the container.
        // Reusing it avoids adding a second copy, and it keeps the field pointing at the fragment
        // that is actually shown. Type 4 sets it apart from the pager tabs, which use 1 to 3.
        Fragment existing = getChildFragmentManager().findFragmentById(R.id.searchContactModeContainer);
        searchResultTabFragmentContactMessages = existing instanceof SearchResultTabFragment
                ? (SearchResultTabFragment) existing : SearchResultTabFragment.newInstance(4);
        // Only a newly built fragment needs the add transaction; a restored one is already
        // attached.
        if (!searchResultTabFragmentContactMessages.isAdded()) {
            // The fragment goes into this fragment's child fragment manager. commitAllowingStateLoss
            // does not throw if the state has already been saved.
            getChildFragmentManager().beginTransaction()
                    .add(R.id.searchContactModeContainer, searchResultTabFragmentContactMessages)
                    .show(searchResultTabFragmentContactMessages)
                    .commitAllowingStateLoss();
        }
    }

    private void setupViewPager(ViewPager viewPager) {
        // The adapter uses this fragment's child fragment manager, so the tab fragments are owned
        // by this fragment.
        SearchResultFragment.SectionsPagerAdapter adapter = new SearchResultFragment.SectionsPagerAdapter(getChildFragmentManager());

        // Pager positions 0, 1 and 2 map to tab types 1, 2 and 3.
        searchResultTabFragmentAll = findOrCreateTab(viewPager, 0, 1);
        searchResultTabFragmentMessages = findOrCreateTab(viewPager, 1, 2);
        searchResultTabFragmentMembers = findOrCreateTab(viewPager, 2, 3);

        adapter.addFragment(searchResultTabFragmentAll, getString(R.string.safebox_all_title));
        adapter.addFragment(searchResultTabFragmentMessages, getString(R.string.item_messages));
        adapter.addFragment(searchResultTabFragmentMembers, getString(R.string.item_members));

        viewPager.setAdapter(adapter);
    }

    private SearchResultTabFragment findOrCreateTab(ViewPager viewPager, int position, int type) {
        // FragmentPagerAdapter tags the fragments it adds as "android:switcher:<pager
        // id>:<position>". With pager id 42, position 1 gives "android:switcher:42:1". After
        // re-creation the adapter reuses the fragment it finds under that tag and never calls
        // getItem, so a newly built instance would never be shown. Looking the fragment up here
        // keeps the fields pointing at the fragments the pager displays, so refreshAllContent
        // reaches them.
        Fragment existing = getChildFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position);
        return existing instanceof SearchResultTabFragment
                ? (SearchResultTabFragment) existing : SearchResultTabFragment.newInstance(type);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Read here, before any search or database call, because every one of them takes the
        // account name.
        account = PreferenceUtil.getInstance().getMainAccount();
        // The host must implement the interaction interface; otherwise attaching fails at once
        // with a RuntimeException.
        if (!(context instanceof OnSearchResultFragmentInteractionListener)) {
            throw new RuntimeException(context.toString() + " must implement OnSummaryFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Taken from the sheet embedded in this layout. The dialog helpers read its state, so they
        // can only run after this line.
        mBehavior = BottomSheetBehavior.from(binding.bottomSheet);
        // These observers use the view lifecycle as owner. They stay active only while this
        // fragment's view exists.
        searchResultViewModel.isLoading.observe(getViewLifecycleOwner(), (isLoading) -> {
            if (isLoading) {
                showRefreshProgress();
            } else {
                hideRefreshProgress();
            }
        });

        // A null list is ignored, so the layouts and the tabs keep what they last showed.
        searchResultViewModel.searchResultList.observe(getViewLifecycleOwner(), (searchResultBeanList) -> {
            if (searchResultBeanList != null) {
                this.searchResultBeanList = searchResultBeanList;
                // The visible layout is chosen from searchMode as it stands when the results
                // arrive, not when the search started. A second search started before the first
                // one returns can therefore change which tabs refresh.
                AndroidUtilities.runOnUIThread(() -> {
                    if (searchMode == ConstantUtil.SearchMode.DEFAULT_SEARCH_MODE){
                        binding.searchDefaultModeLayout.setVisibility(View.VISIBLE);
                        binding.searchContactModeLayout.setVisibility(View.GONE);
                        // The tab fields are cleared in onDestroy, so these checks skip the
                        // refresh for tabs that are gone.
                        if (searchResultTabFragmentAll != null){
                            searchResultTabFragmentAll.refreshAllContent( searchMode);
                        }
                        if (searchResultTabFragmentMessages!=null){
                            searchResultTabFragmentMessages.refreshAllContent( searchMode);
                        }
                        if (searchResultTabFragmentMembers != null){
                            searchResultTabFragmentMembers.refreshAllContent( searchMode);
                        }
                    }else {
                        binding.searchDefaultModeLayout.setVisibility(View.GONE);
                        binding.searchContactModeLayout.setVisibility(View.VISIBLE);
                        if (searchResultTabFragmentContactMessages != null){
                            searchResultTabFragmentContactMessages.refreshAllContent( searchMode);
                        }
                    }
                });
            }
        });

        searchResultViewModel.isNeedLoadMore.observe(getViewLifecycleOwner(), (isNeedLoadMore) -> {
            this.isNeedLoadMore = isNeedLoadMore;
        });

        searchResultViewModel.isNeedLoadMorePre.observe(getViewLifecycleOwner(), (isNeedLoadMorePre) -> {
            this.isNeedLoadMorePre = isNeedLoadMorePre;
        });

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Dropping these references lets a late observer callback pass over the tabs through its
        // null checks.
        searchResultTabFragmentAll = null;
        searchResultTabFragmentMessages = null;
        searchResultTabFragmentMembers = null;
        searchResultTabFragmentContactMessages = null;
        super.onDestroy();
    }

    /**
     * Searches the group's messages and contacts and shows the results in the three-tab default
     * layout.
     */
    public void doSearchGroupMessage(String searchText,  GroupInfo groupInfo) {
        if (searchResultViewModel == null) {
            return;
        }
        // The mode has to be set before the view model call, because the results observer reads it
        // to pick the layout.
        searchMode = ConstantUtil.SearchMode.DEFAULT_SEARCH_MODE;
        searchResultViewModel.doSearchGroupMessageAndContact(searchText, groupInfo, account);
    }

    /**
     * Searches the messages of one chat room in default mode.
     */
    public void doSearchDefaultMessage(String searchText,  ChatRoom chatRoom) {
        if (searchResultViewModel == null) {
            return;
        }
        searchMode = ConstantUtil.SearchMode.DEFAULT_SEARCH_MODE;
        searchResultViewModel.doSearchMessageByChatRoomId(searchText, chatRoom, account);
    }

    /**
     * Contact mode: searches only the messages that one member sent in the group and shows them in
     * the single contact tab.
     */
    public void doSearchGroupMessageByUser(GroupInfo groupInfo, Contact contact, String searchText) {
        if (searchResultViewModel == null) {
            return;
        }
        searchMode = ConstantUtil.SearchMode.CONTACT_SEARCH_MODE;
        searchResultViewModel.doSearchGroupMessageByUser(account, contact, groupInfo, searchText);
    }

    /**
     * Contact mode for a one-to-one or default chat room.
     */
    public void doSearchDefaultMessageByUser(ChatRoom roomInfo, Contact contact, String searchText) {
        if (searchResultViewModel == null) {
            return;
        }
        searchMode = ConstantUtil.SearchMode.CONTACT_SEARCH_MODE;
        searchResultViewModel.doSearchDefaultMessageByUser(account, contact, roomInfo, searchText);
    }

    @Override
    public void onRefresh() {
    }

    private void showRefreshProgress() {
        // Both helpers are driven only by the isLoading observer.
        if (binding.searchProgressBar != null) {
            binding.searchProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideRefreshProgress() {
        if (binding.searchProgressBar != null) {
            binding.searchProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Collapses the embedded sheet if it is expanded, then shows a new action sheet for the
     * clicked item. A new dialog is built on every call.
     */
    private void showBottomSheetDialog(SummaryBean clickedItemBean) {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        final View view = getLayoutInflater().inflate(R.layout.reminder_sheet_list, null);
        Object object = clickedItemBean.getMessageObj();
        // Without a message object there is no room to open, so the go-to-chat action is hidden.
        if (object == null) {
            view.findViewById(R.id.lyt_go_to_chat_room).setVisibility(View.GONE);
        }
        view.findViewById(R.id.lyt_go_to_chat_room).setOnClickListener(v -> {
            goToChatRoomClicked(object);
        });
        view.findViewById(R.id.lyt_delete).setOnClickListener(view1 -> {
            deleteClicked(clickedItemBean);
        });
        view.findViewById(R.id.lyt_cancel).setOnClickListener(view12 -> {
            mBottomSheetDialog.dismiss();
        });

        mBottomSheetDialog = new BottomSheetDialog(getContext());
        mBottomSheetDialog.setContentView(view);
        if (mBottomSheetDialog.getWindow() != null) {
            mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();

        // Clearing the field on dismiss lets deleteClicked and goToChatRoomClicked tell, through
        // their null checks, whether the sheet is still open.
        mBottomSheetDialog.setOnDismissListener(dialogInterface -> mBottomSheetDialog = null);
    }

    /**
     * Opens the delete sheet first and then dismisses the action sheet. The action sheet's dismiss
     * listener clears mBottomSheetDialog, which does not affect mDeleteSheetDialog.
     */
    private void deleteClicked(SummaryBean clickedItemBean) {
        showDeleteSheetDialog(clickedItemBean);
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
    }

    /**
     * Built the same way as the action sheet, in the separate mDeleteSheetDialog field, so the two
     * sheets do not overwrite each other's reference.
     */
    private void showDeleteSheetDialog(SummaryBean clickedItemBean) {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        final View view = getLayoutInflater().inflate(R.layout.summary_delete_sheet_list, null);


        view.findViewById(R.id.lyt_delete_for_me).setOnClickListener(v -> {

        });
        view.findViewById(R.id.lyt_delete_for_everyone).setOnClickListener(v -> {

        });
        view.findViewById(R.id.lyt_cancel).setOnClickListener(v -> {
            mDeleteSheetDialog.dismiss();
        });

        mDeleteSheetDialog = new BottomSheetDialog(getContext());
        mDeleteSheetDialog.setContentView(view);
        if (mDeleteSheetDialog.getWindow() != null) {
            mDeleteSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mDeleteSheetDialog.show();

        // The field holds a dialog only while that dialog is showing, so the cancel handler above
        // always finds it set.
        mDeleteSheetDialog.setOnDismissListener(dialogInterface -> mDeleteSheetDialog = null);
    }

    /**
     * Expects either a GroupChatMessage or a ChatMessage. The message is read again from the
     * database by its global id, so a message deleted since the search produces the not-exists
     * dialog instead of opening a room.
     */
    private void goToChatRoomClicked(Object object) {
        Log.writeEventLogToFireBase(Log.k_safe_box_go_to_room, null, getContext());
        BaseMessageBean baseMessageBean = null;
        boolean isGroup = object instanceof GroupChatMessage;
        if (isGroup) {
            baseMessageBean = SecureCommDBManager.getInstance(account).getGroupMessageByGlobalId(((GroupChatMessage) object).getGlobalId(), true);
        } else {
            baseMessageBean = SecureCommDBManager.getInstance(account).getMessageByGlobalId(((ChatMessage) object).getGlobalId(), true);
        }
        if (baseMessageBean == null) {
            showMessageNotExistsDialog();
        } else {
            if (isGroup) {
                // The message id comes from the fresh database row, not from the search object,
                // and is passed on so that the room can scroll to it.
                long msgId = ((GroupChatMessage) baseMessageBean).getId();
                GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(((GroupChatMessage) object).getGroupId());
                // If the group is no longer stored, nothing opens, but the action sheet is still
                // dismissed below.
                if (groupInfo != null) {
                    goGroupChatRoom(groupInfo, msgId);
                }
            } else {
                if (baseMessageBean instanceof ChatMessage) {
                    ChatRoom chatRoom = SecureCommDBManager.getInstance(account)
                            .getChatRoomByID(((ChatMessage) object).getChatRoomId());
                    if (chatRoom != null) {
                        Contact contact = SecureCommDBManager.getInstance(account).getContactById(chatRoom.getContactId());
                        long msgId = ((ChatMessage) baseMessageBean).getId();
                        goChatRoom(contact, chatRoom, msgId);
                    }
                } else {
                    // Reached when the stored row for a non-group global id is not a ChatMessage.
                    showMessageNotExistsDialog();
                }
            }
        }

        // Runs on every path: not found, room missing, or room opened.
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
    }

    /**
     * Sets the current group in DataManager before the activity starts, so the group is available
     * there. The intent carries the group id rather than the whole object, plus the message id and
     * scroll type 3.
     */
    private void goGroupChatRoom(GroupInfo groupInfo, long msgId) {
        DataManager.getInstance().setCurrentGroup(groupInfo);
        Intent intent = new Intent(getContext(), GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        intent.putExtra("KEY_MSG_ID", msgId);
        intent.putExtra("KEY_SCROLL_TYPE", 3);
        getContext().startActivity(intent);
    }

    /**
     * Room type 2 opens AnnounceRoomActivity with only the contact, even when that contact is
     * null, and msgId is not passed. Every other room type needs a non-null contact and opens
     * DefaultChatRoomActivity scrolled to msgId with scroll type 3, the same as for groups.
     */
    public void goChatRoom(Contact contact, ChatRoom roomInfo, long msgId) {
        if (roomInfo != null && roomInfo.getType() == 2) {
            Intent intent = new Intent(getContext(), AnnounceRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            getContext().startActivity(intent);
        } else {
            if (contact == null) {
                return;
            }
            Intent intent = new Intent(getContext(), DefaultChatRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            intent.putExtra("KEY_MSG_ID", msgId);
            intent.putExtra("KEY_SCROLL_TYPE", 3);
            getContext().startActivity(intent);
        }

    }

    /**
     * A null listener on the positive button means OK only closes the dialog.
     */
    private void showMessageNotExistsDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle("")
                .setMessage(getString(R.string.search_message_disappeared))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    public void refreshFromPostCache() {
    }

    /**
     * Subtracts whole days of 86,400,000 ms from the time ConstantUtil.getStartTime gives for
     * currentCenterTime. An intervalCount of 2 moves back 172,800,000 ms, that is two days; a
     * negative count moves forward.
     */
    private long getDayStartTime(int intervalCount) {
        return ConstantUtil.getStartTime(currentCenterTime).getTime() - ((long) intervalCount * 86400000L);
    }

    /**
     * The host activity has to implement this interface; onAttach checks that.
     */
    public interface OnSearchResultFragmentInteractionListener {
        void showProgressDialog();

        void hideProgressDialog();

        void showErrorToast();
    }

    /**
     * Data type 1 is drawn as a contact avatar with the mark hidden; anything else is treated as a
     * group and needs getGroupInfo to be non-null. Group type 1 gets the secret-chat mark, and
     * every other group type gets the plain group mark.
     */
    private void setSenderThumb(ImageView iv_profile, ImageView iv_mark, SummaryItemBean summaryBean) {
        if (summaryBean.getDataType() == 1) {
            setChatRoomThumbView(iv_profile, summaryBean.getContact());
            iv_mark.setVisibility(View.GONE);
        } else {
            setGroupThumbView(iv_profile, summaryBean.getGroupInfo());
            iv_mark.setVisibility(View.VISIBLE);
            int groupType = summaryBean.getGroupInfo().getType();
            if (groupType == 1) {
                iv_mark.setImageResource(R.drawable.ic_component_avatar_mark_secretchat);
            } else {
                iv_mark.setImageResource(R.drawable.ic_component_avatar_mark_group);
            }
        }
    }

    private void setSenderName(TextView tv_name, SummaryItemBean summaryBean) {
        tv_name.setText(summaryBean.getName());
    }

    /**
     * Bot accounts with a photo key load an official thumbnail from the persistence domain under
     * "BotPhoto/<key>", and otherwise show the themed official avatar. Other contacts use the
     * cached "s" thumbnail only when they have a photo key and the file exists. In every other
     * case, including when the cache returns null, they get the placeholder ImageCache.getPhoto
     * builds from the account name and display name.
     */
    private void setChatRoomThumbView(ImageView imgView, Contact contact) {
        if (contact.isBotAccount()) {
            if (contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {
                Tools.displayOfficialThumb(getContext(), imgView, ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contact.getPhotoKey());
            } else {
                imgView.setImageResource(Tools.getResourceId(getContext(), R.attr.drawable_avatar_offcial));
            }
        } else {
            if (contact.getPhotoKey() == null || contact.getPhotoKey().isEmpty() || !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                imgView.setImageBitmap(ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay()));
            } else {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));

                if (bitmap == null) {
                    imgView.setImageBitmap(ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay()));
                } else {
                    imgView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Same fallback order as for contacts, but with the "m" group thumbnail path, which is keyed
     * by group id. The placeholder comes from ImageCache.getGroupPhoto, built from the group id
     * and title.
     */
    private void setGroupThumbView(ImageView imgView, GroupInfo groupInfo) {
        if (groupInfo.getPhotoKey() == null || groupInfo.getPhotoKey().isEmpty() || !PictureUtil.checkPhotoExists(PictureUtil.getGroupThumbPath(getContext(), String.valueOf(groupInfo.getId()), "m", account))) {
            imgView.setImageBitmap(ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle()));
        } else {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(getContext(), String.valueOf(groupInfo.getId()), "m", account), String.valueOf(thumbSize));

            if (bitmap == null) {
                imgView.setImageBitmap(ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle()));
            } else {
                imgView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists, so index i of one list belongs with index
     * i of the other. Every addFragment call has to happen before setAdapter, because getCount
     * reads the list size.
     */
    private static class SectionsPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when no fragment with the pager tag exists yet, which is why
            // setupViewPager looks restored tabs up itself.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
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
}
