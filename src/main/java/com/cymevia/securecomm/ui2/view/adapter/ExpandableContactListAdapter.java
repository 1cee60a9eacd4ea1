/*
 * Drives the contacts screen's expandable list. Each group position maps through two parallel
 * arrays to a section type. That type decides the child count, the child object, the stable-id
 * scheme and the row layout that getChildView inflates and binds. The constructor and setDataList
 * take fresh lists, build the friend and recommendation lists in handleFriendList, recount members
 * in handleMemberCount and keep ori-prefixed snapshot copies. Search goes through getFilter, which
 * matches against those snapshots and writes the hits back into the live lists before redrawing.
 * Clicks on the search bar, empty state and phone-sync rows go to the ContactFragment listener, so
 * setListener must be called before those rows can be tapped.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.data.RecommendContactData;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.holder.ContactHolder;
import com.cymevia.securecomm.ui.holder.ContactSectionHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.ContactFragment;
import com.cymevia.securecomm.ui2.view.holder.EmptyStateHolder;
import com.cymevia.securecomm.ui2.view.holder.RecommendFriendHolder;
import com.cymevia.securecomm.ui2.view.holder.SearchBarHolder;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * As a BaseExpandableListAdapter, the list view calls the count, id and view methods below while
 * it lays out rows. Filterable lets a search box hand its text to getFilter. All of these read the
 * same mutable list fields, so any change to those fields needs a following notifyDataSetChanged.
 */
public class ExpandableContactListAdapter extends BaseExpandableListAdapter implements Filterable {

    private static final String TAG = "ExpandableContactListAdapter";
    /**
     * Keys of the HashMap that performFiltering stores in FilterResults.values, one per filtered
     * list. publishResults reads each key back and casts the value, so both sides must keep using
     * the same six keys.
     */
    private static final String PARAM_CONTACT = "PARAM_CONTACT";
    private static final String PARAM_GROUP_INFO = "PARAM_GROUP_INFO";
    private static final String PARAM_FAVORITE = "PARAM_FAVORITE";
    private static final String PARAM_NEW_FRIEND = "PARAM_NEW_FRIEND";
    private static final String PARAM_TAGS = "PARAM_TAGS";
    private static final String PARAM_BOTS = "PARAM_BOTS";
    /**
     * Size key handed to ImageCache.getBitmap as a string when a local thumbnail is loaded for a
     * contact or group row.
     */
    private static final int thumbSize = 36;
    private LayoutInflater inflater;
    private SecureCommApplication secureCommApplication;
    private ArrayList<GroupInfo> groupInfoList;
    private ArrayList<Contact> friendList;
    private ArrayList<Contact> newFriendList;
    /**
     * Mixed list of Contact and GroupInfo entries. Every reader checks each element with
     * instanceof; anything that is neither type gets a member count of 0 and a child id of 0.
     */
    private ArrayList<Object> favoriteList;
    private ContactFragment contactFragment;
    /**
     * Read from PreferenceUtil in the constructor and again in setDataList. When true, the
     * recommendation row gets the highlight background.
     */
    private boolean newRecommendData = false;
    /**
     * The ori-prefixed lists are snapshots of the full data. Filtering always reads from them and
     * writes its results into the live lists, so a later empty query can restore everything.
     */
    private ArrayList<GroupInfo> oriGroupInfoList;
    private ArrayList<Contact> oriFriendList;
    private ArrayList<Contact> oriNewFriendList;
    private ArrayList<Object> oriFavoriteList;
    private ArrayList<Contact> allContactList;
    /**
     * Recommended users who are neither friends nor pending new friends, built by
     * handleFriendList. It is shown as a single summary row, not one row per user.
     */
    private ArrayList<Contact> nonFriendWithRecommendList;
    /**
     * Member counts parallel to groupInfoList by index. getChildView reads
     * memberCount.get(childPosition), so this list must be rebuilt whenever groupInfoList changes
     * length or order.
     */
    private ArrayList<Integer> memberCount;
    /**
     * Parallel to favoriteList by index. It holds the group member count for a GroupInfo entry and
     * 0 for any other entry, so favorite groups can show their count by position.
     */
    private ArrayList<Integer> favoriteMemberCount;
    private ArrayList<TagBean> tagInfoList;
    private ArrayList<TagBean> oriTagInfoList;
    private ArrayList<Contact> botList;
    private ArrayList<Contact> oriBotList;
    private ImageView qrcodeImgClickArea;
    private Contact profile;
    /**
     * Section titles indexed by group position. getGroupCount returns this array's length (14),
     * and getGroupView passes the entry to String.format as a format string.
     */
    private String[] sectionList;
    /**
     * Section types indexed by the same group position as sectionList. Every per-position method
     * looks its type up here, so the two arrays must stay in matching order.
     */
    private GroupType[] sectionTypeList;
    private String account;

    private RecommendContactData recommendContactData;

    /**
     * Kinds of section. The declaration order does not set the display order; sectionTypeList
     * does.
     */
    public enum GroupType {
        SEARCH_BAR_GO,
        EMPTY_STATE,
        NEW_BROADCAST,
        FIND_PEOPLE_NEARBY,
        SYNC_PHONE_CONTACT,
        INVITE_FRIENDS,
        SECRET_BASE,
        BOT_ACCOUNTS,
        NEW_FRIEND,
        RECOMMEND,
        FAVORITE,
        TAGS,
        GROUP,
        BOT,
        FRIEND,
        PROFILE
    }

