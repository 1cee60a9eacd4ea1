/*
 * Shows the signed-in account's kanban boards as a two-column grid. The full list is fetched from
 * the server each time the fragment resumes or is shown again, and whenever the adapter asks for a
 * reload. The reply is parsed on a background thread. Each board gets a display title from its own
 * title field or, failing that, from the local group or contact tables, with a title cache in
 * DataManager as fallback; boards of inactive groups are dropped. The result is sorted by last log
 * time with favorites first and handed to the adapter on the UI thread, while rooms still lacking
 * a title and missing contacts are requested separately. A static flag shared by every instance
 * keeps a second load from starting while one is in flight.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.KanbanData;
import com.cymevia.securecomm.db.data.UserProfileBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.KanbanAllListAdapter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.widget.SpacingItemDecoration;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class KanbanFragment extends Fragment {

    private static String TAG = KanbanFragment.class.getSimpleName();

    private Context mContext;
    private KanbanAllListAdapter mAdapter;
    /**
     * Host activity, set in onAttach and cleared in onDetach; the response handlers check it for
     * null, since a reply can arrive after detach.
     */
    private OnKanbanFragmentInteractionListener mListener;

    private RecyclerView recyclerView;
    /**
     * Current list shown by the adapter. Loads never change it in place; they build a new list,
     * swap this reference on the UI thread and pass the new list to setItems.
     */
    private ArrayList<KanbanData> kanbanDatas = new ArrayList<>();
    private HashMap<String, KanbanData> unknownKanbanDataHashMap = new HashMap<>();
    /**
     * Shared instance used by getInstance; replaced by getNewInstance and dropped by
     * clearInstance.
     */
    public static KanbanFragment instance;

    /**
     * Prevent duplicate
     */
    private static AtomicInteger isLoadingKanban = new AtomicInteger();
    private FragmentManager mFragmentManager;
    /**
     * Account key read in onAttach from the main account; every server call and database lookup
     * here is made for it, and it is passed to the adapter in initComponent, which runs after
     * onAttach.
     */
    private String account;

    /**
     * Progress Bar
     */
    private ProgressBar progressBar;

    private boolean isFirstCreateKanbanFragment;

    /**
     * Set during parsing if any kept board has a last log time later than its read time, then sent
     * to the host as whether to show the new-action prompt. Written on the worker thread and read
     * in the UI-thread runnable posted after the loop.
     */
    private boolean isNeedShowPrompt = false;

    private LinearLayout noDataLayout;

    public KanbanFragment() {
        // Required empty public constructor
    }

    /**
     * Lazily creates the shared instance; repeated calls return the same fragment until
     * clearInstance or getNewInstance replaces it.
     */
    public static KanbanFragment getInstance() {
        if (instance == null) {
            instance = newInstance();
        }
        return instance;
    }

    /**
     * Always builds a fresh fragment and makes it the shared one, even if one already exists.
     */
    public static KanbanFragment getNewInstance() {
        instance = newInstance();
        return instance;
    }

    /**
     * Resets the static loading flag, which all instances share; a flag left at 1 by an earlier
     * fragment whose request never finished would otherwise make every load on the new one return
     * at once.
     */
    private static KanbanFragment newInstance() {
        isLoadingKanban.set(0);
        return new KanbanFragment();
    }

    public static void clearInstance() {
        instance = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // This context is used when the view is built, for the grid layout, the dp-to-pixel
        // spacing and the adapter.
        mContext = getContext();

        if (getActivity() != null) {
            mFragmentManager = getActivity().getSupportFragmentManager();
        }

        isFirstCreateKanbanFragment = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_kanban, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The progress bar and the empty layout both start hidden; loadAllKanbanInfo toggles them
        // later.
        progressBar = view.findViewById(R.id.kanbanProgressBar);
        progressBar.setVisibility(View.GONE);

        noDataLayout = view.findViewById(R.id.noDataLayout);
        noDataLayout.setVisibility(View.GONE);

        initComponent(view);
    }

    private void initComponent(@NonNull View view) {
        recyclerView = view.findViewById(R.id.recyclerView);

        // Two columns; the spacing decoration gets the same span count and 10 dp converted to
        // pixels for the current screen density.
        recyclerView.setLayoutManager(new GridLayoutManager(mContext, 2));
        recyclerView.addItemDecoration(new SpacingItemDecoration(2, Tools.dpToPx(mContext, 10), true));
        recyclerView.setHasFixedSize(true);

        mAdapter = new KanbanAllListAdapter(mContext, kanbanDatas, account);
        recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new KanbanAllListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, KanbanData obj, int position) {
                // Clicks are forwarded to the host activity, which decides what opening a board
                // means.
                mListener.onClickedKanban(obj);
            }

            @Override
            public void reloadKanbanList() {
                // The adapter can request a full refresh, which goes through the same guarded load
                // as onResume and is ignored while a load is already running.
                loadAllKanbanInfo();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, including the first one after the view is created.
        loadAllKanbanInfo();
    }

    /**
     * Fetches every board for the account, resolves titles and updates the grid. The request runs
     * on the io scheduler and the reply is parsed on a new thread, so all view changes are posted
     * to the UI thread.
     */
    public void loadAllKanbanInfo() {
        // Returns at once if a load from this or any other instance has not yet reset the flag;
        // the success and error handlers both reset it to 0 at their end.
        if (isLoadingKanban.get() == 1) {
            return;
        } else {
            isLoadingKanban.set(1);
        }
        showProgressBar();
        AccountManager.getInstance().kanbanGetAll(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(object -> {
                            // The spinner is hidden as soon as any reply arrives, before the
                            // status is checked.
                            hideProgressBar();
                            JSONObject objectData;
                            // If this or any later parsing step throws, RxJava passes the
                            // exception to the error handler below, which also resets the loading
                            // flag.
                            int statusCode = object.getInt("status");
                            if (statusCode == 1) {
                                // Rooms whose title could not be resolved locally; they are sent
                                // in one batch to handleUnknownKanbanDatas after the loop.
                                ArrayList<String> unknownRoomIds = new ArrayList<>();
                                if (object.has("data")) {
                                    JSONArray jsonArray = object.getJSONArray("data");
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        // The new items are collected in a local list and handed
                                        // to the adapter on the UI thread. An empty array clears
                                        // the list; a missing "data" array shows the empty layout
                                        // but leaves the earlier items in place.
                                        ArrayList<KanbanData> newDatas = new ArrayList<>();
                                        // The prompt flag is recomputed from scratch for every
                                        // non-empty reply.
                                        isNeedShowPrompt = false;
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            objectData = jsonArray.getJSONObject(i);
                                            // Each entry is turned back into text and mapped onto
                                            // KanbanData with a new Gson instance.
                                            KanbanData kanbanData = DataManager.fromJson(new GsonBuilder().create(), objectData.toString(), KanbanData.class);
                                            String roomId = kanbanData.getRoomId();
                                            // The string "null" is treated like a missing title,
                                            // as are null and empty.
                                            if (kanbanData.getTitle() != null && !kanbanData.getTitle().isEmpty() && !kanbanData.getTitle().equals("null")) {
                                                // A room id without a dash names a group and is
                                                // parsed as a long id; an id such as "12-34" names a
                                                // room between two user ids.
                                                if (!roomId.contains("-")) {
                                                    //Get group title from DB first
                                                    GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(Long.parseLong(roomId));
                                                    //Check Group is active
                                                    if (groupInfo != null && groupInfo.getRelation() != 1) {
                                                        // A group known locally whose relation is not 1 is
                                                        // left out of the list; a group absent from the
                                                        // database is kept with its server title.
                                                        continue;
                                                    }
                                                }
                                                kanbanData.setTitle(kanbanData.getTitle());
                                                // The server title is cached by room id so that
                                                // later loads can fall back to it.
                                                DataManager.getInstance().setKanbanTitle(roomId, kanbanData.getTitle());
                                            } else {
                                                if (roomId.contains("-")) {
                                                    // For "12-34" with account id 34, userId1 (12) is
                                                    // the other party; with account id 12 the other
                                                    // party is 34; if neither or both match, the title
                                                    // combines both names.
                                                    long userId1 = Long.parseLong(roomId.split("-")[0]);
                                                    long userId2 = Long.parseLong(roomId.split("-")[1]);
                                                    if (userId1 != PreferenceUtil.getInstance().getAccountId(account) && userId2 == PreferenceUtil.getInstance().getAccountId(account)) {

                                                        // The other party's contact supplies the title; if
                                                        // it is missing, its profile is requested and the
                                                        // cached title is used for this pass.
                                                        Contact contact = SecureCommDBManager.getInstance(account).getContactByUserId(userId1);
                                                        if (contact == null) {
                                                            // The profile reply arrives later on the main thread
                                                            // and does not change the title chosen in this pass.
                                                            getProfileById(userId1);
                                                            //Check and get Kanban title
                                                            kanbanData.setTitle(DataManager.getInstance().getKanbanTitle(roomId));
                                                            // An empty cached title marks the room for a default
                                                            // title from the server.
                                                            if (kanbanData.getTitle().isEmpty()) {
                                                                unknownRoomIds.add(roomId);
                                                            }
                                                        } else {
                                                            kanbanData.setTitle(contact.getNameForDisplay());
                                                            DataManager.getInstance().setKanbanTitle(roomId, contact.getNameForDisplay());
                                                        }

                                                    } else if (userId1 == PreferenceUtil.getInstance().getAccountId(account) && userId2 != PreferenceUtil.getInstance().getAccountId(account)) {
                                                        Contact contact = SecureCommDBManager.getInstance(account).getContactByUserId(userId2);
                                                        if (contact == null) {
                                                            getProfileById(userId2);
                                                            //Check and get Kanban title
                                                            kanbanData.setTitle(DataManager.getInstance().getKanbanTitle(roomId));
                                                            // Only in this branch is a room also sent for a
                                                            // default title when DataManager's neeRefreshTitle
                                                            // reports it, even if a cached title exists.
                                                            if (kanbanData.getTitle().isEmpty() || DataManager.getInstance().neeRefreshTitle(roomId)) {
                                                                unknownRoomIds.add(roomId);
                                                            }
                                                        } else {
                                                            kanbanData.setTitle(contact.getNameForDisplay());
                                                            DataManager.getInstance().setKanbanTitle(roomId, contact.getNameForDisplay());
                                                        }
                                                    } else {
                                                        //Should show Kanban title: contactA - contactB
                                                        Contact contactA = SecureCommDBManager.getInstance(account).getContactByUserId(userId1);
                                                        Contact contactB = SecureCommDBManager.getInstance(account).getContactByUserId(userId2);
                                                        // With both contacts known, the title is
                                                        // "nameA-nameB", e.g. "Ann-Bob", and it is cached
                                                        // the same way.
                                                        if (contactA != null && contactB != null) {
                                                            kanbanData.setTitle(contactA.getNameForDisplay() + "-" + contactB.getNameForDisplay());
                                                            DataManager.getInstance().setKanbanTitle(roomId, contactA.getNameForDisplay() + "-" + contactB.getNameForDisplay());
                                                        } else {
                                                            // Each missing side gets its own profile request,
                                                            // and the cached title stands in for this pass.
                                                            if (contactA == null) {
                                                                getProfileById(userId1);
                                                            }
                                                            if (contactB == null) {
                                                                getProfileById(userId2);
                                                            }
                                                            //Check and get Kanban title
                                                            kanbanData.setTitle(DataManager.getInstance().getKanbanTitle(roomId));
                                                            if (kanbanData.getTitle().isEmpty()) {
                                                                unknownRoomIds.add(roomId);
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    //Get room name from DB
                                                    GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(Long.parseLong(roomId));
                                                    // For an untitled group room, the group name from
                                                    // the database is used and cached; an inactive group
                                                    // is skipped, as in the titled case.
                                                    if (groupInfo != null) {
                                                        //Skip groups that are not active
                                                        if (groupInfo.getRelation() != 1) {
                                                            continue;
                                                        }
                                                        kanbanData.setTitle(groupInfo.getGroupName());
                                                        DataManager.getInstance().setKanbanTitle(roomId, groupInfo.getGroupName());
                                                    } else {
                                                        //Check and get Kanban title
                                                        kanbanData.setTitle(DataManager.getInstance().getKanbanTitle(roomId));
                                                        if (kanbanData.getTitle().isEmpty()) {
                                                            unknownRoomIds.add(roomId);
                                                        }
                                                    }
                                                }
                                            }
                                            // Checked only for boards that were kept, after the
                                            // skip decisions above.
                                            if (kanbanData.getLastLogTime() > kanbanData.getReadTime()) {
                                                isNeedShowPrompt = true;
                                            }
                                            newDatas.add(kanbanData);
                                        }

                                        // newDatas can be empty here only if every entry was
                                        // skipped as an inactive group; that case clears the list
                                        // and shows the empty layout, the same as an empty array.
                                        if (newDatas.size() > 0) {
                                            // Sorting, favorite ordering and the swap all happen
                                            // on the UI thread, so the adapter never sees a
                                            // half-built list.
                                            AndroidUtilities.runOnUIThread(() -> {
                                                Tools.sortArrayListByLastLogTime(newDatas);

                                                kanbanDatas = handleIfHaveKanbanFavorite(newDatas);

                                                mAdapter.setItems(kanbanDatas);

                                                noDataLayout.setVisibility(View.GONE);

                                                if (mListener != null) {
                                                    mListener.showKanbanNewActionPrompt(isNeedShowPrompt);
                                                }


                                            });
                                            // The default-title request starts from the worker
                                            // thread right after the UI update is posted, so the
                                            // two run independently; the adapter is refreshed
                                            // again if any title changes.
                                            if (unknownRoomIds.size() > 0) {
                                                handleUnknownKanbanDatas(unknownRoomIds);
                                            }
                                        } else {
                                            AndroidUtilities.runOnUIThread(() -> {
                                                kanbanDatas = new ArrayList<>();
                                                mAdapter.setItems(kanbanDatas);
                                                noDataLayout.setVisibility(View.VISIBLE);
                                            });
                                        }
                                    } else {
                                        AndroidUtilities.runOnUIThread(() -> {
                                            kanbanDatas = new ArrayList<>();
                                            mAdapter.setItems(kanbanDatas);
                                            noDataLayout.setVisibility(View.VISIBLE);
                                        });
                                    }
                                } else {
                                    AndroidUtilities.runOnUIThread(() -> {
                                        noDataLayout.setVisibility(View.VISIBLE);
                                    });
                                }
                            } else {
                                //status != 1
                                if (mListener != null) {
                                    // The server's status code is passed through unchanged; the
                                    // list stays as it was.
                                    mListener.showErrorToast(statusCode);
                                }
                            }
                            // Reset once the whole reply is handled; the posted UI runnables may
                            // still be pending at this point.
                            isLoadingKanban.set(0);
                        }, error -> {
                            hideProgressBar();
                            error.printStackTrace();
                            // Network and parsing failures are recorded in Crashlytics and
                            // reported to the host with status code -1.
                            FirebaseCrashlytics.getInstance().recordException(error);
                            if (mListener != null) {
                                mListener.showErrorToast(-1);
                            }
                            isLoadingKanban.set(0);
                        }
                );
    }

    /**
     * Stable split: favorites (favorite == 1) move to the front and the rest follow, each group
     * keeping its order from the sort. For [A, B(fav), C, D(fav)] the result is [B, D, A, C]. The
     * input list itself is not reordered.
     */
    private ArrayList<KanbanData> handleIfHaveKanbanFavorite(ArrayList<KanbanData> originalDatas) {
        ArrayList<KanbanData> tempArr, favoritesKanbans;
        tempArr = new ArrayList<>(originalDatas);
        favoritesKanbans = new ArrayList<>();

        for (KanbanData kanbanData : originalDatas) {
            if (kanbanData.getFavorite() == 1) {
                favoritesKanbans.add(kanbanData);
                tempArr.remove(kanbanData);
            }
        }

        favoritesKanbans.addAll(tempArr);

        return favoritesKanbans;
    }

    /**
     * Asks the server for default titles of the given rooms and stores each returned roomId/title
     * pair in DataManager's title cache. The list is redrawn only if at least one setKanbanTitle
     * call reports success; the items themselves are not rebuilt here. Failures are logged and
     * otherwise ignored, and the loading flag is not involved.
     */
    private void handleUnknownKanbanDatas(ArrayList<String> unknownRoomIds) {

        AccountManager.getInstance().kanbanPostDefaultTitle(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), unknownRoomIds)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(object -> {
                    // A status other than 1 is dropped silently; with status 1 the reply must hold
                    // a "data" array of objects with "roomId" and "title" strings, or
                    // getJSONArray/getString throw and the error handler runs.
                    if (object.getInt("status") == 1) {
                        JSONArray resultArray = object.getJSONArray("data");
                        JSONObject resultData;
                        boolean isNeedRefresh = false;
                        for (int i = 0; i < resultArray.length(); i++) {
                            resultData = resultArray.getJSONObject(i);
                            String roomId = resultData.getString("roomId");
                            String title = resultData.getString("title");
                            boolean isSetTitleSuccess = DataManager.getInstance().setKanbanTitle(roomId, title);
                            if (isSetTitleSuccess) {
                                isNeedRefresh = true;
                            }
                        }
                        if (isNeedRefresh) {
                            AndroidUtilities.runOnUIThread(() -> {
                                // notifyDataSetChanged rebinds every row, since any title may have
                                // changed.
                                mAdapter.notifyDataSetChanged();
                            });
                        }
                    }
                }, error -> {
                    error.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(error);
                });
    }

    /**
     * Requests one user's profile and, if the reply holds at least one entry, adds the first as a
     * contact for that user id and links its user name to the id. The reply is handled on the main
     * thread; parsing errors are printed and request errors are ignored, so the board keeps its
     * fallback title.
     */
    private void getProfileById(long userId) {
        AccountManager.getInstance().getProfileByUserId(PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account),
                userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    try {
                        JsonParser parser = new JsonParser();
                        // The org.json reply is converted to text and reparsed with Gson so that
                        // ConstantUtil.handleUserProfile can read it.
                        JsonObject jsonObject = parser.parse(response.toString()).getAsJsonObject();
                        if (jsonObject.has("data")) {
                            JsonArray profileJsonArr = jsonObject.getAsJsonArray("data");
                            if (profileJsonArr.size() > 0) {
                                UserProfileBean userProfileBean = ConstantUtil.handleUserProfile(profileJsonArr.get(0).getAsJsonObject());
                                SecureCommDBManager.getInstance(account).addContact(userProfileBean.getUserName(), userProfileBean.getNickname(), "", userId, false, false);
                                SecureCommDBManager.getInstance(account).setContactUserId(userProfileBean.getUserName(), userId);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, throwable -> {
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The account is fixed at attach time; a later change of main account does not affect an
        // attached fragment.
        account = PreferenceUtil.getInstance().getMainAccount();
        if (context instanceof OnKanbanFragmentInteractionListener) {
            mListener = (OnKanbanFragmentInteractionListener) context;
        } else {
            // A host that does not implement the listener fails at attach time rather than on the
            // first callback.
            throw new RuntimeException(context.toString() + " must implement OnKanbanFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Show and hide transactions do not call onResume, so becoming visible again triggers the
        // reload here.
        if (!hidden) { // Shown
            loadAllKanbanInfo();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        getUserVisibleHint();
    }

    /**
     * Show progress bar
     */
    private void showProgressBar() {
        // The null check covers calls made before onViewCreated has found the view, e.g. a reload
        // through the public loadAllKanbanInfo; the change is posted to the UI thread because
        // callers may run on background threads.
        if (progressBar != null) {
            AndroidUtilities.runOnUIThread(() -> {
                progressBar.setVisibility(View.VISIBLE);
            });
        }
    }

    /**
     * Hide progress bar
     */
    private void hideProgressBar() {
        // Called from the reply handlers on worker threads, hence the post to the UI thread.
        if (progressBar != null) {
            AndroidUtilities.runOnUIThread(() -> {
                progressBar.setVisibility(View.GONE);
            });
        }
    }



    public void checkUIWhenShow() {
    }

    private String mParam1;
    private String mParam2;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnKanbanFragmentInteractionListener {
        /**
         * Receives whether any board has activity newer than its read time.
         */
        void showKanbanNewActionPrompt(boolean isShown);

        void showErrorToast();

        /**
         * Receives the server status when it is not 1, or -1 when the request or parsing failed.
         */
        void showErrorToast(int statusCode);

        void showErrorToast(String errorMsg);

        /**
         * Receives the board the user tapped.
         */
        void onClickedKanban(KanbanData kanbanData);

    }
}
