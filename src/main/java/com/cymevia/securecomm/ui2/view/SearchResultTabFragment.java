/*
 * Shows one tab of search results as a card list, taking its data from the per-account GlobalData
 * search lists chosen by targetId, which is set when the fragment is created and kept across
 * recreation through the saved instance state. onAttach reads the main account and the hosting
 * activity's listener, onCreateView inflates the binding and gets the ViewModel, and onViewCreated
 * builds the adapter, so refreshAllContent, run on each onResume, can fill it. Card taps go to the
 * activity listener along with the last search mode. The remaining methods drive bottom-sheet
 * menus, navigation to a message's chat room and avatar drawing for summary items.
 */
package com.cymevia.securecomm.ui2.view;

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

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.databinding.SearchResultTabFragmentBinding;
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
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.adapter.SearchResultCardAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.viewmodel.SearchResultViewModel;

import java.util.ArrayList;

/**
 * 검색결과 카드 목록 Fragment
 */
public class SearchResultTabFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {


    private final static String TAG = SearchResultTabFragment.class.getSimpleName();
    /**
     * Set in onAttach and cleared in onDetach, so item clicks reach the activity only while the
     * fragment is attached.
     */
    private OnSearchResultTabFragmentInteractionListener mListener;
    /**
     * Main account read in onAttach; it selects the GlobalData and database instances and is
     * handed to the adapter, so it must be set before onViewCreated runs.
     */
    private String account;
    /**
     * Passed as a string to ImageCache.getBitmap along with the thumbnail path when loading sender
     * and group avatars.
     */
    private final static int thumbSize = 46;

    private SearchResultViewModel searchResultViewModel;

    private SearchResultCardAdapter mAdapter;
    /**
     * Starting list for the adapter; refreshAllContent later replaces the adapter's data through
     * setData rather than changing this list.
     */
    private ArrayList<SearchResultBean> searchResultArrayList = new ArrayList<>();
    /**
     * Last mode given to refreshAllContent, passed back to the activity when a result card is
     * tapped.
     */
    private ConstantUtil.SearchMode searchMode = ConstantUtil.SearchMode.DEFAULT_SEARCH_MODE;

    /**
     * Behaviour of the persistent bottom sheet in the layout; both sheet dialogs collapse it first
     * if it is expanded.
     */
    private BottomSheetBehavior mBehavior;
    private BottomSheetDialog mDeleteSheetDialog;
    private BottomSheetDialog mBottomSheetDialog;

    /**
     * Selects the result list: 1 all, 2 messages, 3 members, 4 by user; any other value, such as
     * -1 from newInstance() or 0 from the empty constructor, matches no case and leaves the list
     * as it is.
     */
    private int targetId;

    public SearchResultTabFragment() {
        // Required empty public constructor
    }

    /**
     * Sets the tab id through a constructor argument; when the system recreates the fragment it
     * uses the empty constructor, so onCreateView restores the id from the saved state.
     */
    public SearchResultTabFragment(int id) {
        targetId = id;
    }

    public static SearchResultTabFragment newInstance() {
        return new SearchResultTabFragment(-1);
    }

    public static SearchResultTabFragment newInstance(int targetId) {
        return new SearchResultTabFragment(targetId);
    }

    public int getTargetUserId() {
        return targetId;
    }

    public void setTargetUserId(int targetId) {
        this.targetId = targetId;
    }

    private SearchResultTabFragmentBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // On recreation targetId comes back from the bundle; the current value is the default when
        // the key is missing.
        if (savedInstanceState != null) {
            targetId = savedInstanceState.getInt("KEY_TARGET_ID", targetId);
        }
        binding = DataBindingUtil.inflate(inflater, R.layout.search_result_tab_fragment, container, false);
        // Scoped to this fragment, so the ViewModel shared with the adapter outlives configuration
        // changes but not the fragment.
        searchResultViewModel = new ViewModelProvider(this).get(SearchResultViewModel.class);
        return binding.getRoot();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        PreferenceUtil preferenceUtil = PreferenceUtil.getInstance();
        account = preferenceUtil.getMainAccount();

