package com.cymevia.securecomm.ui2.view;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import androidx.appcompat.app.AlertDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.account.data.GetBotChatKeyBean;
import com.cymevia.securecomm.api.account.data.GetBotInfoBean;
import com.cymevia.securecomm.api.account.data.SearchContactData;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.ContactKey;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.GroupKey;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.net.util.Base64;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements IMainView
        , ContactFragment.OnContactFragmentInteractionListener
        , ChatListFragment.OnFragmentInteractionListener
        , MeFragment.OnMeFragmentInteractionListener
        , SettingFragment.OnSettingFragmentInteractionListener
        , MarketingFragment.OnMarketingFragmentInteractionListener
        , KanbanFragment.OnKanbanFragmentInteractionListener
        , SafeBoxTabContentFragment.OnSafeBoxFragmentInteractionListener
        , SafeBoxFragment.OnSafeBoxFragmentInteractionListener
        , DeviceFragment.OnDeviceFragmentInteractionListener
        , ProfileFragment.OnProfileFragmentInteractionListener
{
    private static final String TAG;
    private Context mContext;

    private SparseArray<Contact> contactSparseArray;

    private String mTicketId = "";

    /**
     * Shows progress and sends the contact to modifyContact when the add-friend button is tapped.
     */
    public class AddFriendOnClickListener implements View.OnClickListener {
        Contact contact;

        AddFriendOnClickListener(Contact contact) {
            this.contact = contact;
        }

        @Override
        public void onClick(View view) {
            showProgressDialog();
            modifyContact(this.contact);
        }
    }

    private void searchBotAccount(final String botAccountName) {
        AccountManager.OnResponseListener l = new AccountManager.OnResponseListener() {

            @Override
            public void onRequestSuccess(Object obj) {
                Log.d(TAG,"searchBotAccount success: " + obj);
                JSONObject result = (JSONObject)obj;
                GetBotInfoBean bean = new GetBotInfoBean();
                bean.parseFromJsonObject(result);
                bean.setBotAccountName(botAccountName);

                // Status 1 means the bot account was found.
                if (bean.getStatus() == 1) {
                    updateResultView(bean.getBotAccountName(),bean.getDisplayName(),bean.getPhotoKey());
                } else {
                    showNotFound();
                }

                getBotAccountKey(bean.getBotAccountID(), bean.getKeyVer());
                hideProgressDialog();
            }

            @Override
            public void onRequestFail(Exception e) {
                hideProgressDialog();
                showNotFound();
            }
        };

        showProgressDialog();
        AccountManager.getInstance().getBotInfo(l,account, PreferenceUtil.getInstance().getToken(account), botAccountName);
    }

    private void getBotAccountKey(long botAccountId, long keyVer) {
        // Wraps the stored public key body in PEM header and footer lines before sending it.
        String publicKey = "-----BEGIN PUBLIC KEY-----\n" + PreferenceUtil.getInstance().getPublicKey(account) + "\n-----END PUBLIC KEY-----";

        AccountManager.OnResponseListener l = new AccountManager.OnResponseListener() {

            @Override
            public void onRequestSuccess(Object obj) {
                JSONObject result = (JSONObject)obj;
                GetBotChatKeyBean bean = new GetBotChatKeyBean();
                bean.parseFromJsonObject(result);
            }

            @Override
            public void onRequestFail(Exception e) {
                showErrorToast();
            }
        };

        AccountManager.getInstance().getBotChatKey(l,account,PreferenceUtil.getInstance().getToken(account),botAccountId,keyVer,publicKey);
    }

    private void searchNormalUser(final String accountName) {
        AccountManager.OnResponseListener l = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object obj) {
                SearchContactData bean = (SearchContactData)obj;

                // Only user types 1 and 4 count as a match; any other type shows "not found".
                if(bean.getStatus() == 1 && bean.getData() != null && (bean.getData().getType() == 1 || bean.getData().getType() == 4))
                {
                    updateResultView(bean.getData().getUserName(),bean.getData().getNickname(),bean.getData().getPhoto());
                } else {
                    hideProgressDialog();
                    showNotFound();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                hideProgressDialog();
                showErrorToast();
            }
        };

        showProgressDialog();
        AccountManager.getInstance().searchUser(l,account, PreferenceUtil.getInstance().getToken(account), PreferenceUtil.getInstance().getAccountId(account), accountName);
    }

    private void showNotFound() {
        new AlertDialog.Builder(mContext).setTitle("").setMessage(getString(R.string.msg_not_found))
                .setPositiveButton(getString(R.string.btn_ok), null).show();
    }

    private void updateResultView(final String accountName, final String nickName, final String thumbKey) {
        hideProgressDialog();
        Contact contact = getOrCreateContact(accountName, nickName);
        // Names starting with "@" are bot accounts.
        if(accountName.startsWith("@")){
            // Bot accounts only take over the photo key; no photo download
            if (thumbKey != null && thumbKey.length() > 0) {
                contact.setPhotoKey(thumbKey);
            }
            showContactCard(contact);
            return;
        }
        // With no thumb key, or a key equal to the one already stored, the card is shown without
        // downloading a photo.
        if (Tools.isEmptyThumbKey(thumbKey)) {
            showContactCard(contact);
            return;
        }
        if (!Tools.isEmptyThumbKey(contact.getPhotoKey()) && contact
                .getPhotoKey().equals(thumbKey)) {
            showContactCard(contact);
            return;
        }
        PictureUtil.downloadPhotoFile(SecureCommApplication.getInstance(), accountName, new PictureUtil.OnFinishListener() {
            @Override
            public void finish() {
                // Drops the cached thumbnail entry for the current account key after the download
                // finishes.
                ImageCache.getInstance().removeThumb(account);
                // If the activity is no longer resumed when the download finishes, no card is
                // shown.
                if(Tools.isActivityResumed(MainActivity.this)) {
                    runOnUiThread(() -> {
                        // Looks the contact up again so the card reflects what was stored while
                        // the photo downloaded.
                        Contact contact1 = getOrCreateContact(accountName, nickName);
                        showContactCard(contact1);
                    });
                }
            }
        }, thumbKey, account);
    }

    public void showContactCard(final Contact contact) {
        // The user's own account gets a reduced dialog with only the thumbnail action.
        if(contact.getAccountName().equals(account)){
            showOwnContactDialog(contact);
            return;
        }
        if (contact.isFriend()) {
            if (contact.isBotAccount()){
                FunctionViewUtil.getInstance().showBotContactFunctionDialog(this, contact,
                        v -> {
                            // Toggles favorite, then persists it and refreshes the in-memory
                            // contact so both stay in step with the icon.
                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if (v instanceof ImageView) {
                                ((ImageView) v).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        },
                        v -> goSettingActivity(contact),
                        v -> goChatRoom(contact, getOrCreateChatroom(contact), true),
                        v -> shareContact(contact)
                        , false
                        ,account);
            } else  {
                ArrayList tagList = SecureCommDBManager.getInstance(account).getTagList(contact);
                FunctionViewUtil.getInstance().showContactFunctionDialog(this, contact, tagList,
                        v -> goContactThumbDetailView(contact),
                        v -> goTagActivity(contact),
                        v -> shareContact(contact),
                        v -> {
                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if (v instanceof ImageView) {
                                ((ImageView) v).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        },
                        v -> goSettingActivity(contact),
                        v -> {
                            // Chatting needs a stored key.
                            if (!contact.haveKey() && !contact.isBotAccount()) {
                                showNoKeyDialog();
                            } else {
                                goChatRoom(contact, getOrCreateChatroom(contact), true);
                            }
                        },
                        v -> {
                            if (contact.haveKey()) {
                                // Calls also need a key. The boolean chooses between the two
                                // goFreeCallActivity modes.
                                goFreeCallActivity(contact, false);
                            } else {
                                showNoKeyDialog();
                            }
                        },
                        v -> {
                            if (contact.haveKey()) {
                                goFreeCallActivity(contact, true);
                            } else {
                                showNoKeyDialog();
                            }
                        },
                        contact.getAccountName().equals(account), account);
            }

        } else {
            // Non-friends get an add-friend action and a thumbnail view only.
            FunctionViewUtil.getInstance().showContactNotFriendFunctionDialog(this, contact,
                    new AddFriendOnClickListener(contact),
                    v -> goContactThumbDetailView(contact),account);
        }
    }
    private void showOwnContactDialog(Contact contact){
        FunctionViewUtil.getInstance().showContactFunctionDialog(this, contact, new ArrayList<>(),
                v -> goContactThumbDetailView(contact),
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                contact.getAccountName().equals(account),
                account
                );
    }
    private Contact getOrCreateContact(String accountName, String nickName) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);

        if(contact == null){
            // A contact missing from the database is created with an empty photo key.
            contact = SecureCommDBManager.getInstance(account).addContact(accountName,nickName,"",0L, false, false);
            if(!accountName.equals(accountName)){
                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
            }
        }

        return contact;

    }

    /**
     * Maps each "@"-prefixed name to the same name without the "@".
     */
    private static HashMap<String, String> getCSDSearchInfo() {
        HashMap<String, String> info = new HashMap<>();
        info.put("@maxbet", "maxbet");
        info.put("@bong88", "bong88");
        info.put("@keo68", "keo68");
        info.put("@eu88", "eu88");
        info.put("@eu88csd", "eu88csd");
        info.put("@maxbetcsd", "maxbetcsd");
        info.put("@bong88csd", "bong88csd");
        info.put("@keo68csd", "keo68csd");
        info.put("@maxbet_agent", "maxbet_agent");
        info.put("@eu88_agent", "eu88_agent");
        info.put("@bong88_agent", "bong88_agent");
        return info;
    }

    private void showInvalidContactDialog() {
        new AlertDialog.Builder(mContext).setTitle("").setMessage(getString(R.string.invalid_contact))
                .setPositiveButton(getString(R.string.btn_ok), null).show();
    }

    /**
     * The decrypted message is Base64-encoded JSON. Any missing field becomes an empty string
     * rather than failing. Decrypt and parse errors propagate to the caller.
     */
    private void subAccountLogin(String encodeKey, String pinNum, String secretCode) throws Exception {
        String message = SecureKeyUtil.getInstance().decryptAESMessage(pinNum, encodeKey, secretCode);
        String src = new String(Base64.decodeBase64(message));
        JsonObject jsonObject = new JsonParser().parse(src).getAsJsonObject();

        // The payload's "encodeKey" field becomes the zip password in keySyncPut.
        String password = jsonObject.has("encodeKey") ? jsonObject.get("encodeKey").getAsString() : "";

        keySyncPut(jsonObject.has("uuid") ? jsonObject.get("uuid").getAsString() : ""
                , password
                , jsonObject.has("ticketId") ? jsonObject.get("ticketId").getAsString() : ""
                , jsonObject.has("deviceName") ? jsonObject.get("deviceName").getAsString() : "");
    }

    /**
     * Builds the key export, writes it Base64 encoded to a private file, password-zips it,
     * Base64-encodes the zip and uploads it. File and database work runs on a new background
     * thread.
     */
    private void keySyncPut(String deviceID, String encodeKey, String ticketId, String deviceName) {
        showProgressDialog();
        new Thread() {
            @Override
            public void run() {
                String keyString = getContactKeyString();
                // getDir creates the directory if needed, with MODE_PRIVATE so only this app can
                // read the intermediate files.
                File cacheDir = getDir("temp", MODE_PRIVATE);

                File keyFile = new File(cacheDir, "sync");
                FileWriter fileWriter;

                try {
                    fileWriter = new FileWriter(keyFile);
                    // NO_WRAP keeps the Base64 text on one line without line breaks.
                    fileWriter.write(android.util.Base64.encodeToString(keyString.getBytes(), android.util.Base64.NO_WRAP));
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    showErrorToast();
                    return;
                }

                File file = new File(cacheDir, "sync");
                File zipFile = new File(cacheDir, "temp.zip");
                String base64ZipFile;
                try {
                    // Removes a leftover zip from an earlier run so the new archive starts empty.
                    if (zipFile.exists()) {
                        zipFile.delete();
                    }
                    ZipUtil.zipFile(zipFile.getAbsolutePath(), file, encodeKey);

                    // The unencrypted key file is deleted once it is inside the password-protected
                    // zip.
                    file.delete();
                } catch (ZipException e) {
                    e.printStackTrace();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // The buffer is sized from the file length cast to int, and a single read call
                    // fills it.
                    byte[] buffer = new byte[(int) zipFile.length()];

                    BufferedInputStream bufferedInputStream =
                            new BufferedInputStream(new FileInputStream(zipFile));
                    bufferedInputStream.read(buffer, 0, buffer.length);
                    bufferedInputStream.close();

                    base64ZipFile = android.util.Base64.encodeToString(buffer, android.util.Base64.NO_WRAP);
                    zipFile.delete();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    showErrorToast();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    showErrorToast();
                    return;
                }

                if (base64ZipFile.isEmpty()) {
                    showErrorToast();
                } else {
                    // The Base64 zip text is passed as uploadSyncKey's encodeKey argument, which
                    // is what gets sent.
                    uploadSyncKey(ticketId, base64ZipFile, deviceName);
                }
            }
        }.start();
    }

    private String getContactKeyString() {
        ArrayList<Object> keyList = new ArrayList<>();

        ArrayList<Contact> contacts = SecureCommDBManager.getInstance(account).getAllContacts(true);
        for (int i = 0; i < contacts.size(); ++i) {
            Contact contact = contacts.get(i);
            // Fills the id-to-contact map that the export loop reads at the contactSparseArray.get
            // call. The long id is narrowed to int, so ids above Integer.MAX_VALUE would not map
            // back to the right contact.
            contactSparseArray.put((int)contact.getId(), contact);

            ArrayList<ContactKey> contactKeys =
                    SecureCommDBManager.getInstance(account).getContactKeyByContact(contact);
            if (contactKeys.size() > 0) {
                int decodeKeyCount = 0;
                for (int j = 0; j < contactKeys.size(); ++j) {
                    ContactKey contactKey = contactKeys.get(j);
                    // The contact's current encode key, matched by hash id, is always kept. Only
                    // the first five other keys returned for that contact are kept. A contact with
                    // one encode key and eight others contributes six entries.
                    if (contactKey.getHashId() == contact.getEncodeHashID()) {
                        keyList.add(contactKey);
                    } else if (decodeKeyCount < 5) {
                        keyList.add(contactKey);
                        ++decodeKeyCount;
                    }
                }
            }
        }

        ArrayList<GroupInfo> groups = SecureCommDBManager.getInstance(account).getGroupList();
        for (int i = 0; i < groups.size(); ++i) {
            GroupInfo groupInfo = groups.get(i);
            ArrayList<GroupKey> groupKeys =
                    SecureCommDBManager.getInstance(account).getGroupKeyByGroupID(groupInfo.getId());
            if (groupKeys.size() > 0) {
                // Takes only the first five group keys in the order the database returns them, not
                // necessarily the newest five.
                int keyCount = Math.min(groupKeys.size(), 5);
                for (int j = 0; j < keyCount; ++j) {
                    GroupKey groupKey = groupKeys.get(j);
                    keyList.add(groupKey);
                }
            }
        }

        // Newest keys first
        Collections.sort(keyList, (key1, key2) -> {
            if (key1 instanceof ContactKey) {
                if (key2 instanceof ContactKey) {
                    ContactKey contactKey1 = (ContactKey) key1;
                    ContactKey contactKey2 = (ContactKey) key2;
                    if (contactKey1.getCreateTime() == contactKey2.getCreateTime()) {
                        return contactKey1.getId() <= contactKey2.getId() ? 1 : -1;
                    }
                    return contactKey1.getCreateTime() <= contactKey2.getCreateTime() ? 1 : -1;
                } else if (key2 instanceof GroupKey) {
                    ContactKey contactKey = (ContactKey) key1;
                    GroupKey groupKey = (GroupKey) key2;
                    if (contactKey.getCreateTime() == groupKey.getCreateTime()) {
                        return 0;
                    }
                    return contactKey.getCreateTime() <= groupKey.getCreateTime() ? 1 : -1;
                }
            } else if (key1 instanceof GroupKey) {
                if (key2 instanceof ContactKey) {
                    GroupKey groupKey = (GroupKey) key1;
                    ContactKey contactKey = (ContactKey) key2;
                    if (groupKey.getCreateTime() == contactKey.getCreateTime()) {
                        return 0;
                    }
                    return groupKey.getCreateTime() <= contactKey.getCreateTime() ? 1 : -1;
                } else if (key2 instanceof GroupKey) {
                    GroupKey groupKey1 = (GroupKey) key1;
                    GroupKey groupKey2 = (GroupKey) key2;
                    if (groupKey1.getCreateTime() == groupKey2.getCreateTime()) {
                        return groupKey1.getId() <= groupKey2.getId() ? 1 : -1;
                    }
                    return groupKey1.getCreateTime() <= groupKey2.getCreateTime() ? 1 : -1;
                }
            }

            return 0;
        });

        JsonObject jsonObject = new JsonObject();
        JsonArray users = new JsonArray();
        JsonArray groupUsers = new JsonArray();

        // At most 500 keys are exported, contact and group keys combined. For example, 420 contact
        // keys plus 200 group keys drops the 120 oldest of the 620.
        for (int i = 0; i < keyList.size() && i < 500; ++i) {
            Object key = keyList.get(i);
            if (key instanceof ContactKey) {
                ContactKey contactKey = (ContactKey) key;
                int contactId = (int) contactKey.getContactId();

                Contact contact = contactSparseArray.get(contactId);

                if (contact != null) {
                    JsonObject userObject = getContactKeyObject(users, contact);

                    JsonObject keyObject = new JsonObject();
                    keyObject.addProperty("key", contactKey.getKey());
                    keyObject.addProperty("hash_id", contactKey.getHashId());

                    // The key whose hash id equals the contact's encode hash goes under
                    // "encode_keys". Every other key goes under "decode_keys".
                    if (contactKey.getHashId() == contact.getEncodeHashID()) {
                        JsonArray keys = (userObject.has("encode_keys")) ?
                                userObject.get("encode_keys").getAsJsonArray() : new JsonArray();
                        keys.add(keyObject);
                        userObject.add("encode_keys", keys);
                    } else {
                        JsonArray keys = (userObject.has("decode_keys")) ?
                                userObject.get("decode_keys").getAsJsonArray() : new JsonArray();
                        // Caps decode keys at five per user in the JSON, regardless of how many
                        // reached this point.
                        if (keys.size() < 5) keys.add(keyObject);
                        userObject.add("decode_keys", keys);
                    }

                    // getContactKeyObject returns the already listed object when the user exists,
                    // so the contains check stops the same user from being appended twice.
                    if (!users.contains(userObject)) users.add(userObject);
                }
            } else if (key instanceof GroupKey) {
                GroupKey groupKey = (GroupKey) key;

                JsonObject groupObject = getGroupKeyObject(groupUsers, groupKey.getGroupId());
                groupObject.addProperty("group_id", groupKey.getGroupId());

                JsonObject keyObject = new JsonObject();
                keyObject.addProperty("key", groupKey.getKey());
                keyObject.addProperty("hash_id", groupKey.getHashId());

                JsonArray keys = (groupObject.has("group_keys")) ?
                        groupObject.get("group_keys").getAsJsonArray() : new JsonArray();
                keys.add(keyObject);
                groupObject.add("group_keys", keys);

                if (!groupUsers.contains(groupObject)) groupUsers.add(groupObject);
            }
        }

        jsonObject.add("user", users);
        jsonObject.add("group", groupUsers);
        // The account's private key goes into the same payload, passed through
        // shuffleRSAPrivateKey before being stored.
        jsonObject.addProperty("pri_key"
                ,SecureKeyUtil.getInstance().shuffleRSAPrivateKey(PreferenceUtil.getInstance().getPrivateKey(account))
        );
        return jsonObject.toString();
    }

    private void uploadSyncKey(String ticketId, String encodeKey, String deviceName) {

        AccountManager.OnResponseListener l = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object obj) {
                DefaultData bean = (DefaultData)obj;

                // Only status 1 stores the ticket and opens the verify dialog.
                if(bean.getStatus() == 1)
                {
                    // Kept for the later QR login verification step tied to this upload.
                    mTicketId = ticketId;
                    hideProgressDialog();
                    showQrCodeLogInVerifyDialog(deviceName);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                hideProgressDialog();
                showErrorToast();
            }
        };

        AccountManager.getInstance().uploadSyncKey(l, account, PreferenceUtil.getInstance().getToken(account)
                , encodeKey);
    }

    /**
     * Returns the existing entry for this account name, or a new object holding only "user_name".
     * A new object is not added to the array here; the caller appends it.
     */
    private JsonObject getContactKeyObject(JsonArray users, Contact contact) {
        JsonObject userObject = null;

        for (JsonElement element : users) {
            JsonObject object = element.getAsJsonObject();
            // Every element in users carries "user_name", because entries are only created with
            // it.
            if (object.get("user_name").getAsString().equals(contact.getAccountName())) {
                userObject = object;
                break;
            }
        }

        if (userObject == null) {
            userObject = new JsonObject();
            userObject.addProperty("user_name", contact.getAccountName());
        }

        return userObject;
    }

}
