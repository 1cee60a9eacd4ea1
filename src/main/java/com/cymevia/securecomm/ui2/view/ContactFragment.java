/*
 * Shows the contact screen as one of two expandable lists: a sectioned contact list filled by a
 * presenter through setContact, and a broadcast (tag) list read straight from the database in
 * setBroadcastList. The host activity must implement OnContactFragmentInteractionListener;
 * onAttach builds the presenter and stores that listener, onCreateView wires the views and asks
 * the presenter to preload, and onResume calls refresh, which either reloads the tag list on the
 * UI thread or calls the presenter's loadData, whose results come back through setContact. Taps
 * and context menus on either list are turned into listener calls by group type or by the row's
 * holder tag. isBroadcastMode chooses which list and adapter getItem, refresh and scrollToTop use,
 * and updateNewTag records unseen tags until onPause or hiding writes them to the database.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.RecommendContactData;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.holder.ContactHolder;
import com.cymevia.securecomm.ui.util.ContactUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.presenter.ContactPresenter;
import com.cymevia.securecomm.ui2.presenter.IContactPresenter;
import com.cymevia.securecomm.ui2.view.adapter.ExpandableBroadcastListAdapter;
import com.cymevia.securecomm.ui2.view.adapter.ExpandableContactListAdapter;
import com.cymevia.securecomm.ui2.view.adapter.ExpandableContactListAdapter.GroupType;
import com.cymevia.securecomm.ui2.view.holder.SearchBarHolder;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ContactFragment extends Fragment implements IContactView {
    private static final String TAG = ContactFragment.class.getSimpleName();
    /**
     * Host activity, set in onAttach from the attached context and set to null in onDetach; every
     * navigation path in this class goes through it.
     */
    private OnContactFragmentInteractionListener mListener;
    ExpandableListView listContact;
    /**
     * Built lazily by the first setContact call; reset to null in onCreateView so a recreated view
     * gets an adapter bound to its new list.
     */
    private ExpandableContactListAdapter adapter;
    /**
     * Built lazily by the first setBroadcastList call and reset in onCreateView, like adapter.
     */
    private ExpandableBroadcastListAdapter mBroadcastAdapter;
    private IContactPresenter contactPresenter;
    private ExpandableListView mBroadcastList;
    private ViewGroup frameNoTags;
    /**
     * Changed only by setBroadcastMode, and only once all three list views exist.
     */
    private boolean isBroadcastMode = false;
    private ViewGroup frameCreateTag;
    private ImageView qrcodeImgClickArea;
    private ViewGroup searchBarLayout;

    /**
     * Set by setBroadcastList when any tag has getNewTag() == 0; onPause and onHiddenChanged(true)
     * clear it and call the database's updateNewTag once.
     */
    private boolean updateNewTag = false;
    /**
     * Written only by initView, from the stored font size.
     */
    private int lastSize = 0;

    private Context context;
    /**
     * Created anew in each onCreateView; holds the polling subscription from checkSyncContactUI
     * and is cleared in onDestroyView.
     */
    private CompositeDisposable mDisposable;
    /**
     * Final, so unlike mDisposable it is the same container across view recreations; it holds the
     * contact upload from doSyncContactAction.
     */
    private final CompositeDisposable mSyncDisposable = new CompositeDisposable();
    private String account;
    /**
     * Shared by all callers of getInstance; reset by getNewInstance, clearInstance and
     * onDestroyView.
     */
    public static ContactFragment instance;

    /**
     * Returns the same fragment on every call until instance is reset, then builds a new one.
     */
    public static ContactFragment getInstance() {
        if (null == instance) {
            instance = newInstance();
        }
        return instance;
    }

    private ArrayList<TagBean> tagList;

    /**
     * Always replaces the shared instance, so a later getInstance returns this new fragment.
     */
    public static ContactFragment getNewInstance() {
        instance = newInstance();
        return instance;
    }

    /**
     * Gives the fragment an empty arguments Bundle; it does not touch the shared instance.
     */
    public static ContactFragment newInstance() {
        ContactFragment fragment = new ContactFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public static void clearInstance() {
        instance = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_member2, container, false);

        listContact = view.findViewById(R.id.list);
        mBroadcastList = view.findViewById(R.id.broadCastList);
        frameNoTags = view.findViewById(R.id.frameNoTags);
        frameCreateTag = view.findViewById(R.id.frameCreateTag);
        qrcodeImgClickArea = view.findViewById(R.id.qrcodeImgClickArea);
        searchBarLayout = view.findViewById(R.id.searchBarLayout);

        // Old adapters belong to the previous view's lists, so they are dropped here and rebuilt
        // against the newly inflated lists when data next arrives.
        if (null != adapter) {
            adapter = null;
        }
        if (null != mBroadcastAdapter) {
            mBroadcastAdapter = null;
        }
        // initEvent dereferences the views found above, so it must run after them.
        initEvent();

        // contactPresenter exists because onAttach always runs before onCreateView.
        contactPresenter.preloadData();

        mDisposable = new CompositeDisposable();
        return view;
    }

    private void initView() {
        lastSize = PreferenceUtil.getInstance().getFontSize();
    }

    /**
     * Registers both lists for context menus, with this fragment building the menu, and maps taps
     * to listener calls.
     */
    private void initEvent() {
        registerForContextMenu(listContact);
        registerForContextMenu(mBroadcastList);
        listContact.setOnCreateContextMenuListener(this);
        mBroadcastList.setOnCreateContextMenuListener(this);
        frameCreateTag.setOnClickListener(view -> mListener.goTagsCreateActivity());
        qrcodeImgClickArea.setOnClickListener(view -> mListener.goQRCodeScanner());
        searchBarLayout.setOnClickListener(view -> mListener.goSearchActivity());

        // A row with no tag opens tag creation, a search bar row opens search, and any other row
        // is cast to ContactHolder, where a contact is checked before a group. Returning false
        // leaves the click unconsumed.
        mBroadcastList.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            Object obj = v.getTag();
            if (obj == null) {
                mListener.goTagsCreateActivity();
            } else if (obj instanceof SearchBarHolder) {
                mListener.goSearchActivity();
            } else if (((ContactHolder) v.getTag()).contact != null) {
                mListener.onShowContactCard(((ContactHolder) v.getTag()).contact);
            } else if (((ContactHolder) v.getTag()).group != null) {
                mListener.onShowGroupCard(this, ((ContactHolder) v.getTag()).group);
            }
            return false;
        });
        // Dispatches on the section type the adapter reports for the tapped group, not on the
        // row's position.
        listContact.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            GroupType groupType = adapter.getSelectionGroupType(groupPosition);
            if (groupType == GroupType.SEARCH_BAR_GO) {
                mListener.goSearchActivity();
            } else if (groupType == GroupType.EMPTY_STATE
                    || groupType == GroupType.INVITE_FRIENDS) {
                mListener.shareTo();
            } else if (groupType == GroupType.NEW_BROADCAST) {
                mListener.goCreateBroadcast();
            } else if (groupType == GroupType.FIND_PEOPLE_NEARBY) {
                mListener.goFindPeopleNearby();
            } else if (groupType == GroupType.SECRET_BASE) {
                mListener.goSecretBase();
            } else if (groupType == GroupType.BOT_ACCOUNTS) {
                mListener.goOfficialAccounts();
            } else if (groupType == GroupType.NEW_FRIEND) {
                // Opens the card, clears the contact's new-friend flag, then refresh reloads so
                // the flag's display updates.
                mListener.onShowContactCard(((ContactHolder) v.getTag()).contact);
                contactPresenter.updateNewFriend(((ContactHolder) v.getTag()).contact.getAccountName(), false);
                refresh();
            } else if (groupType == GroupType.FAVORITE) {
                if (((ContactHolder) v.getTag()).contact != null) {
                    mListener.onShowContactCard(((ContactHolder) v.getTag()).contact);
                } else if (((ContactHolder) v.getTag()).group != null) {
                    mListener.onShowGroupCard(this, ((ContactHolder) v.getTag()).group);
                }
            } else if (groupType == GroupType.GROUP) {
                mListener.onShowGroupCard(this, ((ContactHolder) v.getTag()).group);
                // Only a group whose getNewInvite() is 1 has its invite flag cleared and the list
                // reloaded; other groups just open their card.
                if (((ContactHolder) v.getTag()).group.getNewInvite() == 1) {
                    contactPresenter.updateNewInvite(((ContactHolder) v.getTag()).group.getId(), false);
                    refresh();
                }
            } else if (groupType == GroupType.FRIEND) {
                mListener.onShowContactCard(((ContactHolder) v.getTag()).contact);
            } else if (groupType == GroupType.RECOMMEND) {
                // A recommend row holds a whole list of contacts, so the child is checked to be an
                // ArrayList before it is passed on.
                if (adapter.getChild(groupPosition, childPosition) instanceof ArrayList) {
                    mListener.goRecommendActivity(this, (ArrayList<Contact>) adapter.getChild(groupPosition, childPosition));
                }
            } else if (groupType == GroupType.TAGS) {
                if (adapter.getChild(groupPosition, childPosition) instanceof TagBean) {
                    mListener.goBroadcastRoom((TagBean) adapter.getChild(groupPosition, childPosition));
                }
            } else if (groupType == GroupType.BOT) {
                mListener.onShowContactCard(((ContactHolder) v.getTag()).contact);
            }
            return false;
        });
    }

    /**
     * Picks the action sheet for a child by section type; a favorite row may hold a contact or a
     * group, checked in that order, and other section types do nothing.
     */
    private void showFunctionView(int groupPosition, int childPosition, View v) {
        GroupType groupType = adapter.getSelectionGroupType(groupPosition);
        if (groupType == GroupType.NEW_FRIEND) {
            mListener.onShowContactFunction(this, ((ContactHolder) v.getTag()).contact);
        } else if (groupType == GroupType.FAVORITE) {
            if (((ContactHolder) v.getTag()).contact != null) {
                mListener.onShowFavoriteFunction(this, ((ContactHolder) v.getTag()).contact);
            } else if (((ContactHolder) v.getTag()).group != null) {
                mListener.onShowFavoriteGroupFunction(this, ((ContactHolder) v.getTag()).group);
            }
        } else if (groupType == GroupType.GROUP) {
            mListener.onShowGroupFunction(this, ((ContactHolder) v.getTag()).group);
        } else if (groupType == GroupType.FRIEND) {
            mListener.onShowContactFunction(this, ((ContactHolder) v.getTag()).contact);
        }
    }

    /**
     * Reads from whichever adapter matches the current mode; any exception, such as a null adapter
     * or an out-of-range position, yields null instead.
     */
    public Object getItem(int groupPosition, int childPosition) {
        Object obj = null;
        try {
            if (isBroadcastMode) {
                obj = mBroadcastAdapter.getChild(groupPosition, childPosition);
            } else {
                obj = adapter.getChild(groupPosition, childPosition);
            }
        } catch (Exception e) {
        }
        return obj;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        account = PreferenceUtil.getInstance().getMainAccount();
        contactPresenter = new ContactPresenter(context, this, new Handler(), account);
        if (context instanceof OnContactFragmentInteractionListener) {
            mListener = (OnContactFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSettingFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Ignored until both context and list view exist. The tag list is always passed empty. The
     * first call builds the adapter and expands every group; later calls only hand new data to
     * setDataList, so groups are not expanded again here.
     */
    @Override
    public void setContact(Contact user, ArrayList<Contact> contacts, ArrayList<Object> favorites, ArrayList<GroupInfo> groupInfos, ArrayList<Contact> inviteFriends, ArrayList<Contact> botAccountList) {
        if (context != null && listContact != null) {
            RecommendContactData recommendContactData = GlobalData.getInstance(account).getRecommendContactData();
            ArrayList<TagBean> tagBeanList = new ArrayList<>();
            if (null == adapter) {
                // Without an activity no adapter is built, and the next call tries again.
                if (getActivity() != null) {
                    adapter = new ExpandableContactListAdapter(((SecureCommApplication) getActivity().getApplication()), user, contacts, favorites, groupInfos, inviteFriends, recommendContactData, tagBeanList, botAccountList, this, account);

                    adapter.setListener(eventListener);
                    listContact.setAdapter(adapter);
                    int groupCount = adapter.getGroupCount();
                    for (int i = 0; i < groupCount; i++) {
                        listContact.expandGroup(i);
                    }
                }
            } else {
                adapter.setDataList(user, contacts, favorites, groupInfos, inviteFriends, recommendContactData, tagBeanList, botAccountList);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            if (updateNewTag) {
                updateNewTag = false;
                SecureCommDBManager.getInstance(account).updateNewTag();
            }
        } else {
            if (isBroadcastMode) {
                setBroadcastList();
            }
        }

        super.onHiddenChanged(hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (updateNewTag) {
            updateNewTag = false;
            SecureCommDBManager.getInstance(account).updateNewTag();
        }
    }

    @Override
    public void refresh() {
        if (isBroadcastMode) {
            ((Activity) context).runOnUiThread(() -> setBroadcastList());
        } else {
            if (contactPresenter != null) {
                contactPresenter.loadData();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the context menu registration, resets the shared instance so getInstance builds a
        // new fragment, and stops polling and any running upload.
        super.onDestroyView();
        unregisterForContextMenu(listContact);
        unregisterForContextMenu(mBroadcastList);
        instance = null;
        mDisposable.clear();
        // Stops any contact upload started by doSyncContactAction.
        mSyncDisposable.clear();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo) {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            long packedPosition = info.packedPosition;
            int type = ExpandableListView.getPackedPositionType(packedPosition);
            int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
            int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
            if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                Bundle bundle = new Bundle();
                bundle.putInt("group_position", groupPosition);
                bundle.putInt("child_position", childPosition);
                if (isBroadcastMode) {
                    // The broadcast adapter's group objects are read as tag ids, so they are cast
                    // to Long.
                    bundle.putLong("tag_id", (Long) mBroadcastAdapter.getGroup(groupPosition));
                }
                bundle.putString("data_type", "contact_data");
                Intent intent = new Intent();
                intent.putExtra("data", bundle);
                if (isBroadcastMode) {
                    // In broadcast mode a contact or a group row gets a single remove-from-tag
                    // item; other rows get none.
                    Object obj = mBroadcastAdapter.getChild(groupPosition, childPosition);
                    if (obj instanceof Contact) {
                        menu.add(0, view.getId(), 1, R.string.item_tag_remove).setIntent(intent);
                    } else if (obj instanceof GroupInfo) {
                        menu.add(0, view.getId(), 1, R.string.item_tag_remove).setIntent(intent);
                    }
                } else {
                    // Sections are skipped by position here rather than by GroupType, so this
                    // depends on the adapter's section order.
                    if (groupPosition != 0 && groupPosition != 2) {
                        Object obj = adapter.getChild(groupPosition, childPosition);

                        if (obj instanceof Contact) {
                            Contact contact = (Contact) obj;
                            // Bot accounts get no call item and no tag item in either branch.
                            if (!contact.isBotAccount()) {
                                menu.add(0, view.getId(), 0, R.string.btn_free_call).setIntent(intent);
                            }

                            // A favorite contact gets call, tag, share and remove-favorite; a
                            // non-favorite gets call, add-favorite, tag, share and block, ordered
                            // 0 to 4.
                            if (contact.getFavorite()) {
                                if (!contact.isBotAccount()) {
                                    menu.add(0, view.getId(), 1, R.string.item_tag).setIntent(intent);
                                }
                                menu.add(0, view.getId(), 2, R.string.share).setIntent(intent);
                                menu.add(0, view.getId(), 3, R.string.btn_remove_favorite).setIntent(intent);
                            } else {
                                menu.add(0, view.getId(), 1, R.string.btn_add_favorite).setIntent(intent);
                                if (!contact.isBotAccount()) {
                                    menu.add(0, view.getId(), 2, R.string.item_tag).setIntent(intent);
                                }
                                menu.add(0, view.getId(), 3, R.string.share).setIntent(intent);
                                menu.add(0, view.getId(), 4, getString(R.string.btn_block)).setIntent(intent);
                            }
                        } else if (obj instanceof GroupInfo) {
                            GroupInfo groupInfo = (GroupInfo) obj;
                            // Pending invitation groups end the method with no items, so no menu
                            // opens.
                            if (isInvitingGroupItem(groupInfo)) {
                                return;
                            }

                            // A favorite group gets tag and remove-favorite; a non-favorite gets
                            // add-favorite, tag and leave.
                            if (groupInfo.getFavorite()) {
                                menu.add(0, view.getId(), 0, R.string.item_tag).setIntent(intent);
                                menu.add(0, view.getId(), 1, R.string.btn_remove_favorite).setIntent(intent);
                            } else {
                                menu.add(0, view.getId(), 0, R.string.btn_add_favorite).setIntent(intent);
                                menu.add(0, view.getId(), 1, R.string.item_tag).setIntent(intent);
                                menu.add(0, view.getId(), 2, R.string.btn_leave).setIntent(intent);
                            }
                        }
                    }
                }
            }
        }
    }

    // A group tagged with -99 is a pending invitation and gets no context menu
    private boolean isInvitingGroupItem(GroupInfo groupInfo) {
        // Example: a tag holding Long -99 gives true, while Integer -99 gives false because the
        // instanceof Long test fails.
        Object object = groupInfo.getTag();
        return object instanceof Long && (long) object == -99L;
    }

    // Polls until the phone contact sync has finished, then refreshes the list
    private void checkSyncContactUI() {
        // Clearing first leaves at most one poll running even if this is called repeatedly.
        mDisposable.clear();
        // Ticks every 3000 ms on Schedulers.single(); ticks while the sync still runs are
        // skipped. The first later tick that finds the activity resumed and an adapter notifies
        // once and then cancels the poll.
        mDisposable.add(
                Observable.interval(3000, TimeUnit.MILLISECONDS, Schedulers.single())
                        .filter(tick -> !Tools.isSyncUserContact(account))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(tick -> {
                            // If the activity is not resumed or no adapter exists, the poll keeps
                            // going and the next tick tries again.
                            if (Tools.isActivityResumed(((AppCompatActivity) getActivity()))) {
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    mDisposable.clear();
                                }
                            }
                        })
        );
    }

    // Uploads the phone contacts in chunks of 4999 entries
    private void doSyncContactAction() {
        // The contact read runs on Schedulers.single(), because the subscribeOn nearest the source
        // takes effect; the later subscribeOn(io) does not move it. This subscription is held in
        // mSyncDisposable, so onDestroyView stops it.
        mSyncDisposable.add(ContactUtil.getObservableContactData(SecureCommApplication.getContext())
                .subscribeOn(
                        Schedulers.single()
                )
                .doOnSubscribe(disposable -> {
                    // Stores the sync start time when the upload begins; doFinally sets it back to
                    // -1L whether the stream completes, fails or is disposed.
                    GlobalData.getInstance(account).setSyncUserContactTime(SyncTimeUtil.getTime());
                })
                .takeWhile(coupleList -> !coupleList.isEmpty())
                .flatMap(
                        couples -> Observable.fromIterable(
                                Tools.choppedList(
                                        couples,
                                        4999
                                )
                        )
                )
                .subscribeOn(Schedulers.io())
                .flatMap(coupleList ->
                        AccountManager.getInstance()
                                .syncUserContact(
                                        account,
                                        (PreferenceUtil.getInstance().getToken(account)),
                                        coupleList
                                )

                )
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    // Runs on the main thread after observeOn, so the adapter can be notified
                    // here.
                    GlobalData.getInstance(account).setSyncUserContactTime(-1L);
                    if (Tools.isActivityResumed(((AppCompatActivity) getActivity()))) {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                })
                .subscribe(
                        jsonData -> {
                            // Each chunk's reply is handled on its own: status 1 records the sync
                            // time, any other status shows a toast only while the activity is
                            // resumed.
                            int status = jsonData.getInt("status");
                            if (status == 1) {
                                PreferenceUtil.getInstance().setSyncContactTime(account, SyncTimeUtil.getTime());
                            }
                            if (Tools.isActivityResumed(((AppCompatActivity) getActivity()))) {
                                if (status != 1) {
                                    ((BaseActivity) getActivity()).showErrorToast(status);
                                }
                            }
                        },
                        throwable -> {
                            // An error ends the stream, so chunks not yet sent are dropped; the
                            // error is logged and recorded with Crashlytics.
                            if (Tools.isActivityResumed(((AppCompatActivity) getActivity()))) {
                                ((BaseActivity) getActivity()).showErrorToast();
                            }
                            throwable.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(throwable);
                        }

                ));
    }

    /**
     * Shared by both adapters; each callback forwards to the host listener or to the upload and
     * polling methods above.
     */
    private EventListener eventListener = new EventListener() {
        @Override
        public void onQrCodeClicked() {
            mListener.goQRCodeScanner();
        }

        @Override
        public void onEmptyFrameClicked() {
            mListener.shareTo();
        }

        @Override
        public void onUploadPhoneContact() {
            doSyncContactAction();
        }

        @Override
        public void goContactActivity() {
            mListener.goContactActivity();
        }

        @Override
        public void checkAddFriendUI() {
            checkSyncContactUI();
        }
    };

    /**
     * Moves to the first row below any headers in whichever list is showing, and does nothing
     * while it is empty.
     */
    public void scrollToTop() {
        if (isBroadcastMode) {
            if (mBroadcastList != null) {
                if (mBroadcastList.getCount() > 0) {
                    mBroadcastList.setSelectionAfterHeaderView();
                }
            }
        } else {
            if (listContact != null) {
                if (listContact.getCount() > 0) {
                    listContact.setSelectionAfterHeaderView();
                }
            }
        }
    }

    public boolean isBroadcastMode() {
        return isBroadcastMode;
    }

    /**
     * Implemented by the host activity; onAttach throws if it is missing, and every navigation and
     * action in this fragment goes through it.
     */
    public interface OnContactFragmentInteractionListener {

        void onShowContactCard(Contact contact);

        void onShowContactFunction(ContactFragment contactFragment, Contact contact);

        void onShowFavoriteFunction(ContactFragment contactFragment, Contact contact);

        void onShowFavoriteGroupFunction(ContactFragment contactFragment, GroupInfo groupInfo);

        void onShowGroupFunction(ContactFragment contactFragment, GroupInfo groupInfo);

        void onShowGroupCard(ContactFragment contactFragment, GroupInfo content);

        void shareTo();

        void deleteContact(Contact contact);

        void blockContact(Contact contact);

        void leaveGroup(GroupInfo group);

        void goContactActivity();

        void goFreeCall(Contact contact);

        void goQRCodeScanner();

        void goSearchActivity();

        void goRecommendActivity(ContactFragment contactFragment, ArrayList<Contact> contacts);

        void goTagsCreateActivity();

        void goTagsInfoActivity(TagBean tagBean);

        void goCreateBroadcast();

        void goFindPeopleNearby();

        void goSecretBase();

        void goOfficialAccounts();

        void goBroadcastRoom(TagBean tagBean);
    }

    /**
     * Callbacks that the list adapters raise for their own controls, such as the upload button.
     */
    public interface EventListener {
        void onQrCodeClicked();

        void onEmptyFrameClicked();

        void onUploadPhoneContact();

        void goContactActivity();

        void checkAddFriendUI();

    }

    /**
     * Does nothing if the views do not exist yet, leaving the mode unchanged. It only switches
     * visibility; the tag list is loaded by refresh or by onHiddenChanged(false). Turning
     * broadcast mode on leaves frameNoTags for setBroadcastList to decide.
     */
    public void setBroadcastMode(boolean broadcastMode) {
        if ((listContact != null) && (mBroadcastList != null) && frameNoTags != null) {
            isBroadcastMode = broadcastMode;

            if (isBroadcastMode) {
                mBroadcastList.setVisibility(View.VISIBLE);
                listContact.setVisibility(View.GONE);
            } else {
                mBroadcastList.setVisibility(View.GONE);
                listContact.setVisibility(View.VISIBLE);
                frameNoTags.setVisibility(View.GONE);
            }
        }
    }

    private void setBroadcastList() {
        // Reloads every tag with its members from the database on each call.
        tagList = SecureCommDBManager.getInstance(account).getTagInfoAndMembers();

        if (null == mBroadcastAdapter) {
            mBroadcastAdapter = new ExpandableBroadcastListAdapter(getContext(), tagList, account);
            mBroadcastAdapter.setListener(this.eventListener);
            mBroadcastList.setAdapter(mBroadcastAdapter);
            // The callbacks read the field tagList, so after a later reload they index into the
            // newest list.
            mBroadcastAdapter.setBroadcastListener(new ExpandableBroadcastListAdapter.BroadcastListener() {
                @Override
                public void onBroadcastClick(int pos) {
                    mListener.goBroadcastRoom(tagList.get(pos));
                }

                @Override
                public void onAddTagMemberClick(int pos) {
                    mListener.goTagsInfoActivity(tagList.get(pos));
                }
            });
            // Scrolls to top only when the adapter is first built, not on later reloads.
            scrollToTop();
        } else {
            mBroadcastAdapter.setTagBeanList(tagList);
        }
        // Only the first group is expanded.
        mBroadcastList.expandGroup(0);

        // Example: tags with getNewTag() values 1, 0, 1 set updateNewTag to true; the flag is
        // never set back to false here.
        for (int ii = 0; ii < tagList.size(); ++ii) {
            if (tagList.get(ii).getNewTag() == 0) {
                updateNewTag = true;
            }
        }

        // An empty tag list shows the no-tags frame; any tags hide it.
        if (tagList.size() == 0) {
            frameNoTags.setVisibility(View.VISIBLE);
        } else {
            frameNoTags.setVisibility(View.GONE);
        }
    }

}
