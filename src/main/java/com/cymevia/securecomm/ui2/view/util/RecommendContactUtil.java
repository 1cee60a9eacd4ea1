/*
 * Keeps a list of recommended contacts (username, nickname, photo) that travels as JSON, parsing
 * it with Gson into RecommendContactData and then merging, adding, comparing or removing entries
 * by username. combineRecommendContact and addNewContact each parse their strings and pass the
 * result to a private helper. removeRecommendContactByName changes the list held by GlobalData for
 * the given id in place, while the other public methods return a new parsed object for the caller
 * to save. An empty string counts as "no data"; a null string throws a NullPointerException on
 * isEmpty().
 */
package com.cymevia.securecomm.ui2.view.util;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.cymevia.securecomm.api.account.data.RecommendContactData;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.data.GlobalData;

import java.util.ArrayList;
import java.util.Iterator;

public class RecommendContactUtil {

    /**
     * use username remove recommend contact (only the first match is removed)
     *
     * @param userName
     */
    public static void removeRecommendContactByName(String userName, String seasonId) {

        // Any exception raised in this block, such as from a null userName, is caught and printed,
        // so the caller sees no failure.
        try {
            RecommendContactData recommendContactData = GlobalData.getInstance(seasonId).getRecommendContactData();
            if (recommendContactData == null || recommendContactData.getRecommendContact().size() <= 0)
                return;

            // An explicit iterator lets iterator.remove() delete during the loop without a
            // ConcurrentModificationException, and the break leaves any later entries with the
            // same name in place.
            for (Iterator<RecommendContactData.RecommendContactBean> iterator = recommendContactData.getRecommendContact().iterator(); iterator.hasNext(); ) {

                RecommendContactData.RecommendContactBean contactBean = iterator.next();
                if (userName.equals(contactBean.getUserName())) {
                    iterator.remove();
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * combine the server recommend contact data with local database recommend contact data
     *
     * @param recommendContact recommend contact in get SELFINFO protocol
     * @param newContact       new contact in add contact select list
     * @return new recommend contact data need to save in db
     */
    public static RecommendContactData combineRecommendContact(String recommendContact, String newContact) {

        RecommendContactData newRecommendContactData = null;
        RecommendContactData oldRecommendContactData = null;

        // The names are crossed: the local newContact string becomes "old" data and the server
        // string becomes "new" data.
        if (!newContact.isEmpty()) {
            oldRecommendContactData = new Gson().fromJson(newContact, RecommendContactData.class);
        }

        if (!recommendContact.isEmpty()) {
            newRecommendContactData = new Gson().fromJson(recommendContact, RecommendContactData.class);
        }

        // The server data is passed first and the local list is the base. Example: server [a(nick
        // A2), c], local [a(nick A1), b] gives [a(A2), b, c].
        return getRecommendContactData(newRecommendContactData, oldRecommendContactData);

    }

    /**
     * @param contact    added contact in add contact select list
     * @param newContact added contact in add contact select list
     * @return recommend contact data with add contact added
     */
    public static RecommendContactData addNewContact(Contact contact, String newContact) {

        RecommendContactData recommendData = null;

        // An empty string leaves recommendData null, and the helper then starts from an empty
        // list.
        if (!newContact.isEmpty()) {
            recommendData = new Gson().fromJson(newContact, RecommendContactData.class);
        }

        return combineRecommendContactData(contact, recommendData);
    }

    /**
     * @param recommendContact recommend contact data in add contact select list
     * @param newContact       added contact data in recommend contact list
     * @return true need to update db and ui，false keep no change
     */
    public static boolean checkNewContact(String recommendContact, String newContact) {

        boolean isNeedUpdate = false;

        RecommendContactData newContactData = null;
        RecommendContactData oldContactData = null;

        // Returns true when some entry in the newContact list has no entry with the same username
        // in the recommendContact list.
        if (!recommendContact.isEmpty()) {
            newContactData = new Gson().fromJson(recommendContact, RecommendContactData.class);
        }

        if (!newContact.isEmpty()) {
            oldContactData = new Gson().fromJson(newContact, RecommendContactData.class);
        }

        // Without recommendContact data, an update is needed exactly when newContact held
        // something to parse.
        if (newContactData == null) {
            return oldContactData != null;
        }

        if (oldContactData != null) {
            // Matched entries get the nickname and photo copied onto the locally parsed object,
            // which is not returned. Example: recommend [a, b] with new [a, c] returns true at c,
            // and new [a] returns false.
            for (RecommendContactData.RecommendContactBean oldContact : oldContactData.getRecommendContact()) {

                boolean isSame = false;
                for (RecommendContactData.RecommendContactBean newBean : newContactData.getRecommendContact()) {
                    if (oldContact.getUserName().equals(newBean.getUserName())) {
                        oldContact.setNickname(newBean.getNickname());
                        oldContact.setPhoto(newBean.getPhoto());
                        isSame = true;
                        break;
                    }
                }

                if (!isSame) {
                    return true;
                }

            }
        }

        // Reached when every entry matched or the newContact list was absent, so the result is
        // false here.
        return isNeedUpdate;

    }

    private static RecommendContactData combineRecommendContactData(Contact contact, RecommendContactData recommendData) {

        // A null input is replaced with an empty list so the add below always has a list to go
        // into.
        if (recommendData == null) {
            recommendData = new RecommendContactData();
            recommendData.setRecommendContact(new ArrayList<>());
        }


        if (contact != null) {

            boolean isExist = false;
            // The duplicate check compares each stored username with the contact's account name.
            // Example: [a] plus contact b gives [a, b], and plus contact a leaves [a] unchanged.
            for (RecommendContactData.RecommendContactBean bean : recommendData.getRecommendContact()) {
                if (bean.getUserName().equals(contact.getAccountName())) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                RecommendContactData.RecommendContactBean addBean = new RecommendContactData.RecommendContactBean();

                addBean.setUserName(contact.getAccountName());
                addBean.setNickname(contact.getNameForDisplay());
                addBean.setPhoto(contact.getPhotoKey());

                recommendData.getRecommendContact().add(addBean);
            }
        }

        return recommendData;
    }

    @NonNull
    private static RecommendContactData getRecommendContactData(RecommendContactData recommendContactData, RecommendContactData newRecommendContactData) {

        // Starting from an empty list keeps the result non-null when both inputs are null, as
        // @NonNull promises.
        RecommendContactData addContactData = new RecommendContactData();
        addContactData.setRecommendContact(new ArrayList<>());

        if (newRecommendContactData != null) {
            // The second argument's entries set the base order, and the first argument's entries
            // are matched against them below.
            addContactData.setRecommendContact(newRecommendContactData.getRecommendContact());
        }

        if (recommendContactData != null) {
            for (RecommendContactData.RecommendContactBean newBean : recommendContactData.getRecommendContact()) {

                boolean isExist = false;
                // A linear search by username runs for each entry, and a match overwrites nickname
                // and photo in place, so the base entry takes the first argument's values.
                for (RecommendContactData.RecommendContactBean oldBean : addContactData.getRecommendContact()) {
                    if (newBean.getUserName().equals(oldBean.getUserName())) {
                        oldBean.setNickname(newBean.getNickname());
                        oldBean.setPhoto(newBean.getPhoto());
                        isExist = true;
                        break;
                    }
                }

                // Entries with no match are appended at the end, in the first argument's order.
                if (!isExist) {
                    RecommendContactData.RecommendContactBean recommendBean = new RecommendContactData.RecommendContactBean();
                    recommendBean.setUserName(newBean.getUserName());
                    recommendBean.setNickname(newBean.getNickname());
                    recommendBean.setPhoto(newBean.getPhoto());

                    addContactData.getRecommendContact().add(newBean);
                }
            }
        }

        return addContactData;
    }

    /**
     * @param localRecommendData local recommend contact data in database
     * @param userName           the contact's username you want to delete
     * @return the new recommend contact data without delete you want
     */
    public static RecommendContactData removeRecommendContact(String localRecommendData, String userName) {

        RecommendContactData newRecommendData = null;

        // An empty string returns null, not an empty list, so callers must handle null.
        if (!localRecommendData.isEmpty()) {
            newRecommendData = new Gson().fromJson(localRecommendData, RecommendContactData.class);
            // Removing inside the for-each loop is followed at once by break, so the loop never
            // moves on after the list changes, and only the first entry with a matching username
            // is removed.
            for (RecommendContactData.RecommendContactBean newBean : newRecommendData.getRecommendContact()) {
                if (newBean.getUserName().equals(userName)) {
                    newRecommendData.getRecommendContact().remove(newBean);
                    break;
                }
            }
        }

        return newRecommendData;
    }

}
