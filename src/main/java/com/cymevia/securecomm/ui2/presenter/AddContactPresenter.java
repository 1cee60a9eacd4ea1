/*
 * Runs the add-contact screen. It takes a typed name, a phone number or scanned QR content from
 * the view, asks the account server for a match, shows the match, and on confirmation saves the
 * friend in the local database. Search results are kept in fields that the later add calls read:
 * accountData for name searches, tempBotInfoBean and tempBotChatKeyBean for "@" names, and
 * userProfileBean for QR profile lookups. A search for a name therefore has to finish before
 * modifyContact or addFriendByQRCodeToken is called for it. Listener requests report back through
 * AccountManager callbacks, while the add and QR flows run RxJava chains on the io scheduler and
 * deliver results on the main thread.
 */
package com.cymevia.securecomm.ui2.presenter;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.api.account.data.GetBotChatKeyBean;
import com.cymevia.securecomm.api.account.data.GetBotInfoBean;
import com.cymevia.securecomm.api.account.data.KeyData;
import com.cymevia.securecomm.api.account.data.SearchContactData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.StickerProductBean;
import com.cymevia.securecomm.db.data.UserProfileBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.AddContactActivity;
import com.cymevia.securecomm.ui2.view.IAddContactView;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.QRCodeUtil;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class AddContactPresenter implements IAddContactPresenter {
    private static final String TAG = ChangePasswordPresenter.class.getSimpleName();
    private SecureCommApplication secureCommApplication;
    private IAddContactView addContactView;
    private AccountManager accountManager;
    /**
     * Last reply from searchNormalUser, stored even when the search missed; modifyContact reads
     * its nickname, email and user id for names without "@".
     */
    private SearchContactData accountData;
    /**
     * Set by getProfileById during a QR token lookup; addFriendByQRCodeToken reads its nickname
     * and user id for names without "@".
     */
    private UserProfileBean userProfileBean;
    private HashMap tempCSDSearchInfo;
    /**
     * Holds the reverse of tempCSDSearchInfo, mapping each plain name back to its "@" form.
     */
    private HashMap tempCSDDisplayNameInfo;
    /**
     * Last bot info reply from searchBotAccount, kept even when its status is not 1; the add
     * methods read its display name, key version, bot account id and photo key for "@" names.
     */
    private GetBotInfoBean tempBotInfoBean;
    private GetBotChatKeyBean tempBotChatKeyBean;
    private SecureCommDBManager dbManager;
    private PreferenceUtil preferenceUtil = PreferenceUtil.getInstance();
    private String account;
    private KeyData chatKeyData = null;
    private String photoKey;
    /**
     * Thumbnail size handed as a string to both image loaders in downloadNewThumb.
     */
    private static final int thumbSize = 72;


    /**
     * Ties the presenter to one signed-in account: the database manager and every token and
     * account-id lookup use this account string. Both lookup maps are filled here, so routing of
     * "@" names is fixed for the presenter's lifetime.
     */
    public AddContactPresenter(SecureCommApplication secureCommApplication, IAddContactView addContactView, String account) {
        this.account = account;
        this.secureCommApplication = secureCommApplication;
        this.addContactView = addContactView;

        accountManager = AccountManager.getInstance();
        dbManager = SecureCommDBManager.getInstance(account);

        tempCSDSearchInfo = new HashMap<String, String>();
        tempCSDSearchInfo.put("@maxbet", "maxbet");
        tempCSDSearchInfo.put("@bong88", "bong88");
        tempCSDSearchInfo.put("@keo68", "keo68");
        tempCSDSearchInfo.put("@eu88", "eu88");
        tempCSDSearchInfo.put("@eu88csd", "eu88csd");
        tempCSDSearchInfo.put("@maxbetcsd", "maxbetcsd");
        tempCSDSearchInfo.put("@bong88csd", "bong88csd");
        tempCSDSearchInfo.put("@keo68csd", "keo68csd");
        tempCSDSearchInfo.put("@maxbet_agent", "maxbet_agent");
        tempCSDSearchInfo.put("@eu88_agent", "eu88_agent");
        tempCSDSearchInfo.put("@bong88_agent", "bong88_agent");

        tempCSDDisplayNameInfo = new HashMap<String, String>();
        tempCSDDisplayNameInfo.put("maxbet", "@maxbet");
        tempCSDDisplayNameInfo.put("bong88", "@bong88");
        tempCSDDisplayNameInfo.put("keo68", "@keo68");
        tempCSDDisplayNameInfo.put("eu88", "@eu88");
        tempCSDDisplayNameInfo.put("eu88csd", "@eu88csd");
        tempCSDDisplayNameInfo.put("maxbetcsd", "@maxbetcsd");
        tempCSDDisplayNameInfo.put("bong88csd", "@bong88csd");
        tempCSDDisplayNameInfo.put("keo68csd", "@keo68csd");
        tempCSDDisplayNameInfo.put("maxbet_agent", "@maxbet_agent");
        tempCSDDisplayNameInfo.put("eu88_agent", "@eu88_agent");
        tempCSDDisplayNameInfo.put("bong88_agent", "@bong88_agent");
    }

    /**
     * Chooses the search route. Null input does nothing. Anti-stress mode reports not found
     * without any request. Input that is blank after trimming asks the view for an account,
     * flagging whether the phone prompt applies. Phone mode sends the untrimmed text to
     * checkPhoneNumber. Otherwise a name is searched as a normal user with type 2, or as a bot
     * when it starts with "@" and is not a key of tempCSDSearchInfo. Example: " alice " trims to
     * "alice" and goes to searchNormalUser.
     */
    @Override
    public void checkContact(AddContactActivity.SearchMode searchMode, String contactName) {
        if (contactName == null) {
            return;
        }

        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            addContactView.showNotFound();
            return;
        }

        // the phone search uses the input as entered, untrimmed
        String rawInput = contactName;
        contactName = contactName.trim();
        if (contactName.isEmpty()) {
            addContactView.showEnterAccountDialog(searchMode == AddContactActivity.SearchMode.Phone);
            return;
        }

        if (searchMode == AddContactActivity.SearchMode.Phone) {
            // search phone
            checkPhoneNumber(rawInput);
        } else {
            if (contactName != null && !contactName.isEmpty()) {
                if (contactName.startsWith("@")) {
                    if (tempCSDSearchInfo.containsKey(contactName)) {
                        // search normal user api
                        contactName = contactName.substring(1);
                        // Name searches use type 2; the phone route in checkPhoneNumber resolves
                        // to a user name and then searches with type 1.
                        searchNormalUser(contactName, 2);
                    } else {
                        // search bot account api
                        searchBotAccount(contactName);
                    }
                } else {
                    // search normal user api
                    searchNormalUser(contactName, 2);
                }
            }
        }
    }

    /**
     * Builds an international number from the stored dial prefix plus the typed digits, normalises
     * it with libphonenumber using the stored region, and asks the server which user owns it. No
     * progress dialog is shown here, but the callbacks still hide it.
     */
    private void checkPhoneNumber(String phone) {
        String countryCode = PreferenceUtil.getInstance().getDiaNumber();
        String phoneNumberWithPlus = countryCode + phone;

        // Creating a PhoneNumber before the try gives the string-building step below a value even
        // when parsing throws.
        Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();
        try {
            phoneNumber = PhoneNumberUtil.getInstance().parse(phoneNumberWithPlus, PreferenceUtil.getInstance().getCountryCode());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Example: dial prefix "+44" and input "7700900123" give "+447700900123". That parses to
        // country code 44 and national number 7700900123, and is rebuilt as "+447700900123". The
        // national number is a long, so any leading zero it held does not appear here.
        String checkPhoneNumber = "+" + phoneNumber.getCountryCode() + phoneNumber.getNationalNumber();

        // On status 1 the reply's message field holds the matching user name, which is then
        // searched by name. Any other status, or a reply missing either field, ends as not found.
        AccountManager.getInstance().checkPhoneValid(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                try {
                    JSONObject jsonObject = (JSONObject) object;
                    int status = jsonObject.getInt("status");
                    String userName = jsonObject.getString("message");
                    if (status == 1) {
                        searchNormalUser(userName, 1);
                    } else {
                        addContactView.hideProgressDialog();
                        addContactView.showNotFound();
                    }
                } catch (Exception e) {
                    addContactView.hideProgressDialog();
                    addContactView.showNotFound();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                addContactView.hideProgressDialog();
                addContactView.showNotFound();
            }

        }, checkPhoneNumber);
    }

    /**
     * Shows progress, then searches with this account's token and id. A hit needs status 1, a data
     * object, and a user type of 1 or 4. Status 406 shows the too-many-searches warning, and every
     * other reply shows not found. A failed request shows the error toast instead of not found.
     * The reply is stored in accountData before any check, so modifyContact later reads whatever
     * the last search returned.
     */
    private void searchNormalUser(String contactName, int type) {
        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                accountData = (SearchContactData) object;
                if (accountData.getStatus() == 1 && accountData.getData() != null && (accountData.getData().getType() == 1 || accountData.getData().getType() == 4)) {
                    addContactView.updateResultView(accountData.getData().getUserName(), accountData.getData().getNickname(), accountData.getData().getPhoto());
                    addContactView.hideProgressDialog();
                } else {
                    if (accountData.getStatus() == 406) {
                        addContactView.hideProgressDialog();
                        addContactView.showSearchTooMuchWarring();
                    } else {
                        addContactView.hideProgressDialog();
                        addContactView.showNotFound();
                    }
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                addContactView.hideProgressDialog();
                addContactView.showErrorToast();
            }
        };

        addContactView.showProgressDialog();
        accountManager.searchUser(responseListener, account, PreferenceUtil.getInstance().getToken(account), PreferenceUtil.getInstance().getAccountId(account), type, contactName);
    }

    /**
     * Looks up an "@" account with its "@" kept. The reply is parsed into a GetBotInfoBean whose
     * account name is forced to the searched name. It is saved in tempBotInfoBean whatever its
     * status, so an add that follows reads this bean.
     */
    private void searchBotAccount(String contactName) {
        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                JSONObject responseBody = (JSONObject) object;
                GetBotInfoBean getBotAccountInfoBean = new GetBotInfoBean();
                getBotAccountInfoBean.parseFromJsonObject(responseBody);
                getBotAccountInfoBean.setBotAccountName(contactName);
                tempBotInfoBean = getBotAccountInfoBean;
                if (getBotAccountInfoBean.getStatus() == 1) {
                    addContactView.updateResultView(getBotAccountInfoBean.getBotAccountName(), getBotAccountInfoBean.getDisplayName(), getBotAccountInfoBean.getPhotoKey());
                } else {
                    addContactView.showNotFound();
                }
                // The chat key request is sent after every successful reply, using the id and key
                // version parsed from it, even when the status was not 1.
                getBotAccountKey(getBotAccountInfoBean.getBotAccountID(), getBotAccountInfoBean.getKeyVer());
                addContactView.hideProgressDialog();
            }

            @Override
            public void onRequestFail(Exception e) {
                addContactView.hideProgressDialog();
                addContactView.showNotFound();
            }
        };

        addContactView.showProgressDialog();
        accountManager.getBotInfo(responseListener, account, PreferenceUtil.getInstance().getToken(account), contactName);
    }

    /**
     * Wraps the stored public key in PEM header and footer lines so the server can encrypt the
     * bot's chat key for this account. The answer arrives asynchronously into tempBotChatKeyBean,
     * so an add started before it lands sees whatever the field held then.
     */
    private void getBotAccountKey(long botAccountID, long keyVer) {
        // own public key in PEM form, used by the server to wrap the bot chat key
        String under = "-----BEGIN PUBLIC KEY-----";
        String content = under + "\n" + PreferenceUtil.getInstance().getPublicKey(account);
        content = content + "\n" + "-----END PUBLIC KEY-----";

        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                JSONObject responseBody = (JSONObject) object;
                GetBotChatKeyBean getBotChatKeyBean = new GetBotChatKeyBean();
                getBotChatKeyBean.parseFromJsonObject(responseBody);
                // This field is set when the key request succeeds and cleared when it fails, so it
                // is null before the first answer and after a failed request.
                tempBotChatKeyBean = getBotChatKeyBean;
            }

            @Override
            public void onRequestFail(Exception e) {
                tempBotChatKeyBean = null;
            }
        };

        accountManager.getBotChatKey(responseListener, account, PreferenceUtil.getInstance().getToken(account), botAccountID, keyVer, content);
    }

    /**
     * Decodes this account's stored RSA private key and uses it to unwrap the server-encrypted AES
     * chat key. It returns an empty string when the private key cannot be decoded or unwrapping
     * throws, and callers skip saving the key on an empty result.
     */
    private String decodeBotChatKey(String encryptAESKeyStr) {
        PrivateKey privateKey = SecureKeyUtil.getInstance().decodeRSAPrivateKey(PreferenceUtil.getInstance().getPrivateKey(account));
        if (privateKey == null) {
            return "";
        }

        try {
            return SecureKeyUtil.getInstance().decodeAESKey(encryptAESKeyStr, privateKey);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Sends the friend request, with type 0 for "@" names and 1 otherwise. On status 1 an existing
     * contact is updated or a new one is inserted, then removed from recommendations, and the
     * screen closes with RESULT_OK. Status 802 shows the friend-limit warning, and any other
     * status shows the service error toast. Stream errors hide progress and go to Crashlytics
     * without a message to the user.
     */
    @SuppressLint("CheckResult")
    @Override
    public void modifyContact(String contactName) {
        addContactView.showProgressDialog();
        // The map step comes after observeOn, so the Gson parse of the reply runs on the main
        // thread.
        accountManager.addFriend(preferenceUtil.getAccountId(account), preferenceUtil.getToken(account), contactName, contactName.startsWith("@") ? 0 : 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map((responseObject) -> {
                    Gson gson = new GsonBuilder().create();
                    return DataManager.fromJson(gson, responseObject.toString(), ContactData.class);
                })
                .subscribe((contactData) -> {
                    if (contactData.getStatus() == 1) {
                        Contact contact;
                        // The database check decides between updating an existing row and
                        // inserting a new contact. Existing rows get the friend and new-friend
                        // flags set before any other update.
                        boolean contactExistence = dbManager.checkContact(contactName, false);
                        if (contactExistence) {
                            contact = dbManager.getContactByAccountName(contactName);
                            dbManager.updateFriend(contactName, true);
                            dbManager.updateNewFriend(contactName, true);
                            if (contactName.startsWith("@")) {
                                dbManager.updateDisplayName(contact, tempBotInfoBean.getDisplayName());
                                // The bot account id is stored only when the key reply has status
                                // 1. It is stored even if decoding gave an empty key and nothing
                                // was saved.
                                if (tempBotChatKeyBean != null && tempBotChatKeyBean.getStatus() == 1) {
                                    String decodeChatKey = decodeBotChatKey(tempBotChatKeyBean.getEncodedChatKey());
                                    if (decodeChatKey.length() > 0) {
                                        // The decoded key is saved under the key version from the
                                        // bot info, and the encode hash id is set to that same
                                        // version.
                                        dbManager.saveContactKey(contact.getId(), 1, tempBotInfoBean.getKeyVer(), decodeChatKey);
                                        dbManager.updateContactEncodeHashID(contact.getId(), tempBotInfoBean.getKeyVer());
                                    }
                                    dbManager.updateContactBotAccountID(contact.getId(), tempBotInfoBean.getBotAccountID());
                                }

                                if (tempBotInfoBean.getPhotoKey() != null) {
                                    dbManager.updatePhotoKey(contact.getAccountName(), tempBotInfoBean.getPhotoKey());
                                }
                            } else {
                                // The nickname comes from the last name search, and the full
                                // profile is then requested through the MQTT client for this
                                // account.
                                dbManager.updateDisplayName(contact, accountData.getData().getNickname());
                                MqttClientManager.getInstance(account).getUserProfileFromAPI(contactName);
                            }
                            // GlobalData is refreshed only after all database writes for the
                            // contact are done.
                            GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                        } else {
                            if (contactName.startsWith("@")) {
                                // Bot contacts are inserted with an empty email and user id 0, and
                                // their display name comes from the bot info.
                                contact = dbManager.addContact(contactName, tempBotInfoBean.getDisplayName(), "", 0l, false, true);
                                if (tempBotInfoBean.getPhotoKey() != null) {
                                    dbManager.updatePhotoKey(contact.getAccountName(), tempBotInfoBean.getPhotoKey());
                                }

                                // As in the existing-contact path, an empty decoded key is not
                                // saved.
                                if (tempBotChatKeyBean != null && tempBotChatKeyBean.getStatus() == 1) {
                                    String decodeChatKey = decodeBotChatKey(tempBotChatKeyBean.getEncodedChatKey());
                                    if (decodeChatKey.length() > 0) {
                                        dbManager.saveContactKey(contact.getId(), 1, tempBotInfoBean.getKeyVer(), decodeChatKey);
                                        dbManager.updateContactEncodeHashID(contact.getId(), tempBotInfoBean.getKeyVer());
                                    }
                                    dbManager.updateContactBotAccountID(contact.getId(), tempBotInfoBean.getBotAccountID());
                                }
                            } else {
                                contact = dbManager.addContact(contactName, accountData.getData().getNickname(), accountData.getData().getEmail(), accountData.getData().getUserId(), false, true);
                                if (photoKey != null) {
                                    dbManager.updatePhotoKey(contact.getAccountName(), photoKey);
                                }
                                MqttClientManager.getInstance(account).getUserProfileFromAPI(contactName);
                            }
                            // A new contact gets its new-friend flag only after insertion, since
                            // the row must exist first.
                            dbManager.updateNewFriend(contactName, true);
                            GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                        }
                        // Both the update and insert paths end here, so recommendation removal and
                        // closing the screen happen once per successful add.
                        RecommendContactUtil.removeRecommendContactByName(contactName, account);
                        addContactView.hideProgressDialog();
                        addContactView.back(Activity.RESULT_OK);
                    } else if (contactData.getStatus() == 802) {
                        addContactView.hideProgressDialog();
                        addContactView.showFriendTooMuchWarring();
                    } else {
                        addContactView.hideProgressDialog();
                        addContactView.showToast(R.string.info_service_error, 1);
                    }
                }, (error) -> {
                    addContactView.hideProgressDialog();
                    error.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(error);
                });
    }

    /**
     * For "@" names, Glide loads the bot photo from the persistence domain under "BotPhoto/" with
     * rounded corners of radius 4, falling back to the official avatar on error. A null or empty
     * key leaves the view untouched. For other names, a stored contact whose photo key equals the
     * given one reuses the local "l" thumbnail through ImageCache on the shared executor. Any
     * other case downloads the photo with the new key.
     */
    @Override
    public void downloadNewThumb(String accountName, String photoKey) {
        Contact contact = dbManager.getContactByAccountName(accountName);
        if (accountName.startsWith("@")) {
            // download bot account photo
            // use Glide to load
            if (photoKey != null && photoKey.length() > 0) {
                GlideApp.with(secureCommApplication)
                        .load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + photoKey)
                        .error(Tools.getResourceId(secureCommApplication, R.attr.drawable_avatar_offcial))
                        .transform(new GlideRoundTransform(4))
                        .into(addContactView.getThumbView());
            }

            return;
        }

        if (contact != null && contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && contact.getPhotoKey().equals(photoKey)) {
            String path = PictureUtil.getThumbPath(accountName, "l", account);
            ImageCache.getInstance().newOriginalTask(addContactView.getThumbView()).executeOnExecutor(Executors.getInstance(),
                    path, String.valueOf(thumbSize));
        } else {
            PictureUtil.downloadPhotoFile(secureCommApplication, accountName,
                    addContactView.getThumbView(), "l", String.valueOf(thumbSize), photoKey, account);
        }
    }

    /**
     * Only loads the country code; the view's other setup happens outside this presenter.
     */
    @Override
    public void viewOnCreate() {
        loadCountryCode();
    }

    /**
     * Pushes the stored dial prefix, or one derived from the device locale, into the view.
     */
    @Override
    public void loadCountryCode() {
        String countryCode = getCountryCode();
        addContactView.setCountryCode(countryCode);
    }

    /**
     * Handles scanned QR text. The MD5 password and SHA-256 secret come from fixed strings and are
     * used only by the sub-account login path. Anti-stress mode reports not found. Content that is
     * a valid contact QR either carries a token, which getQrcodeInfo resolves, or an account id,
     * which is routed like a typed name. Content with no account id, and content that is not a
     * valid contact QR, is handed to subAccountLogin. If that throws, the invalid-contact dialog
     * is shown.
     */
    @Override
    public void checkQRCodeContact(String result) {
        String password = SecureKeyUtil.getInstance().getMD5("YOUR_QR_LOGIN_PASSWORD");
        String secretKey = SecureKeyUtil.getInstance().byteToSHA256("YOUR_QR_LOGIN_SECRET".getBytes());

        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            addContactView.showNotFound();
            return;
        }

        if (QRCodeUtil.checkValidQRCodeContent(result)) {
            // Clears any saved token first, so a scan without a token does not carry over one from
            // an earlier scan; getQrcodeInfo saves the new token for types 0 and 1.
            addContactView.saveQRCodeToken("");

            String qrCodeToken = QRCodeUtil.getQRCodeToken(result);
            if (!qrCodeToken.isEmpty()) {
                getQrcodeInfo(qrCodeToken);
            } else {
                String accountId = QRCodeUtil.getAddContactAccountID(result).trim();

                if (accountId.isEmpty()) {
                    try {
                        addContactView.subAccountLogin(password, secretKey, result);
                    } catch (Exception e) {
                        addContactView.showInvalidContactDialog();
                    }
                    return;
                }

                // Same "@" routing as checkContact: mapped names become a normal user search
                // without "@", and other "@" names become a bot search.
                if (accountId.startsWith("@")) {
                    if (tempCSDSearchInfo.containsKey(accountId)) {
                        // search normal user api
                        String userName = accountId.substring(1);
                        searchNormalUser(userName, 2);
                    } else {
                        // search bot account api
                        searchBotAccount(accountId);
                    }
                } else {
                    searchNormalUser(accountId, 2);
                }
            }
        } else {
            try {
                addContactView.subAccountLogin(password, secretKey, result);
            } catch (Exception e) {
                addContactView.showInvalidContactDialog();
            }
        }

    }

    /**
     * Stores the contact exactly as modifyContact does, but confirms by posting the QR token
     * instead of sending an add-friend request. For names without "@" the nickname and user id
     * come from userProfileBean, filled by getProfileById, and the email is stored empty.
     */
    @SuppressLint("CheckResult")
    @Override
    public void addFriendByQRCodeToken(String contactName, String qrToken) {
        addContactView.showProgressDialog();
        accountManager.postQrcodeAction(preferenceUtil.getAccountId(account), preferenceUtil.getToken(account), qrToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map((responseObject) -> {
                    Gson gson = new GsonBuilder().create();
                    return DataManager.fromJson(gson, responseObject.toString(), ContactData.class);
                })
                .subscribe((contactData) -> {
                    if (contactData.getStatus() == 1) {
                        Contact contact;
                        boolean contactExistence = dbManager.checkContact(contactName, false);
                        if (contactExistence) {
                            contact = dbManager.getContactByAccountName(contactName);
                            dbManager.updateFriend(contactName, true);
                            dbManager.updateNewFriend(contactName, true);
                            if (contactName.startsWith("@")) {
                                dbManager.updateDisplayName(contact, tempBotInfoBean.getDisplayName());
                                if (tempBotChatKeyBean != null && tempBotChatKeyBean.getStatus() == 1) {
                                    String decodeChatKey = decodeBotChatKey(tempBotChatKeyBean.getEncodedChatKey());
                                    if (decodeChatKey.length() > 0) {
                                        dbManager.saveContactKey(contact.getId(), 1, tempBotInfoBean.getKeyVer(), decodeChatKey);
                                        dbManager.updateContactEncodeHashID(contact.getId(), tempBotInfoBean.getKeyVer());
                                    }
                                    dbManager.updateContactBotAccountID(contact.getId(), tempBotInfoBean.getBotAccountID());
                                }

                                if (tempBotInfoBean.getPhotoKey() != null) {
                                    dbManager.updatePhotoKey(contact.getAccountName(), tempBotInfoBean.getPhotoKey());
                                }
                            } else {
                                // normal user
                                dbManager.updateDisplayName(contact, userProfileBean.getNickname());
                                MqttClientManager.getInstance(account).getUserProfileFromAPI(contactName);
                            }
                            GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                        } else {
                            if (contactName.startsWith("@")) {
                                contact = dbManager.addContact(contactName, tempBotInfoBean.getDisplayName(), "", 0l, false, true);
                                if (tempBotInfoBean.getPhotoKey() != null) {
                                    dbManager.updatePhotoKey(contact.getAccountName(), tempBotInfoBean.getPhotoKey());
                                }

                                if (tempBotChatKeyBean != null && tempBotChatKeyBean.getStatus() == 1) {
                                    String decodeChatKey = decodeBotChatKey(tempBotChatKeyBean.getEncodedChatKey());
                                    if (decodeChatKey.length() > 0) {
                                        dbManager.saveContactKey(contact.getId(), 1, tempBotInfoBean.getKeyVer(), decodeChatKey);
                                        dbManager.updateContactEncodeHashID(contact.getId(), tempBotInfoBean.getKeyVer());
                                    }
                                    dbManager.updateContactBotAccountID(contact.getId(), tempBotInfoBean.getBotAccountID());
                                }
                            } else {
                                // normal user
                                contact = dbManager.addContact(contactName, userProfileBean.getNickname(), "", userProfileBean.getUserId(), false, true);
                                if (photoKey != null) {
                                    dbManager.updatePhotoKey(contact.getAccountName(), photoKey);
                                }
                                MqttClientManager.getInstance(account).getUserProfileFromAPI(contactName);
                            }

                            dbManager.updateNewFriend(contactName, true);
                            GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                        }
                        RecommendContactUtil.removeRecommendContactByName(contactName, account);
                        addContactView.hideProgressDialog();
                        addContactView.back(Activity.RESULT_OK);
                    } else if (contactData.getStatus() == 802) {
                        addContactView.hideProgressDialog();
                        addContactView.showFriendTooMuchWarring();
                    } else {
                        addContactView.hideProgressDialog();
                        addContactView.showToast(R.string.info_service_error, 1);
                    }
                }, (error) -> {
                    addContactView.hideProgressDialog();
                    error.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(error);
                });
    }

    /**
     * Posts the invite token. Status 1 records the group locally before opening its chat, and
     * status 57 shows the blocked-by-chatroom dialog. Any other status only hides the progress
     * dialog. The reply JSON is read directly, without Gson.
     */
    @SuppressLint("CheckResult")
    @Override
    public void groupInviteByQRCodeToken(String qrToken, long groupId, String groupName) {
        addContactView.showProgressDialog();
        accountManager.postQrcodeAction(preferenceUtil.getAccountId(account), preferenceUtil.getToken(account), qrToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((jsonObject) -> {
                    addContactView.hideProgressDialog();
                    int resultStatus = jsonObject.getInt("status");
                    if (resultStatus == 1) {
                        createGroup(groupId);
                        addContactView.goGroupChatActivity(groupId, groupName);
                    } else if (resultStatus == 57) {
                        addContactView.showBlockByChatroomDialog();
                    }
                }, (error) -> {
                    addContactView.hideProgressDialog();
                    error.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(error);
                });
    }

    /**
     * Resolves a QR token, and its type field picks the action. Type 0 saves the token and loads
     * the creator's profile, leaving the progress dialog for getProfileById to hide. Type 1 is a
     * group invite, where "creator" is used as the group id. Type 3 caches a sticker product in
     * GlobalData and opens its detail. Type 4 opens an event task for the creator. Any other type
     * shows not found. A non-1 status shows the error toast with that status code, then not found.
     */
    private void getQrcodeInfo(String qrToken) {
        addContactView.showProgressDialog();
        AccountManager.getInstance().getQrcodeInfo(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), qrToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((object -> {
                    JSONObject responseBody = object;
                    if (responseBody.getInt("status") == 1) {
                        JSONObject dataJSONObject = responseBody.getJSONObject("data");
                        long creatorId = dataJSONObject.getLong("creator");

                        int type = dataJSONObject.getInt("type");
                        switch (type) {
                            case 0:
                                addContactView.saveQRCodeToken(qrToken);
                                getProfileById(creatorId);
                                return;
                            case 1:
                                addContactView.hideProgressDialog();
                                addContactView.saveQRCodeToken(qrToken);
                                String groupName = dataJSONObject.getString("title");
                                int memberCount = dataJSONObject.getInt("memberCount");
                                String photoKey = dataJSONObject.getString("photoKey");
                                SecureCommDBManager secureCommDBManager = SecureCommDBManager.getInstance(account);
                                GroupInfo groupInfo = secureCommDBManager.getGroupInfoById(creatorId);
                                // If this account already appears in the stored group's member
                                // list, the existing group is shown instead of an invite.
                                if (groupInfo != null && Tools.getGroupMemberList(groupInfo.getMemberList()).contains(account)) {
                                    addContactView.showGroupContactDialog(groupInfo);
                                } else {
                                    if (photoKey.isEmpty() || Tools.isNullOrEmpty(photoKey)) {
                                        addContactView.showGroupInviteView(creatorId, null, groupName, memberCount);
                                    } else {
                                        // A photo download failure still shows the invite, without
                                        // a photo, and logs the key to Crashlytics.
                                        FileManager.getInstance().downloadGroupPhotoByPhotoKey(creatorId, photoKey, account).subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe((Consumer<String>) (photoPath) -> {
                                                    addContactView.showGroupInviteView(creatorId, photoPath, groupName, memberCount);
                                                }, (Consumer<Throwable>) err -> {
                                                    addContactView.showGroupInviteView(creatorId, null, groupName, memberCount);
                                                    FirebaseCrashlytics.getInstance().recordException(new Throwable("photoKey download fail:" + photoKey));
                                                });
                                    }
                                }
                                return;
                            case 3:
                                addContactView.hideProgressDialog();
                                StickerProductBean stickerProductBean = new StickerProductBean(dataJSONObject.getJSONObject("product"));
                                GlobalData.getInstance(account).putStickerProductBean(stickerProductBean.getProductId(), stickerProductBean);
                                addContactView.goStickerDetail(stickerProductBean.getProductId());
                                return;
                            case 4:
                                addContactView.hideProgressDialog();
                                long accountID = dataJSONObject.getLong("creator");
                                addContactView.goEventTask(accountID);
                                return;
                            default:
                                addContactView.hideProgressDialog();
                                addContactView.showNotFound();
                                return;
                        }
                    } else {
                        addContactView.hideProgressDialog();
                        int reason_code = responseBody.getInt("status");
                        addContactView.showErrorToast(reason_code);
                        addContactView.showNotFound();
                    }
                }), throwable -> {
                    addContactView.hideProgressDialog();
                    addContactView.showNotFound();
                });
    }

    /**
     * Parses the reply with Gson and takes the first element of its data array as the scanned
     * user. It stores that user in userProfileBean for addFriendByQRCodeToken and shows it. A
     * missing data field, an empty array or a parse error shows the error toast, and each path
     * hides progress.
     */
    private void getProfileById(long id) {
        AccountManager.getInstance().getProfileByUserId(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((responseBody -> {
                    try {
                        JsonObject jsonObject = new JsonParser().parse(responseBody.toString()).getAsJsonObject();

                        if (jsonObject.has("data")) {
                            JsonArray users = jsonObject.getAsJsonArray("data");
                            if (users.size() > 0) {
                                JsonObject item = users.get(0).getAsJsonObject();
                                userProfileBean = ConstantUtil.handleUserProfile(item);
                                addContactView.updateResultView(userProfileBean.getUserName(), userProfileBean.getNickname(), userProfileBean.getPhoto());
                                addContactView.hideProgressDialog();
                            } else {
                                addContactView.showErrorToast();
                                addContactView.hideProgressDialog();
                            }
                        } else {
                            addContactView.showErrorToast();
                            addContactView.hideProgressDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        addContactView.showErrorToast();
                        addContactView.hideProgressDialog();
                    }

                }), throwable -> {
                    addContactView.showErrorToast();
                    addContactView.hideProgressDialog();
                    throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                });
    }

    /**
     * If any of the stored region, dial prefix or three-letter country is empty, all four country
     * values are derived from the default locale and saved. Example: region "DE" gives country
     * code 49, so the dial prefix is "+49" and the name is the locale's display country plus "
     * (+49)". libphonenumber returns 0 for a region it does not know, which gives "+0". Either
     * way, the stored dial prefix is returned.
     */
    private String getCountryCode() {
        if (PreferenceUtil.getInstance().getCountryCode().isEmpty() || PreferenceUtil.getInstance().getDiaNumber().isEmpty() || PreferenceUtil.getInstance().getCountryCode3().isEmpty()) {
            String countryCode3 = Locale.getDefault().getISO3Country();
            String countryCode = Locale.getDefault().getCountry();
            String diaNumber = "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(Locale.getDefault().getCountry());
            String countryName = Locale.getDefault().getDisplayCountry() + " (+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(Locale.getDefault().getCountry()) + ")";

            PreferenceUtil.getInstance().setCountryCode3(countryCode3);
            PreferenceUtil.getInstance().setCountryCode(countryCode);
            PreferenceUtil.getInstance().setDiaNumber(diaNumber);
            PreferenceUtil.getInstance().setCountryName(countryName);
        }

        return PreferenceUtil.getInstance().getDiaNumber();
    }

    /**
     * Records the joined group locally by its id only, with empty text fields;
     * groupInviteByQRCodeToken calls this before opening the group chat.
     */
    private void createGroup(long groupId) {
        SecureCommDBManager.getInstance(account).createNewGroup(groupId, "", "", "", "", "", 1, 1);
    }
}
