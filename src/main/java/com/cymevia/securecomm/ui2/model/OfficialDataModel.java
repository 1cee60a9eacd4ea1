/*
 * Builds recommendation lists of bots and chatrooms for an account by combining two server
 * requests with local database contents. Recommended bots whose name matches an existing bot
 * contact's account name are dropped, and recommended chatrooms whose id matches a stored group
 * are dropped. The filtered lists go to the callback on RxJava's single scheduler. Any error in
 * the requests or in the filtering delivers an empty OfficialRecommendData instead.
 */
package com.cymevia.securecomm.ui2.model;

import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.data.OfficialAccountData;
import com.cymevia.securecomm.ui2.model.data.OfficialChatroomData;
import com.cymevia.securecomm.ui2.model.data.OfficialRecommendData;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;

public class OfficialDataModel {
    private static final String TAG = OfficialDataModel.class.getSimpleName();

    /**
     * Runs on a background thread, never the main thread, on both the success path and the error
     * path.
     */
    public interface onDataReadyCallback {
        void onDataReady(OfficialRecommendData data);
    }

    public void getRecommendData(String myAccount, onDataReadyCallback callback) {
        // zip pairs one reply from each request before running the combiner. If either request
        // errors, the whole chain errors and the empty fallback is delivered.
        Observable.zip(AccountManager.getInstance().getRecommendBot(myAccount, PreferenceUtil.getInstance().getToken(myAccount)),
                AccountManager.getInstance().getRecommendChatroom(myAccount, PreferenceUtil.getInstance().getToken(myAccount)),
                (recommendBots, recommendGroups) -> {
                    ArrayList<OfficialAccountData> botRecommendList = new ArrayList<>();
                    ArrayList<OfficialChatroomData> groupRecommendList = new ArrayList<>();

                    // Local bots and chatrooms are loaded once per call and compared against every
                    // recommended entry.
                    final ArrayList<Contact> preExistContacts = SecureCommDBManager.getInstance(myAccount).getBotContacts(true);
                    final ArrayList<GroupInfo> preExistChatrooms = SecureCommDBManager.getInstance(myAccount).getGroupList(1, true);

                    // Recommend only bots and chatrooms the user does not already have
                    if (recommendBots.getInt("status")==1) {
                        // A bot status other than 1 leaves the bot list empty, but the chatroom
                        // list is still built. A missing "list" array throws and sends the whole
                        // result to the error path.
                        JSONArray botList = recommendBots.getJSONArray("list");
                        for (int i=0; i<botList.length(); i++) {
                            OfficialAccountData account = new OfficialAccountData(botList.getJSONObject(i));
                            boolean found = false;
                            for (Contact contact : preExistContacts) {
                                // A bot counts as already present when its name equals a stored
                                // contact's account name; the scan is linear over all stored bot
                                // contacts.
                                if (contact.getAccountName().equals(account.getName())) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                botRecommendList.add(account);
                            }
                        }
                    }

                    if (recommendGroups.getInt("status")==1) {
                        JSONArray groupList = recommendGroups.getJSONArray("list");
                        for (int i=0; i<groupList.length(); i++) {
                            OfficialChatroomData chatroomData = new OfficialChatroomData(groupList.getJSONObject(i));
                            boolean found = false;
                            for (GroupInfo groupInfo : preExistChatrooms) {
                                // Chatrooms are matched numerically by id, comparing the stored
                                // Long against the recommended room's id.
                                if (groupInfo.getId().longValue() == chatroomData.getChatroomId()) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                groupRecommendList.add(chatroomData);
                            }
                        }
                    }

                    return new OfficialRecommendData(botRecommendList, groupRecommendList);

                }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(data -> {
                    callback.onDataReady(data);
                }, throwable -> {
                    // Keeps an exception thrown by the callback inside the error handler, where it
                    // is printed instead of propagating further.
                    try {
                        callback.onDataReady(new OfficialRecommendData());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
    }
}