    /**
     * Receiver for clicks and sync actions from child rows. The click lambdas call it without a
     * null check.
     */
    private ContactFragment.EventListener listener;
    public void setListener(ContactFragment.EventListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds friendList and nonFriendWithRecommendList from the given lists, then refreshes
     * oriFriendList. It needs account set first, and newFriendList must be non-null whenever
     * recommendation data is present.
     */
    private void handleFriendList(ArrayList<Contact> allContactList,
                                           ArrayList<Contact> newFriendList,
                                           RecommendContactData recommendData) {
        friendList = new ArrayList<>();
        for (Contact contact : allContactList) {
            // The signed-in account's own contact is never listed as a friend.
            if (contact.getAccountName().equals(account)) continue;
            // Keeps only contacts that are friends and not blocked. For example, a blocked friend
            // or a stranger in allContactList is dropped here.
            if (contact.isFriend() && !contact.getBlock()) {
                friendList.add(contact);
            }
        }
        // Rebuilt from scratch on every call. With null recommendation data it stays empty, and
        // the RECOMMEND section then has no rows.
        nonFriendWithRecommendList = new ArrayList<>();
        if (recommendData != null) {
            for (RecommendContactData.RecommendContactBean bean : recommendData.getRecommendContact()) {
                // A recommended user is skipped when their user name matches an entry already in
                // friendList or newFriendList. A user name repeated in the recommendation data is
                // checked only against those two lists, so each occurrence gets its own pass.
                boolean isInList = false;
                for (Contact contact : friendList) {
                    if (contact.getAccountName().equals(bean.getUserName())) {
                        isInList = true;
                        break;
                    }
                }
                if (!isInList) {
                    for (Contact newFriend : newFriendList) {
                        if (newFriend.getAccountName().equals(bean.getUserName())) {
                            isInList = true;
                            break;
                        }
                    }
                }
                if (!isInList) {
                    // Looks up an existing contact record for the recommended user in the
                    // per-account GlobalData.
                    Contact contact = GlobalData.getInstance(account).getContact(bean.getUserName());
                    // When no record exists and the user name is non-empty and not the signed-in
                    // account, a placeholder contact is created below so it can be shown.
                    if (contact == null && bean.getUserName() != null && !bean.getUserName().equals("") && !bean.getUserName().equals(account)) {
                        if (bean.getUserName() != null && !bean.getUserName().equals("")) {
                            String accountName = bean.getUserName();
                            String displayName;
                            // A non-empty nickname becomes the display name; otherwise the account
                            // name is used. For example, user "u1" with nickname "" is stored as
                            // "u1".
                            if (bean.getNickname() != null && !bean.getNickname().equals("")) {
                                displayName = bean.getNickname();
                            } else {
                                displayName = accountName;
                            }
                            // Stores the new contact locally, then reads it back through
                            // GlobalData. A profile fetch from the API is also requested for the
                            // user.
                            SecureCommDBManager.getInstance(account).addContact(accountName, displayName, "", 0, false, false);

                            contact = GlobalData.getInstance(account).getContact(accountName);
                            MqttClientManager.getInstance(account).getUserProfileFromAPI(accountName);
                        }
                    }
                    // Only a resolved, non-self, non-blocked contact enters the recommendation
                    // list. If the lookup after the insert still returns null, the user is left
                    // out.
                    if (contact != null && !contact.getAccountName().equals(account) && !contact.getBlock()) {
                        nonFriendWithRecommendList.add(contact);
                    }
                }
            }
        }
        // Snapshot taken after filtering, so search works on friends only and not on all contacts.
        oriFriendList = new ArrayList<>(friendList);
    }

    /**
     * Stores each list and its snapshot copy, derives the friend and recommendation lists, and
     * builds the section arrays. contactFragment must be attached, because its getString calls
     * supply the section titles.
     */
    public ExpandableContactListAdapter(SecureCommApplication secureCommApplication,
                                        Contact profile,
                                        ArrayList<Contact> newFriendList,
                                        ArrayList<Object> favoriteList,
                                        ArrayList<GroupInfo> groupInfoList,
                                        ArrayList<Contact> allContactList,
                                        RecommendContactData recommendContactData,
                                        ArrayList<TagBean> tagInfoList,
                                        ArrayList<Contact> botList,
                                        ContactFragment contactFragment,
                                        String account) {
        super();
        // Set before handleFriendList runs, because that method compares every name against
        // account.
        this.account = account;
        this.secureCommApplication = secureCommApplication;
        this.profile = profile;
        this.newFriendList = newFriendList;
        // A snapshot is taken of each list passed in, while the live field keeps the caller's list
        // object until getFilter replaces it.
        this.oriNewFriendList = new ArrayList<>(newFriendList);
        this.favoriteList = favoriteList;
        this.oriFavoriteList = new ArrayList<>(this.favoriteList);
        this.nonFriendWithRecommendList = new ArrayList<>();
        this.allContactList = allContactList;
        this.recommendContactData = recommendContactData;
        // Runs before groupInfoList is assigned; handleFriendList does not touch groups, so this
        // order is harmless.
        handleFriendList(allContactList, newFriendList, recommendContactData);
        inflater = LayoutInflater.from(this.secureCommApplication);

        this.groupInfoList = groupInfoList;
        this.oriGroupInfoList = new ArrayList<>(groupInfoList);
        memberCount = new ArrayList<>();
        favoriteMemberCount = new ArrayList<>();
        newRecommendData = PreferenceUtil.getInstance().hasNewRecommend(account);

        this.tagInfoList = tagInfoList;
        this.oriTagInfoList = new ArrayList<>(tagInfoList);

        this.botList = botList;
        this.oriBotList = new ArrayList<>(botList);

        this.contactFragment = contactFragment;

        // The first eight entries are placeholder titles for fixed rows whose group header
        // getGroupView replaces with an empty view. Only the last six, taken from resources, are
        // ever shown as titles.
        sectionList = new String[]{
                "SEARCH_BAR_GO",
                "NEW_BROADCAST",
                "FIND_PEOPLE_NEARBY",
                "SYNC_PHONE_CONTACT",
                "INVITE_FRIENDS",
                "BOT_ACCOUNTS",
                "SECRET_BASE",
                "EMPTY_STATE",
                contactFragment.getString(R.string.item_new_friend),
                contactFragment.getString(R.string.item_recommend_friend1),
                contactFragment.getString(R.string.item_favorite),
                contactFragment.getString(R.string.item_tags_title),
                contactFragment.getString(R.string.item_groups),
                contactFragment.getString(R.string.item_contacts)
        };

        // Kept in the same order as sectionList. Position 8 in both arrays is NEW_FRIEND, position
        // 13 is FRIEND, and so on.
        sectionTypeList = new GroupType[]{
                GroupType.SEARCH_BAR_GO,
                GroupType.NEW_BROADCAST,
                GroupType.FIND_PEOPLE_NEARBY,
                GroupType.SYNC_PHONE_CONTACT,
                GroupType.INVITE_FRIENDS,
                GroupType.BOT_ACCOUNTS,
                GroupType.SECRET_BASE,
                GroupType.EMPTY_STATE,
                GroupType.NEW_FRIEND,
                GroupType.RECOMMEND,
                GroupType.FAVORITE,
                GroupType.TAGS,
                GroupType.GROUP,
                GroupType.FRIEND,
                GroupType.PROFILE
        };

        // Called last, once groupInfoList and favoriteList are both set.
        handleMemberCount();
    }

    /**
     * Rebuilds the two member-count lists from scratch so their indexes match groupInfoList and
     * favoriteList. It must run after any change to those lists and before the next redraw.
     */
    private void handleMemberCount(){
        memberCount.clear();
        // Copies each group's count in list order. For example, groups of 3 and 5 members give [3,
        // 5].
        for (int idx = 0; idx < groupInfoList.size(); idx++) {
            int memberCount = groupInfoList.get(idx).getMemberCount();
            this.memberCount.add(memberCount);
        }

        favoriteMemberCount.clear();
        // Favorite contacts also get an entry (0), so index i always refers to
        // favoriteList.get(i).
        for(Object object: favoriteList) {
            if(object instanceof GroupInfo) {
                int memberCount = ((GroupInfo)object).getMemberCount();
                favoriteMemberCount.add(memberCount);
            }else {
                favoriteMemberCount.add(0);
            }
        }
    }

    /**
     * Redraws rows from the current lists without rebuilding any of them.
     */
    public void updateAliveData() {
        notifyDataSetChanged();
    }

    /**
     * Replaces every list with new data and refreshes the snapshots, derived lists, member counts
     * and recommendation flag, then redraws. Any search filter in effect is dropped, because the
     * live lists are the new unfiltered ones.
     */
    public void setDataList(Contact profile, ArrayList<Contact> newFriendList,
                            ArrayList<Object> favoriteList,
                            ArrayList<GroupInfo> groupInfoList,
                            ArrayList<Contact> allContactList,
                            RecommendContactData recommendContactData,
                            ArrayList<TagBean> tagInfoList,
                            ArrayList<Contact> botList) {

        this.profile = profile;
        this.newFriendList = newFriendList;
        this.oriNewFriendList = new ArrayList<>(newFriendList);
        this.favoriteList = favoriteList;
        this.oriFavoriteList = new ArrayList<>(favoriteList);
        this.groupInfoList = groupInfoList;
        this.oriGroupInfoList = new ArrayList<>(this.groupInfoList);
        this.allContactList = allContactList;
        this.tagInfoList = tagInfoList;
        this.oriTagInfoList = new ArrayList<>(this.tagInfoList);
        this.botList = botList;
        this.oriBotList = new ArrayList<>(this.botList);
        // The recommendation data passed here is used only for this rebuild.
        handleFriendList(allContactList, newFriendList, recommendContactData);
        // Runs after the new lists are assigned, so the count lists line up with them.
        handleMemberCount();
        newRecommendData = PreferenceUtil.getInstance().hasNewRecommend(account);
        notifyDataSetChanged();
    }

    /**
     * Each call first resets every live list to a shallow copy of its snapshot. Rows show all data
     * again before any filtering runs, and publishResults can clear these lists without emptying a
     * snapshot.
     */
    @Override
    public Filter getFilter() {
        newFriendList = (ArrayList<Contact>) oriNewFriendList.clone();
        favoriteList = (ArrayList<Object>) oriFavoriteList.clone();
        friendList = (ArrayList<Contact>) oriFriendList.clone();
        groupInfoList = (ArrayList<GroupInfo>) oriGroupInfoList.clone();
        tagInfoList = (ArrayList<TagBean>) oriTagInfoList.clone();
        botList = (ArrayList<Contact>) oriBotList.clone();
        // The Android Filter runs performFiltering on a worker thread and publishResults on the UI
        // thread. Only the UI-thread half touches the live lists.
        return new Filter() {
            @SuppressWarnings("ConstantConditions")
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Each live list is cleared and refilled in place from the result map. In the
                // empty-query case the map holds the snapshot lists themselves, which stay intact
                // because the live lists are separate copies.
                friendList.clear();
                // The map always has all six keys, because both branches of performFiltering put
                // every PARAM key.
                HashMap<String, Object> results = (HashMap<String, Object>) filterResults.values;
                List<Contact> contacts = (List<Contact>) results.get(PARAM_CONTACT);
                for (Contact contact : contacts) {
                    friendList.add(contact);
                }

                groupInfoList.clear();
                List<GroupInfo> groupInfo = (List<GroupInfo>) results.get(PARAM_GROUP_INFO);
                for (GroupInfo group : groupInfo) {
                    groupInfoList.add(group);
                }

                newFriendList.clear();
                List<Contact> newFriends = (List<Contact>) results.get(PARAM_NEW_FRIEND);
                for (Contact contact : newFriends) {
                    newFriendList.add(contact);
                }

                favoriteList.clear();
                List<Object> favorites = (List<Object>) results.get(PARAM_FAVORITE);
                for (Object object : favorites) {
                    favoriteList.add(object);
                }

                tagInfoList.clear();
                List<TagBean> tagBeans = (List<TagBean>) results.get(PARAM_TAGS);
                for (TagBean tagBean : tagBeans) {
                    tagInfoList.add(tagBean);
                }

                botList.clear();
                List<Contact> bots = (List<Contact>) results.get(PARAM_BOTS);
                for (Contact contact : bots) {
                    botList.add(contact);
                }
                // keep member counts aligned with the filtered lists
                handleMemberCount();
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                List<Contact> contacts = new ArrayList<>();
                List<Contact> newFriends = new ArrayList<>();
                List<GroupInfo> groups = new ArrayList<>();
                List<Object> favorites = new ArrayList<>();
                List<TagBean> tags = new ArrayList<>();
                List<Contact> bots = new ArrayList<>();
                FilterResults results = new FilterResults();
                // A null or empty query takes the else branch and returns the full snapshots.
                if (charSequence != null && charSequence.toString().length() > 0) {
                    String CapequenceToString = charSequence.toString().toLowerCase();
                    for (Contact contact: oriFriendList) {
                        System.out.println("search:"+contact.getNameForDisplay()+" x "+charSequence.toString());
                        if (contact.getNameForDisplay().toLowerCase().contains(CapequenceToString)) {
                            contacts.add(contact);
                        }
                    }

                    for (Contact contact: oriNewFriendList) {
                        if (contact.getNameForDisplay().toLowerCase().contains(CapequenceToString)) {
                            newFriends.add(contact);
                        }
                    }

                    // Groups whose id is -99 never appear in search results.
                    for (GroupInfo group : oriGroupInfoList) {
                        if (group.getId().longValue() == -99L) {
                            continue;
                        }
                        System.out.println("search:"+group.getGroupName()+" x "+charSequence.toString());
                        // A group name may be a JSON object; its "title" value is matched. If the
                        // parse, the cast or the title lookup throws, the raw name is matched
                        // instead. For example, {"title":"Family"} matches query "fam", and a
                        // plain name "Family" matches through the catch.
                        try {
                            JsonParser jsonParser = new JsonParser();
                            JsonObject json = (JsonObject) jsonParser.parse(group.getGroupName());
                            if (json.get("title").getAsString().toLowerCase().contains(CapequenceToString)) {
                                groups.add(group);
                            }
                        }catch (Exception e){
                            if (group.getGroupName().toLowerCase().contains(CapequenceToString)) {
                                groups.add(group);
                            }
                        }
                    }

                    // Favorites are filtered by kind: contacts by display name, groups by the same
                    // JSON-title-or-raw-name rule as the group section. Entries of any other type
                    // are dropped.
                    for(Object object: oriFavoriteList){
                        if(object instanceof Contact ) {
                            Contact contact = ((Contact)object);
                            if (contact.getNameForDisplay().toLowerCase().contains(CapequenceToString)) {
                                favorites.add(object);
                            }
                        }else if(object instanceof GroupInfo){
                            GroupInfo group = ((GroupInfo)object);
                            System.out.println("search:"+group.getGroupName()+" x "+charSequence.toString());
                            try {
                                JsonParser jsonParser = new JsonParser();
                                JsonObject json = (JsonObject) jsonParser.parse(group.getGroupName());
                                if (json.get("title").getAsString().toLowerCase().contains(CapequenceToString)) {
                                    favorites.add(group);
                                }
                            }catch (Exception e){
                                if (group.getGroupName().toLowerCase().contains(CapequenceToString)) {
                                    favorites.add(group);
                                }
                            }
                        }
                    }

                    // Tags match on tag name and bots on display name. Both use the same
                    // lower-cased substring test.
                    for (TagBean tagBean : oriTagInfoList) {
                        if (tagBean.getTagName().toLowerCase().contains(CapequenceToString)) {
                            tags.add(tagBean);
                        }
                    }
                    for (Contact contact : oriBotList) {
                        if (contact.getNameForDisplay().toLowerCase().contains(CapequenceToString)) {
                            bots.add(contact);
                        }
                    }

                    // The new filtered lists go into the map under the PARAM keys that
                    // publishResults reads.
                    HashMap<String, Object> resultHash = new HashMap<>();
                    resultHash.put(PARAM_CONTACT, contacts);
                    resultHash.put(PARAM_GROUP_INFO, groups);
                    resultHash.put(PARAM_FAVORITE, favorites);
                    resultHash.put(PARAM_NEW_FRIEND, newFriends);
                    resultHash.put(PARAM_TAGS, tags);
                    resultHash.put(PARAM_BOTS, bots);
                    results.values = resultHash;
                    // The total of all six result sizes. publishResults does not read it.
                    results.count = contacts.size() + groups.size() + favorites.size() + newFriends.size() + tags.size() + bots.size();

                } else {

                    // For an empty query the snapshot lists themselves are returned, so
                    // publishResults restores the full data.
                    HashMap<String, Object> resultHash = new HashMap<>();
                    resultHash.put(PARAM_CONTACT, oriFriendList);
                    resultHash.put(PARAM_GROUP_INFO, oriGroupInfoList);
                    resultHash.put(PARAM_FAVORITE, oriFavoriteList);
                    resultHash.put(PARAM_NEW_FRIEND, oriNewFriendList);
                    resultHash.put(PARAM_TAGS, oriTagInfoList);
                    resultHash.put(PARAM_BOTS, oriBotList);
                    results.values = resultHash;
                    results.count = oriFriendList.size() + oriGroupInfoList.size() + oriFavoriteList.size() + oriNewFriendList.size() + oriTagInfoList.size() + oriBotList.size();
                }
                return results;
            }
        };
    }