        // The host activity must implement the interaction interface; any other host fails
        // immediately with a RuntimeException instead of failing later on the first click.
        if (context instanceof OnSearchResultTabFragmentInteractionListener) {
            mListener = (OnSearchResultTabFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSearchResultTagFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from GlobalData each time the fragment resumes, so results found while it was
        // off screen appear; onViewCreated has run by then, so mAdapter exists.
        refreshAllContent(searchMode);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreateView so the tab keeps its result type after
        // recreation.
        outState.putInt("KEY_TARGET_ID", targetId);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        mBehavior = BottomSheetBehavior.from(binding.bottomSheet);


        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.recyclerView.setHasFixedSize(true);

        // The adapter gets the shared ViewModel and account so it can load data for each card
        // itself.
        mAdapter = new SearchResultCardAdapter(getContext(), searchResultArrayList, searchResultViewModel, account);

        binding.recyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new SearchResultCardAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, SearchResultBean obj, int position) {
                // The activity receives the card position and the stored search mode, not the
                // bean, so it must look up the item in its own copy of the results.
                mListener.onSearchResultItemClick(position, searchMode);
            }

            @Override
            public void onItemClick(View view, Contact obj, int position) {
                // Contact cards pass the contact itself, with the argument order reversed compared
                // with the overload above.
                mListener.onSearchResultItemClick(obj, position);
            }
        });

        // Observed with the view lifecycle as owner. The progress bar follows isLoading: shown
        // when true, hidden when false.
        searchResultViewModel.isLoading.observe(getViewLifecycleOwner(), isLoading -> {
            if (isLoading) {
                showRefreshProgress();
            } else {
                hideRefreshProgress();
            }
        });

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Refresh the list from the current search results of this tab
     */
    public void refreshAllContent(ConstantUtil.SearchMode mode) {

        searchMode = mode;

        // Replaced in every case by the list GlobalData returns, so this empty list is only used
        // when no case matches, and then it is never read.
        ArrayList<SearchResultBean> tempArray = new ArrayList<>();

        switch (targetId) {
            case 1:
                // All
                tempArray = GlobalData.getInstance(account).getCurrentSearchResultAll();

                if (tempArray.size() > 0) {
                    mAdapter.setData(tempArray);


                    if(binding != null) {
                        Tools.safetySetVisibility(binding.searchEmptyLayout, View.GONE);
                        Tools.safetySetVisibility(binding.recyclerView, View.VISIBLE);
                    }

                } else {
                    if(binding != null) {
                        Tools.safetySetVisibility(binding.searchEmptyLayout, View.VISIBLE);
                        Tools.safetySetVisibility(binding.recyclerView, View.GONE);
                    }
                }

                break;
            case 2:
                // Message
                tempArray = GlobalData.getInstance(account).getCurrentSearchResultMessages();

                if (tempArray.size() > 0) {
                    mAdapter.setData(tempArray);
                    if(binding != null) {
                        Tools.safetySetVisibility(binding.searchEmptyLayout, View.GONE);
                        Tools.safetySetVisibility(binding.recyclerView, View.VISIBLE);
                    }
                } else {
                    if(binding != null) {
                        Tools.safetySetVisibility(binding.searchEmptyLayout, View.VISIBLE);
                        Tools.safetySetVisibility(binding.recyclerView, View.GONE);
                    }
                }
                break;
            case 3:
                // Member
                tempArray = GlobalData.getInstance(account).getCurrentSearchResultMembers();

                if (tempArray.size() > 0) {
                    mAdapter.setData(tempArray);

                    if(binding != null) {
                        Tools.safetySetVisibility(binding.searchEmptyLayout, View.GONE);
                        Tools.safetySetVisibility(binding.recyclerView, View.VISIBLE);
                    }
                } else {

                    if(binding != null) {
                        Tools.safetySetVisibility(binding.searchEmptyLayout, View.VISIBLE);
                        Tools.safetySetVisibility(binding.recyclerView, View.GONE);
                    }
                }

                break;
            case 4:
                // User
                tempArray = GlobalData.getInstance(account).getCurrentSearchResultByUser();

                if (tempArray.size() > 0) {
                    mAdapter.setData(tempArray);

                    if(binding != null) {
                        Tools.safetySetVisibility(binding.searchEmptyLayout, View.GONE);
                        Tools.safetySetVisibility(binding.recyclerView, View.VISIBLE);
                    }
                } else {
                    if(binding != null) {
                        Tools.safetySetVisibility(binding.searchEmptyLayout, View.VISIBLE);
                        Tools.safetySetVisibility(binding.recyclerView, View.GONE);
                    }
                }
                break;
        }
    }

    public void refreshFromPostCache() {

    }

    /**
     * Show the search progress bar
     */
    private void showRefreshProgress() {

        // Called only from the isLoading observer, which lives with the view lifecycle, so binding
        // is set whenever this runs.
        if (binding.searchProgressBar != null) {
            binding.searchProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hide the search progress bar
     */
    private void hideRefreshProgress() {
        if (binding.searchProgressBar != null) {
            binding.searchProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a menu sheet for a summary item. The jump-to-room row is hidden when the item has no
     * message object, so goToChatRoomClicked never receives null from here. The cancel lambda
     * reads mBottomSheetDialog when it is tapped, so it dismisses the dialog created further down.
     */
    private void showBottomSheetDialog(SummaryBean obj) {

        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        final View view = getLayoutInflater().inflate(R.layout.reminder_sheet_list, null);

        final Object messageObj = obj.getMessageObj();

        if (messageObj == null) {
            view.findViewById(R.id.lyt_go_to_chat_room).setVisibility(View.GONE);
        }

        // Lambdas capture the final messageObj and obj, so each row acts on the item this sheet
        // was opened for.
        view.findViewById(R.id.lyt_go_to_chat_room).setOnClickListener(v -> goToChatRoomClicked(messageObj));
        view.findViewById(R.id.lyt_delete).setOnClickListener(v -> deleteClicked(obj));
        view.findViewById(R.id.lyt_cancel).setOnClickListener(v -> mBottomSheetDialog.dismiss());

        mBottomSheetDialog = new BottomSheetDialog(getContext());
        mBottomSheetDialog.setContentView(view);

        if (mBottomSheetDialog.getWindow() != null) {
            mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        mBottomSheetDialog.show();
        // Clearing the field on dismiss lets deleteClicked and goToChatRoomClicked check for null
        // before calling dismiss again.
        mBottomSheetDialog.setOnDismissListener(dialog -> {
            mBottomSheetDialog = null;
        });
    }

    /**
     * The delete sheet is opened before the menu sheet is dismissed; the menu's dismiss listener
     * then sets mBottomSheetDialog to null.
     */
    private void deleteClicked(SummaryBean obj) {
        showDeleteSheetDialog(obj);
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
    }

    private void showDeleteSheetDialog(SummaryBean obj) {

        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        // Same pattern as the menu sheet: inflate, wire the rows, create the dialog, then show it
        // and clear the field on dismiss.
        final View view = getLayoutInflater().inflate(R.layout.summary_delete_sheet_list, null);

        view.findViewById(R.id.lyt_delete_for_me).setOnClickListener(v -> {
        });
        view.findViewById(R.id.lyt_delete_for_everyone).setOnClickListener(v -> {
        });
        view.findViewById(R.id.lyt_cancel).setOnClickListener(v -> mDeleteSheetDialog.dismiss());

        mDeleteSheetDialog = new BottomSheetDialog(getContext());
        mDeleteSheetDialog.setContentView(view);

        if (mDeleteSheetDialog.getWindow() != null) {
            mDeleteSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        mDeleteSheetDialog.show();
        mDeleteSheetDialog.setOnDismissListener(dialog -> {
            mDeleteSheetDialog = null;
        });
    }


    /**
     * Any object that is not a GroupChatMessage is cast to ChatMessage, so callers must pass one
     * of those two types. The message is looked up again by global id; if it is gone, a dialog
     * says so. The group path takes the group id from the passed object and the row id from the
     * database copy; the one-to-one path needs a ChatRoom and then finds its contact. The menu
     * sheet is dismissed on every path, including when the group or room is missing and nothing is
     * opened.
     */
    private void goToChatRoomClicked(Object messageObj) {

        // Logs the event before any lookup, so it is recorded even when the message no longer
        // exists.
        Log.writeEventLogToFireBase(Log.k_safe_box_go_to_room, null, getContext());

        BaseMessageBean dbMessage;
        boolean isGroupMsg = false;

        if (messageObj instanceof GroupChatMessage) {
            isGroupMsg = true;
        } else {
            isGroupMsg = false;
        }

        if (isGroupMsg) {
            dbMessage = SecureCommDBManager.getInstance(account).getGroupMessageByGlobalId(((GroupChatMessage) messageObj).getGlobalId(), true);
        } else {
            dbMessage = SecureCommDBManager.getInstance(account).getMessageByGlobalId(((ChatMessage) messageObj).getGlobalId(), true);
        }

        if (dbMessage == null) {
            showMessageNotExistsDialog();
        } else if (isGroupMsg) {
            // The database row id, not the global id, goes to the room as KEY_MSG_ID.
            long msgID = ((GroupChatMessage) dbMessage).getId();
            GroupInfo dbGroupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(((GroupChatMessage) messageObj).getGroupId());
            if (dbGroupInfo != null) {
                goGroupChatRoom(dbGroupInfo, msgID);
            }
        } else if (dbMessage instanceof ChatMessage) {
            ChatRoom dbChatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(((ChatMessage) messageObj).getChatRoomId());
            if (dbChatRoom != null) {
                long msgID = ((ChatMessage) dbMessage).getId();
                Contact dbContact = SecureCommDBManager.getInstance(account).getContactById(dbChatRoom.getContactId());
                // dbContact may be null here; goChatRoom returns without navigating in that case
                // unless the room is an announcement room.
                goChatRoom(dbContact, dbChatRoom, msgID);
            }
        } else {
            showMessageNotExistsDialog();
        }

        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
    }

    private void goGroupChatRoom(GroupInfo info, long msgID) {
        // The current group is stored in DataManager before the activity starts, with the group id
        // also sent as an extra.
        DataManager.getInstance().setCurrentGroup(info);
        final Intent intent = new Intent(getContext(), GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", info.getId());
        intent.putExtra("KEY_MSG_ID", msgID);
        // Same scroll type value 3 as goChatRoom sends with a message id.
        intent.putExtra("KEY_SCROLL_TYPE", 3);
        getContext().startActivity(intent);
    }

    public void goChatRoom(Contact contact, ChatRoom chatRoom, long msgID) {

        final Intent intent;

        // room type 2 is an announcement room
        if (chatRoom != null && chatRoom.getType() == 2) {
            // Announcement rooms are opened with only the contact, which may be null; no message
            // id or scroll type is passed.
            intent = new Intent(getContext(), AnnounceRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            getContext().startActivity(intent);
        } else {
            if (contact == null) {
                return;
            }

            // Ordinary rooms, including a null chatRoom, need a contact; the message id and scroll
            // type tell the room where to scroll.
            intent = new Intent(getContext(), DefaultChatRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            intent.putExtra("KEY_MSG_ID", msgID);
            intent.putExtra("KEY_SCROLL_TYPE", 3);
            getContext().startActivity(intent);

        }
    }

    private void showMessageNotExistsDialog() {
        // Empty title and an OK button with no listener, so tapping OK only closes the dialog.
        new AlertDialog.Builder(getContext())
                .setTitle("")
                .setMessage(getString(R.string.search_message_disappeared))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }
    /**
     * Picks a contact avatar with no mark for data type 1; for anything else it draws the group
     * avatar and shows a mark, the secret-chat mark for group type 1 and the group mark otherwise.
     * The group path needs getGroupInfo() to be non-null.
     */
    private void setSenderThumb(ImageView imageView, ImageView markView, SummaryItemBean summaryObj) {

        // data type 1 is a one-to-one chat, otherwise a group
        if (summaryObj.getDataType() == 1) {
            setChatRoomThumbView(imageView, summaryObj.getContact());
            markView.setVisibility(View.GONE);
        } else {
            setGroupThumbView(imageView, summaryObj.getGroupInfo());
            markView.setVisibility(View.VISIBLE);

            if (summaryObj.getGroupInfo().getType() == 1) {
                markView.setImageResource(R.drawable.ic_component_avatar_mark_secretchat);
            } else {
                markView.setImageResource(R.drawable.ic_component_avatar_mark_group);
            }
        }
    }

    private void setSenderName(TextView textView, SummaryItemBean summaryObj) {
        textView.setText(summaryObj.getName());
    }

    /**
     * Fetch ChatRoom's thumbnail and set view
     */
    private void setChatRoomThumbView(ImageView imageView, Contact contact) {

        // Bot accounts use a remote image named by the photo key under the persistence domain's
        // BotPhoto/ path, or the theme's official avatar drawable when there is no key.
        if (contact.isBotAccount()) {
            if (contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {
                String fileName = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contact.getPhotoKey();
                Tools.displayOfficialThumb(getContext(), imageView, fileName);
            } else {
                imageView.setImageResource(Tools.getResourceId(getContext(), R.attr.drawable_avatar_offcial));
            }
        } else {
            // A regular contact uses the cached small ("s") thumbnail only when a photo key exists
            // and the thumbnail file is present on disk.
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {

                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    // If the file exists but ImageCache returns no bitmap, a generated avatar
                    // built from the account name and display name is used, the same one used when
                    // there is no photo.
                    Bitmap generatedBitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    imageView.setImageBitmap(generatedBitmap);
                }
            } else {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                imageView.setImageBitmap(bitmap);
            }
        }

    }

    private void setGroupThumbView(ImageView imageView, GroupInfo groupInfo) {
        // Same fallback order as contacts, using the medium ("m") group thumbnail keyed by group
        // id and a generated avatar from the group id and title.
        if (groupInfo.getPhotoKey() != null && !groupInfo.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getGroupThumbPath(getContext(), String.valueOf(groupInfo.getId()), "m", account))) {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(getContext(), String.valueOf(groupInfo.getId()), "m", account), String.valueOf(thumbSize));
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                Bitmap generatedBitmap = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
                imageView.setImageBitmap(generatedBitmap);
            }
        } else {
            Bitmap bitmap = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onRefresh() {

    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnSearchResultTabFragmentInteractionListener {
        /**
         * Receives the adapter position of the tapped card together with the search mode stored by
         * refreshAllContent.
         */
        void onSearchResultItemClick(int resultTabId, ConstantUtil.SearchMode searchMode);
        void onSearchResultItemClick(Contact contact, int resultTabId);
        void showProgressDialog();
        void hideProgressDialog();
        void showErrorToast();
    }
}