    /**
     * Returns the section type at a group position. It relies on the caller passing a position
     * inside sectionTypeList.
     */
    public GroupType getSelectionGroupType(int groupPosition) {
        return sectionTypeList[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return sectionList.length;
    }

    /**
     * Fixed rows always have one child. The data sections have one child per entry, except
     * RECOMMEND, which collapses to a single summary row. Types without a branch have no children.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        GroupType groupType = sectionTypeList[groupPosition];
        if (groupType == GroupType.SEARCH_BAR_GO) return 1;
        if (groupType == GroupType.FIND_PEOPLE_NEARBY) return 1;
        if (groupType == GroupType.SYNC_PHONE_CONTACT) return 1;
        if (groupType == GroupType.INVITE_FRIENDS) return 1;
        if (groupType == GroupType.SECRET_BASE) return 1;
        if (groupType == GroupType.BOT_ACCOUNTS) return 1;
        // The broadcast row appears only when at least one list has content. EMPTY_STATE is its
        // opposite, so exactly one of the two is shown. For example, all lists empty gives
        // NEW_BROADCAST 0 and EMPTY_STATE 1.
        if (groupType == GroupType.NEW_BROADCAST) return countTotalSize() > 0 ? 1 : 0;
        if (groupType == GroupType.EMPTY_STATE) return countTotalSize() == 0 ? 1 : 0;
        if (groupType == GroupType.NEW_FRIEND) return newFriendList.size();
        if (groupType == GroupType.FAVORITE) return favoriteList.size();
        if (groupType == GroupType.GROUP) return groupInfoList.size();
        if (groupType == GroupType.FRIEND) return friendList.size();
        // One row when there is at least one recommendation, zero otherwise. getChildView reads
        // entry 0 of the list and relies on this guard.
        if (groupType == GroupType.RECOMMEND) return nonFriendWithRecommendList.size() > 0 ? 1 : 0;
        if (groupType == GroupType.TAGS) return tagInfoList.size();
        if (groupType == GroupType.BOT) return botList.size();
        return 0;
    }

    /**
     * Sums every content list, including recommendations, so a screen with only recommended users
     * still counts as non-empty.
     */
    private int countTotalSize() {
        return newFriendList.size() + favoriteList.size() + groupInfoList.size() + friendList.size() + nonFriendWithRecommendList.size() + tagInfoList.size() + botList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return sectionList[groupPosition];
    }

    /**
     * Fixed rows have no backing object and return null. Data sections return the entry at
     * childPosition.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        GroupType groupType = sectionTypeList[groupPosition];
        if (groupType == GroupType.SEARCH_BAR_GO) return null;
        if (groupType == GroupType.FIND_PEOPLE_NEARBY) return null;
        if (groupType == GroupType.SECRET_BASE) return null;
        if (groupType == GroupType.BOT_ACCOUNTS) return null;
        if (groupType == GroupType.NEW_BROADCAST) return null;
        if (groupType == GroupType.SYNC_PHONE_CONTACT) return null;
        if (groupType == GroupType.INVITE_FRIENDS) return null;
        if (groupType == GroupType.EMPTY_STATE)return null;
        if (groupType == GroupType.PROFILE) return profile;
        if (groupType == GroupType.NEW_FRIEND) return newFriendList.get(childPosition);
        if (groupType == GroupType.FAVORITE) return favoriteList.get(childPosition);
        if (groupType == GroupType.GROUP) return groupInfoList.get(childPosition);
        if (groupType == GroupType.FRIEND) return friendList.get(childPosition);
        // The RECOMMEND child is the whole recommendation list, whatever childPosition is passed.
        if (groupType == GroupType.RECOMMEND) return nonFriendWithRecommendList;
        if (groupType == GroupType.TAGS) return tagInfoList.get(childPosition);
        if (groupType == GroupType.BOT) return botList.get(childPosition);
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Fixed rows and RECOMMEND get id 0. Data rows use the database id of their contact or group;
     * tags use their position.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        GroupType groupType = sectionTypeList[groupPosition];
        if (groupType == GroupType.PROFILE || groupType == GroupType.FIND_PEOPLE_NEARBY
                || groupType == GroupType.NEW_BROADCAST
                || groupType == GroupType.SEARCH_BAR_GO
                || groupType == GroupType.EMPTY_STATE
                || groupType == GroupType.SYNC_PHONE_CONTACT
                || groupType == GroupType.INVITE_FRIENDS
                || groupType == GroupType.SECRET_BASE
                || groupType == GroupType.BOT_ACCOUNTS) return 0;
        if (groupType == GroupType.NEW_FRIEND) return newFriendList.get(childPosition).getId();
        if (groupType == GroupType.FAVORITE) {
            // Favorites take the id of whichever type the entry is. Any other type gets 0.
            if(favoriteList.get(childPosition) instanceof GroupInfo) return ((GroupInfo)favoriteList.get(childPosition)).getId();
            if(favoriteList.get(childPosition) instanceof Contact) return ((Contact)favoriteList.get(childPosition)).getId();
            return 0;
        }
        if (groupType == GroupType.GROUP) return groupInfoList.get(childPosition).getId();
        if (groupType == GroupType.FRIEND) return friendList.get(childPosition).getId();
        if (groupType == GroupType.RECOMMEND) return 0;
        if (groupType == GroupType.TAGS) return childPosition;
        if (groupType == GroupType.BOT) return botList.get(childPosition).getId();
        return -1;
    }

    /**
     * False because ids are not unique across sections: many rows use 0, and tag ids are only
     * positions.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Sections with no visible header get an empty FrameLayout. Visible ones inflate or reuse the
     * section layout and show the title, item count and expand arrow.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupType groupType = sectionTypeList[groupPosition];

        // Fixed-row sections never show a header, and data sections hide theirs while their list
        // is empty. For example, with no tags the TAGS header collapses to an empty view.
        boolean showSection = !(groupType == GroupType.PROFILE
                || groupType == GroupType.FIND_PEOPLE_NEARBY
                || groupType == GroupType.NEW_BROADCAST
                || groupType == GroupType.SEARCH_BAR_GO
                || groupType == GroupType.SYNC_PHONE_CONTACT
                || groupType == GroupType.INVITE_FRIENDS
                || groupType == GroupType.EMPTY_STATE
                || groupType == GroupType.SECRET_BASE
                || groupType == GroupType.BOT_ACCOUNTS
                || (groupType == GroupType.NEW_FRIEND && newFriendList.size() == 0)
                || (groupType == GroupType.FRIEND && friendList.size() == 0)
                || (groupType == GroupType.FAVORITE && favoriteList.size() == 0)
                || (groupType == GroupType.GROUP && groupInfoList.size() == 0)
                || (groupType == GroupType.RECOMMEND && nonFriendWithRecommendList.size() == 0)
                || (groupType == GroupType.TAGS && tagInfoList.size() == 0)
                || (groupType == GroupType.BOT && botList.size() == 0));
        // A new empty view is created on each call, not recycled.
        if (!showSection) return new FrameLayout(secureCommApplication);
        View resultView = convertView;
        ContactSectionHolder holder;
        // A recycled empty FrameLayout carries no holder tag, so it is treated like no view and
        // the section layout is inflated again.
        if (resultView == null || resultView instanceof FrameLayout) {
            holder = new ContactSectionHolder();
            resultView = inflater.inflate(R.layout.item_section5, parent, false);
            holder.textSection = resultView.findViewById(R.id.textSection);
            holder.status = resultView.findViewById(R.id.status);
        } else {
            holder = (ContactSectionHolder) resultView.getTag();
        }

        // Picks the size of the list behind this section. Types not listed leave the count at 0.
        int friendCnt = 0;
        switch (groupType) {
            case NEW_FRIEND:
                friendCnt = newFriendList.size();
                break;
            case FAVORITE:
                friendCnt = favoriteList.size();
                break;
            case GROUP:
                friendCnt = groupInfoList.size();
                break;
            case FRIEND:
                friendCnt = friendList.size();
                break;
            case RECOMMEND:
                friendCnt = nonFriendWithRecommendList.size();
                break;
            case TAGS:
                friendCnt = tagInfoList.size();
                break;
            case BOT:
                friendCnt = botList.size();
        }
        // The section title is used as a format string. If it holds a specifier such as %d, the
        // count fills it; if not, String.format ignores the extra argument. For example, a title
        // "Contacts (%d)" with 12 friends reads "Contacts (12)".
        String txtSection = String.format(sectionList[groupPosition], friendCnt);
        holder.textSection.setText(txtSection);

        if (isExpanded) {
            holder.status.setImageResource(R.drawable.ic_expand_arrow_up);
        } else {
            holder.status.setImageResource(R.drawable.ic_expand_arrow_down);
        }
        // The holder is stored on the view so a later call with this convertView can reuse it.
        resultView.setTag(holder);
        return resultView;
    }

    /**
     * Picks a row layout by section type. Rows with holders reuse convertView only when its tag is
     * the matching holder type, because the list view may hand back a view from any section.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View resultView = convertView;
        GroupType groupType = sectionTypeList[groupPosition];
        if (groupType == GroupType.SEARCH_BAR_GO) {
            SearchBarHolder holder;
            // The QR-code click handler is attached only on inflation. A reused view keeps the
            // handler it was built with.
            if (convertView == null || !(convertView.getTag() instanceof SearchBarHolder)) {
                holder = new SearchBarHolder();
                resultView = inflater.inflate(R.layout.item_searchbar_and_qrcode, parent, false);
                holder.qrcodeImgClickArea = resultView.findViewById(R.id.qrcodeImgClickArea);
                // The listener is read at click time, so it must be set by then.
                holder.qrcodeImgClickArea.setOnClickListener(v -> listener.onQrCodeClicked());
            } else {
                holder = (SearchBarHolder) convertView.getTag();
            }
            resultView.setTag(holder);
            return resultView;

        } else if (groupType == GroupType.EMPTY_STATE) {
            EmptyStateHolder holder;
            if (convertView == null || !(convertView.getTag() instanceof EmptyStateHolder)) {
                holder = new EmptyStateHolder();
                resultView = inflater.inflate(R.layout.item_empty_state_of_contact_list, parent, false);
                holder.emptyFrame = resultView.findViewById(R.id.emptyFrame);
                holder.emptyFrame.setOnClickListener(v -> listener.onEmptyFrameClicked());
                holder.emptyTextView = resultView.findViewById(R.id.emptyTextView);
                // The two strings are joined with <br> and parsed by Html.fromHtml, so they appear
                // on separate lines.
                if (holder.emptyTextView != null) {
                    String text = secureCommApplication.getString(R.string.item_add_new_contacts_by_pressing) + "<br>"
                            + secureCommApplication.getString(R.string.item_invite_friends_to_letstalk);
                    holder.emptyTextView.setText(Html.fromHtml(text));
                }
            } else {
                holder = (EmptyStateHolder) convertView.getTag();
            }
            resultView.setTag(holder);
            return resultView;
        } else if (groupType == GroupType.NEW_BROADCAST) {
            // The broadcast, nearby, invite and secret-base rows are static layouts, inflated
            // fresh on every bind without reuse.
            resultView = inflater.inflate(R.layout.item_new_broadcast, parent, false);
            return resultView;
        } else if (groupType == GroupType.FIND_PEOPLE_NEARBY) {
            resultView = inflater.inflate(R.layout.item_find_people_nearby, parent, false);
            return resultView;
        } else if (groupType == GroupType.SYNC_PHONE_CONTACT) {

            // Final so the click lambdas below can capture the holder of the view they belong to.
            final SyncContactHolder holder;
            if (convertView == null || !(convertView.getTag() instanceof SyncContactHolder)) {
                holder = new SyncContactHolder();
                resultView = inflater.inflate(R.layout.item_sync_phone_contact, parent, false);
                holder.textSyncAllow = resultView.findViewById(R.id.textSyncAllow);
                holder.textSyncOn = resultView.findViewById(R.id.textSyncOn);
                holder.textSyncStatus = resultView.findViewById(R.id.textSyncStatus);

                holder.uploadProgressbar = resultView.findViewById(R.id.uploadProgressbar);
                holder.imageUploadContact = resultView.findViewById(R.id.imageUploadContact);
                holder.frameUploadContact = resultView.findViewById(R.id.frameUploadContact);
                // If contact permission is granted and auto-add is already on, this shows the
                // spinner and sync text and starts the upload. Otherwise it first turns auto-add
                // on, starts the upload and lets handleAddFriendsUI redraw the row for the new
                // setting.
                holder.frameUploadContact.setOnClickListener(v -> {
                    if (Tools.checkContactPermission(contactFragment.getActivity())) {
                        if (PreferenceUtil.getInstance().isAutoAddFriends(account)) {
                            holder.imageUploadContact.setVisibility(View.GONE);
                            holder.uploadProgressbar.setVisibility(View.VISIBLE);
                            holder.uploadProgressbar.setIndeterminate(true);
                            holder.textSyncStatus.setVisibility(View.VISIBLE);
                            holder.textSyncStatus.setText(R.string.item_sync_contact);
                            listener.onUploadPhoneContact();

                        } else {
                            PreferenceUtil.getInstance().setAutoAddFriends(true, account);
                            holder.imageUploadContact.setVisibility(View.GONE);
                            holder.uploadProgressbar.setVisibility(View.VISIBLE);
                            holder.uploadProgressbar.setIndeterminate(true);
                            listener.onUploadPhoneContact();
                            handleAddFriendsUI(holder);
                        }
                    }
                });
                holder.mainView = resultView.findViewById(R.id.mainView);
                // Tapping the rest of the row opens the contacts screen when auto-add is already
                // on. When it is off, it goes through the same enable-and-upload steps as the
                // upload frame.
                holder.mainView.setOnClickListener(v -> {
                    if (Tools.checkContactPermission(contactFragment.getActivity())) {
                        if (PreferenceUtil.getInstance().isAutoAddFriends(account)) {
                            listener.goContactActivity();

                        } else {
                            PreferenceUtil.getInstance().setAutoAddFriends(true, account);
                            holder.imageUploadContact.setVisibility(View.GONE);
                            holder.uploadProgressbar.setVisibility(View.VISIBLE);
                            holder.uploadProgressbar.setIndeterminate(true);
                            listener.onUploadPhoneContact();
                            handleAddFriendsUI(holder);
                        }
                    }
                });
            } else {
                holder = (SyncContactHolder) convertView.getTag();
            }
            // Runs on every bind, fresh or reused, so the row follows the current auto-add setting
            // and sync state.
            handleAddFriendsUI(holder);
            resultView.setTag(holder);
            return resultView;
        } else if (groupType == GroupType.INVITE_FRIENDS) {
            resultView = inflater.inflate(R.layout.item_invite_friends, parent, false);
            return resultView;
        } else if (groupType == GroupType.SECRET_BASE) {
            resultView = inflater.inflate(R.layout.item_secret_base, parent, false);
            return resultView;
        } else if (groupType == GroupType.BOT_ACCOUNTS) {
            // The bot-count row shows the size of botList, or hides the count when the list is
            // empty.
            BotAccountHolder holder;
            if (convertView == null || !(convertView.getTag() instanceof BotAccountHolder)) {
                resultView = inflater.inflate(R.layout.item_bot_accounts, parent, false);
                holder = new BotAccountHolder();
                holder.botAccountCountTxt = resultView.findViewById(R.id.botAccountCountTxt);
            } else {
                holder = (BotAccountHolder) convertView.getTag();
            }
            // The count text is set on every bind.
            if (botList.size() > 0) {
                holder.botAccountCountTxt.setVisibility(View.VISIBLE);
                holder.botAccountCountTxt.setText(String.valueOf(botList.size()));
            }else {
                holder.botAccountCountTxt.setVisibility(View.GONE);
            }
            resultView.setTag(holder);
            return resultView;
        } else if (groupType == GroupType.RECOMMEND) {
            RecommendFriendHolder holder;
            // Layout and view lookups run once per inflation; the contents below are rebound on
            // every call.
            if (convertView == null || !(convertView.getTag() instanceof RecommendFriendHolder)) {
                holder = new RecommendFriendHolder();
                resultView = inflater.inflate(R.layout.item_recommend_friend, parent, false);
                holder.mainFrame = resultView.findViewById(R.id.mainFrame);
                holder.imgThumb1 = resultView.findViewById(R.id.imgThumb1);
                holder.textContactList = resultView.findViewById(R.id.textContactList);
                holder.textCount = resultView.findViewById(R.id.textCount);
            } else {
                holder = (RecommendFriendHolder) convertView.getTag();
            }

            ImageView[] profileThumbList = {holder.imgThumb1};
            // Only the first recommended user's picture is shown. The list is non-empty here
            // because getChildrenCount returns 0 for this section otherwise.
            Contact contact = nonFriendWithRecommendList.get(0);
            // A stored photo key and a local thumbnail file lead to a load from ImageCache at the
            // thumbSize key. If that returns null, the generated face picture is used.
            if (contact != null && contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                if (bitmap != null) {
                    profileThumbList[0].setImageBitmap(bitmap);
                } else {
                    Bitmap face = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    profileThumbList[0].setImageBitmap(face);
                }
            }else {
                Bitmap thumb = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                profileThumbList[0].setImageBitmap(thumb);
                // With no local thumbnail, the generated face is shown now. A download is started
                // only when the photo key is non-empty, not "-1", and the thumbnail file is still
                // missing.
                if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty()
                        && !contact.getPhotoKey().equals("-1")) {
                    if (!PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                        PictureUtil.downloadPhotoFile(SecureCommApplication.getInstance(), contact.getAccountName(), contact.getPhotoKey(), account);
                    }
                }
            }

            StringBuilder txt = new StringBuilder();
            // Joins every recommended user's display name with ", ". For example, Ann and Bo give
            // "Ann, Bo" with a count of "2".
            for (Contact contact1 : nonFriendWithRecommendList) {
                String name = contact1.getNameForDisplay();
                if (txt.length() > 0) {
                    txt.append(", ");
                }
                txt.append(name);
            }
            holder.textContactList.setText(txt.toString());
            holder.textCount.setText(String.valueOf(nonFriendWithRecommendList.size()));
            // Highlight and normal backgrounds come from theme attributes; the flag comes from
            // PreferenceUtil.
            if (newRecommendData) {
                holder.mainFrame.setBackgroundColor(Tools.getAttrColor(secureCommApplication, R.attr.color_bg_new_highlight));
            } else {
                holder.mainFrame.setBackgroundColor(Tools.getAttrColor(resultView.getContext(), R.attr.color_bg_contact_item));
            }
            resultView.setTag(holder);
        } else {
            ContactHolder holder;
            // All contact, group, tag and bot rows share the item_contact5 layout and
            // ContactHolder.
            if (convertView == null || !(convertView.getTag() instanceof ContactHolder)) {
                holder = new ContactHolder();
                resultView = inflater.inflate(R.layout.item_contact5, parent, false);
                holder.textDisplayName = resultView.findViewById(R.id.textContact);
                holder.textAccountName = resultView.findViewById(R.id.textContactNumber);
                holder.imgMemberThumb = resultView.findViewById(R.id.imgMemberThumb);
                holder.mainFrame = resultView.findViewById(R.id.mainFrame);
                holder.textStatus = resultView.findViewById(R.id.textStatus);
                holder.remarkTxt = resultView.findViewById(R.id.remarkTxt);
                holder.remarkLayout = resultView.findViewById(R.id.remarkLayout);

                holder.imgGroupIcon = resultView.findViewById(R.id.imgGroupIcon);
                holder.arrowImg = resultView.findViewById(R.id.arrowImg);
                holder.invitingCountTxt = resultView.findViewById(R.id.invitingCountTxt);
            } else {
                holder = (ContactHolder) convertView.getTag();
            }

            // Optional parts are hidden first because a reused holder may still show them from a
            // row of another kind. Each branch below turns on only what it needs.
            holder.textStatus.setVisibility(View.GONE);
            holder.remarkLayout.setVisibility(View.GONE);
            holder.arrowImg.setVisibility(View.GONE);
            holder.invitingCountTxt.setVisibility(View.GONE);
            // The first background is replaced just below, based on whether the contact is a new
            // friend.
            if (groupType == GroupType.NEW_FRIEND) {
                holder.mainFrame.setBackgroundColor(Tools.getAttrColor(resultView.getContext(), R.attr.color_bg_contact_item));
                holder.contact = newFriendList.get(childPosition);
                String displayName = holder.contact.getNameForDisplay();
                // Deleted accounts keep their name with a localized "deleted" note in parentheses.
                if (holder.contact.isDelete()) {
                    displayName = displayName + "(" + secureCommApplication.getString(R.string.delete_account_deleted) + ")";
                }
                holder.textDisplayName.setText(displayName);

                holder.imgGroupIcon.setVisibility(View.GONE);
                setThumbView(holder, holder.contact);
                // New-friend entries get the highlight background and all others a transparent
                // one, so a reused view never keeps a stale highlight.
                if (holder.contact.isNewFriend()) {
                    holder.mainFrame.setBackgroundColor(Tools.getAttrColor(secureCommApplication,
                            R.attr.color_bg_new_highlight));
                } else {
                    holder.mainFrame.setBackgroundColor(ContextCompat.getColor(secureCommApplication,
                            R.color.transparent));
                }
                handleStatusLayout(holder);
            } else if (groupType == GroupType.FAVORITE) {
                if(favoriteList.get(childPosition) instanceof GroupInfo) {
                    // Contact is cleared so the holder does not keep the contact of an earlier
                    // bind; handleStatusLayout is not called for groups.
                    holder.contact = null;
                    holder.group = (GroupInfo) favoriteList.get(childPosition);
                    try {
                        JsonParser jsonParser = new JsonParser();
                        JsonObject json = (JsonObject) jsonParser.parse(holder.group.getGroupName());
                        // The name comes from the JSON title, or from the raw group name if
                        // parsing fails. The member count is appended from favoriteMemberCount at
                        // the same index. For example, title "Family" with 4 members reads "Family
                        // (4)".
                        holder.textDisplayName.setText(json.get("title").getAsString()+" ("+String.valueOf(favoriteMemberCount.get(childPosition))+")");
                    }catch (Exception e){
                        holder.textDisplayName.setText(holder.group.getGroupName()+" ("+String.valueOf(favoriteMemberCount.get(childPosition))+")");
                    }

                    // The same thumbnail rules as setGroupThumbView, applied to the favorite
                    // group.
                    if (holder.group.getPhotoKey() != null && !holder.group.getPhotoKey().isEmpty()) {
                        if (checkPhotoExists(PictureUtil.getGroupThumbPath(secureCommApplication, String.valueOf(holder.group.getId()), "s", account))) {
                            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(secureCommApplication, String.valueOf(holder.group.getId()), "s", account), String.valueOf(thumbSize));
                            if (bitmap != null) {
                                holder.imgMemberThumb.setImageBitmap(bitmap);
                            } else {
                                Bitmap m = ImageCache.getInstance().getGroupPhoto(holder.group.getId(), holder.group.getTitle());
                                holder.imgMemberThumb.setImageBitmap(m);
                            }

                        } else {
                            Bitmap g = ImageCache.getInstance().getGroupPhoto(holder.group.getId(), holder.group.getTitle());
                            holder.imgMemberThumb.setImageBitmap(g);
                            if (holder.group.getPhotoKey() != null && !holder.group.getPhotoKey().isEmpty()
                                        && !holder.group.getPhotoKey().equals("-1")) {
                                // Starts a download only when the group thumbnail file is missing
                                // and the key is usable.
                                if (!checkPhotoExists(PictureUtil.getGroupThumbPath(secureCommApplication, String.valueOf(holder.group.getId()), "s", account))) {
                                        PictureUtil.downloadGroupPhotoFile(SecureCommApplication.getInstance(), holder.group.getId(), holder.group.getPhotoKey(), null, account);
                                    }
                            }
                        }
                    } else {
                        Bitmap g = ImageCache.getInstance().getGroupPhoto(holder.group.getId(), holder.group.getTitle());
                        holder.imgMemberThumb.setImageBitmap(g);
                        if (holder.group.getPhotoKey() != null && !holder.group.getPhotoKey().isEmpty()
                                && !holder.group.getPhotoKey().equals("-1")) {
                            if (!checkPhotoExists(PictureUtil.getGroupThumbPath(secureCommApplication, String.valueOf(holder.group.getId()), "s", account))) {
                                PictureUtil.downloadGroupPhotoFile(SecureCommApplication.getInstance(), holder.group.getId(), holder.group.getPhotoKey(), null, account);
                            }
                        }

                    }
                    holder.imgGroupIcon.setVisibility(View.VISIBLE);
                    // The highlight background marks a group whose getNewInvite value is 1.
                    if (holder.group.getNewInvite() == 1) {
                        holder.mainFrame.setBackgroundColor(Tools.getAttrColor(secureCommApplication,
                                R.attr.color_bg_new_highlight));
                    } else {
                        holder.mainFrame.setBackgroundColor(ContextCompat.getColor(secureCommApplication, R.color.transparent));
                    }
                    holder.textStatus.setVisibility(View.GONE);
                }else if(favoriteList.get(childPosition) instanceof Contact){
                    holder.contact = (Contact) favoriteList.get(childPosition);
                    holder.mainFrame.setBackgroundColor(ContextCompat.getColor(secureCommApplication, R.color.transparent));
                    String displayName = holder.contact.getNameForDisplay();
                    if (holder.contact.isDelete()) {
                        displayName = displayName + "(" + secureCommApplication.getString(R.string.delete_account_deleted) + ")";
                    }
                    holder.textDisplayName.setText(displayName);
                    setThumbView(holder, holder.contact);

                    holder.imgGroupIcon.setVisibility(View.GONE);
                    handleStatusLayout(holder);
                }

            } else if (groupType == GroupType.GROUP) {
                holder.group = groupInfoList.get(childPosition);

                // A group tagged with the Long -99 is drawn as a summary row: fixed title text,
                // the group name as status, an arrow, and its member count as a badge.
                if (isInvitingGroupItem(holder.group)) {
                    holder.textStatus.setVisibility(View.VISIBLE);
                    holder.textStatus.setText(holder.group.getGroupName());

                    setGroupThumbView(holder, holder.group);

                    holder.textDisplayName.setText(R.string.text_invited_groups);
                    holder.imgGroupIcon.setVisibility(View.GONE);
                    holder.mainFrame.setBackgroundColor(ContextCompat.getColor(secureCommApplication, R.color.transparent));
                    holder.arrowImg.setVisibility(View.VISIBLE);
                    holder.invitingCountTxt.setVisibility(View.VISIBLE);
                    // On this summary row the badge shows the group's getMemberCount value.
                    holder.invitingCountTxt.setText(String.valueOf(holder.group.getMemberCount()));
                } else {
                    try {
                        JsonParser jsonParser = new JsonParser();
                        JsonObject json = (JsonObject) jsonParser.parse(holder.group.getGroupName());
                        // Ordinary group rows follow the same title rule as favorite groups, with
                        // the count taken from memberCount at the same index.
                        holder.textDisplayName.setText(json.get("title").getAsString()+" ("+String.valueOf(memberCount.get(childPosition))+")");
                    }catch (Exception e){
                        holder.textDisplayName.setText(holder.group.getGroupName()+" ("+String.valueOf(memberCount.get(childPosition))+")");
                    }
                    setGroupThumbView(holder, holder.group);

                    holder.imgGroupIcon.setVisibility(View.VISIBLE);
                    if (holder.group.getNewInvite() == 1) {
                        holder.mainFrame.setBackgroundColor(Tools.getAttrColor(secureCommApplication,
                                R.attr.color_bg_new_highlight));
                    } else {
                        holder.mainFrame.setBackgroundColor(ContextCompat.getColor(secureCommApplication, R.color.transparent));
                    }
                    holder.textStatus.setVisibility(View.GONE);
                }

            } else if (groupType == GroupType.FRIEND) {
                holder.mainFrame.setBackgroundColor(ContextCompat.getColor(secureCommApplication, R.color.transparent));
                holder.contact = friendList.get(childPosition);
                String displayName = holder.contact.getNameForDisplay();
                if (holder.contact.isDelete()) {
                    displayName = displayName + "(" + secureCommApplication.getString(R.string.delete_account_deleted) + ")";
                }
                holder.textDisplayName.setText(displayName);
                setThumbView(holder, holder.contact);

                holder.imgGroupIcon.setVisibility(View.GONE);
                handleStatusLayout(holder);
            } else if (groupType == GroupType.BOT) {
                holder.mainFrame.setBackgroundColor(ContextCompat.getColor(secureCommApplication, R.color.transparent));
                holder.contact = botList.get(childPosition);
                holder.textDisplayName.setText(holder.contact.getNameForDisplay());
                setThumbView(holder, holder.contact);

                holder.imgGroupIcon.setVisibility(View.GONE);
                handleStatusLayout(holder);
            } else if (groupType == GroupType.TAGS) {
                TagBean item = tagInfoList.get(childPosition);
                holder.mainFrame.setBackgroundColor(ContextCompat.getColor(secureCommApplication, R.color.transparent));

                holder.imgMemberThumb.setImageResource(R.drawable.ic_avatartag);

                // Shows the tag name with its member count, for example "Work (3)", over a fixed
                // tag icon.
                holder.textDisplayName.setText(item.getTagName()+" ("+item.getMemberCount()+")");
                holder.imgGroupIcon.setVisibility(View.GONE);
                holder.textStatus.setVisibility(View.GONE);
            }
            resultView.setTag(holder);
        }
        return resultView;
    }

    /**
     * Shows the remark when there is one; otherwise the status message when there is one;
     * otherwise hides both. It needs holder.contact set, with non-null remark and status strings.
     */
    private void handleStatusLayout(ContactHolder holder) {
        // The remark takes priority. A contact with both a remark and a status shows only the
        // remark, because getChildView already hid textStatus.
        if (!holder.contact.getRemark().isEmpty()) {
            holder.remarkLayout.setVisibility(View.VISIBLE);
            holder.remarkTxt.setText(holder.contact.getRemark());
        } else if (!holder.contact.getStatusMessage().isEmpty()) {
            holder.textStatus.setVisibility(View.VISIBLE);
            holder.textStatus.setText(holder.contact.getStatusMessage());
        } else {
            holder.remarkLayout.setVisibility(View.GONE);
            holder.textStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Sets a group's thumbnail. It works on holder.group, which both callers set to the same group
     * they pass in.
     */
    private void setGroupThumbView(ContactHolder holder, GroupInfo groupInfo) {
        // With a photo key and a local thumbnail file, it loads the cached bitmap at the thumbSize
        // key. If that returns null, or there is no file or key, it uses the generated group
        // picture.
        if (holder.group.getPhotoKey() != null && !holder.group.getPhotoKey().isEmpty()) {
            if (checkPhotoExists(PictureUtil.getGroupThumbPath(secureCommApplication, String.valueOf(holder.group.getId()), "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(secureCommApplication, String.valueOf(holder.group.getId()), "s", account), String.valueOf(thumbSize));
                if (bitmap != null) {
                    holder.imgMemberThumb.setImageBitmap(bitmap);
                } else {
                    Bitmap m = ImageCache.getInstance().getGroupPhoto(holder.group.getId(), holder.group.getTitle());
                    holder.imgMemberThumb.setImageBitmap(m);
                }

            } else {
                Bitmap g = ImageCache.getInstance().getGroupPhoto(holder.group.getId(), holder.group.getTitle());
                holder.imgMemberThumb.setImageBitmap(g);
                // A download starts only for a non-empty key other than "-1" whose thumbnail file
                // is missing. A later redraw then finds the file.
                if (holder.group.getPhotoKey() != null && !holder.group.getPhotoKey().isEmpty()
                        && !holder.group.getPhotoKey().equals("-1")) {
                    if (!checkPhotoExists(PictureUtil.getGroupThumbPath(secureCommApplication, String.valueOf(holder.group.getId()), "s", account))) {
                        PictureUtil.downloadGroupPhotoFile(SecureCommApplication.getInstance(), holder.group.getId(), holder.group.getPhotoKey(), null, account);
                    }
                }
            }

        } else {
            Bitmap g = ImageCache.getInstance().getGroupPhoto(holder.group.getId(), holder.group.getTitle());
            holder.imgMemberThumb.setImageBitmap(g);
            if (holder.group.getPhotoKey() != null && !holder.group.getPhotoKey().isEmpty()
                    && !holder.group.getPhotoKey().equals("-1")) {
                if (!checkPhotoExists(PictureUtil.getGroupThumbPath(secureCommApplication, String.valueOf(holder.group.getId()), "s", account))) {
                    PictureUtil.downloadGroupPhotoFile(SecureCommApplication.getInstance(), holder.group.getId(), holder.group.getPhotoKey(), null, account);
                }
            }
        }
    }

    /**
     * Chooses the avatar for a contact row from the bot avatar, a local thumbnail or a generated
     * face, and may start a download. It reads holder.contact, which callers set to the same
     * contact they pass.
     */
    private void setThumbView(ContactHolder holder, Contact contact) {
        // Cancels any Glide load still aimed at this recycled view, so an image requested for an
        // earlier row cannot land on this one.
        GlideApp.with(secureCommApplication).clear(holder.imgMemberThumb);
        // A bot shows the themed official avatar at once. With a photo key it then loads the
        // remote picture with 4-pixel rounded corners, falling back to that avatar on error.
        if (holder.contact.isBotAccount()) {
            holder.imgMemberThumb.setImageResource(Tools.getResourceId(secureCommApplication, R.attr.drawable_avatar_offcial));
            if (holder.contact.getPhotoKey() != null && holder.contact.getPhotoKey().length() > 0) {
                // The bot picture URL is the persistence domain followed by "BotPhoto/" and the
                // photo key.
                String photoUrl = ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + holder.contact.getPhotoKey();
                GlideApp.with(secureCommApplication)
                        .load(photoUrl)
                        .error(Tools.getResourceId(secureCommApplication, R.attr.drawable_avatar_offcial))
                        .transform(new GlideRoundTransform(4))
                        .into(holder.imgMemberThumb);
            }
        } else if (holder.contact != null && holder.contact.getPhotoKey() != null && !holder.contact.getPhotoKey().isEmpty()
                && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account))) {
            // A local thumbnail is read through ImageCache at the thumbSize key. If decoding gives
            // null, the generated face is shown instead.
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account), String.valueOf(thumbSize));
            if (bitmap != null) {
                holder.imgMemberThumb.setImageBitmap(bitmap);
            } else {
                Bitmap face = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
                holder.imgMemberThumb.setImageBitmap(face);
            }
        } else {
            Bitmap faceBitmap = ImageCache.getInstance().getPhoto(holder.contact.getAccountName(), holder.contact.getNameForDisplay());
            holder.imgMemberThumb.setImageBitmap(faceBitmap);

            // A generated face is shown until a real photo exists. A download starts only for a
            // non-empty key other than "-1" whose thumbnail file is missing.
            if (holder.contact.getPhotoKey() != null && !holder.contact.getPhotoKey().isEmpty() && !holder.contact.getPhotoKey().equals("-1")) {
                if (!PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(holder.contact.getAccountName(), "s", account))) {
                    PictureUtil.downloadPhotoFile(SecureCommApplication.getInstance(), holder.contact.getAccountName(), holder.contact.getPhotoKey(), account);
                }
            }
        }
    }

    /**
     * Every child row, fixed rows included, can be selected, so click handling is left to the list
     * view's listener.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    /**
     * True only for a group whose tag is a Long equal to -99. Any other tag type, including null,
     * gives false.
     */
    private boolean isInvitingGroupItem(GroupInfo group) {
        Object tag = group.getTag();
        return tag instanceof Long && ((Long) tag).longValue() == -99L;
    }


    /**
     * Sets the sync row for the auto-add preference. Off shows the "allow" text only. On shows the
     * "on" text plus either a running spinner while a sync is in progress or the upload icon with
     * a settings hint.
     */
    private void handleAddFriendsUI(SyncContactHolder holder) {

        if (PreferenceUtil.getInstance().isAutoAddFriends(account)) {
            holder.textSyncAllow.setVisibility(View.GONE);
            holder.textSyncOn.setVisibility(View.VISIBLE);

            // While a sync is in progress the spinner stays and the listener is asked to recheck
            // the state. Because this runs on every bind, each redraw of the row triggers that
            // check.
            if (Tools.isSyncUserContact(account)) {
                holder.imageUploadContact.setVisibility(View.GONE);
                holder.uploadProgressbar.setVisibility(View.VISIBLE);
                holder.uploadProgressbar.setIndeterminate(true);
                holder.textSyncStatus.setVisibility(View.VISIBLE);
                holder.textSyncStatus.setText(R.string.item_sync_contact);
                listener.checkAddFriendUI();
            } else {
                holder.imageUploadContact.setVisibility(View.VISIBLE);
                holder.uploadProgressbar.setVisibility(View.GONE);
                holder.textSyncStatus.setVisibility(View.VISIBLE);
                holder.textSyncStatus.setText(R.string.item_chang_your_setting);
            }
        } else {
            // With auto-add off, every sync indicator is hidden and only the "allow" prompt shows.
            holder.textSyncAllow.setVisibility(View.VISIBLE);
            holder.textSyncOn.setVisibility(View.GONE);
            holder.imageUploadContact.setVisibility(View.GONE);
            holder.uploadProgressbar.setVisibility(View.GONE);
            holder.textSyncStatus.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the file path directly on disk. Used for group thumbnails; contact thumbnails go
     * through PictureUtil.checkPhotoExists.
     */
    private boolean checkPhotoExists(String path) {
        return new File(path).exists();
    }

    /**
     * Views of the phone-sync row, found once on inflation and captured by that row's click
     * lambdas.
     */
    private static class SyncContactHolder {
        public TextView textSyncAllow;
        public TextView textSyncOn;
        public TextView textSyncStatus;
        public ProgressBar uploadProgressbar;
        public ImageView imageUploadContact;
        public ViewGroup frameUploadContact;
        public ViewGroup mainView;
    }

    /**
     * Holds the count label of the bot-accounts row so a reused view can update it without another
     * lookup.
     */
    private static class BotAccountHolder{
        public TextView botAccountCountTxt;
    }
}
