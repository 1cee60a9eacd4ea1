/*
 * Gives kanban screens shared helpers for card content, contacts, permissions and attached files.
 * Card text is encrypted with a key built from the room's post AES key and a per-card hash key,
 * and stored as a small JSON wrapper: createEncodePostMsg builds the wrapper, decodeCardMsg opens
 * it and getCardMessage reads its "msg" field. A room id with a dash is a direct chat between two
 * account ids, and any other room id is a group id looked up in the local database. Edit and
 * viewer checks, and the @-mention list, all branch on that split. Attached files are copied out
 * of the app's kanban cache into a public download folder before they are opened.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.KanbanData;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public abstract class KanbanBaseActivity extends BaseActivity {
    /**
     * Name of the sub-folder under the app's download directory that receives opened kanban files.
     */
    public static String KANBAN_FOLDER = "kanban";


    /**
     * Returns the "msg" field of the decrypted card JSON, or "" when decryption yields nothing,
     * the text is not JSON or the field is absent.
     */
    protected String getCardMessage(String id, String subId) {
        String cardMessage = "";
        try {
            String orgDecodedCardInfo = decodeCardMsg(id, subId);
            if (!orgDecodedCardInfo.isEmpty()) {
                JSONObject jsonObject = new JSONObject(orgDecodedCardInfo);
                cardMessage = jsonObject.optString("msg", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cardMessage;
    }

    /**
     * Resolves a file in the public kanban folder, creating the folder first or replacing a plain
     * file that sits at its path.
     */
    protected File getKanbanExternalFile(String fileName) {
        File kanbanFolder = new File(Tools.getDownloadStorageDir(getString(R.string.app_name)), KANBAN_FOLDER);
        if (!kanbanFolder.exists()) {
            kanbanFolder.mkdirs();
        }

        if (!kanbanFolder.isDirectory()) {
            kanbanFolder.delete();
            kanbanFolder.mkdirs();
        }

        // getName() drops any directory part, so "a/b/report.pdf" resolves to "report.pdf" inside
        // the kanban folder.
        File target = new File(kanbanFolder, new File(fileName).getName());
        try {
            // Rejects names that still leave the folder after getName(), such as "..", whose
            // canonical parent is the folder's own parent and not the folder.
            if (!kanbanFolder.getCanonicalFile().equals(target.getCanonicalFile().getParentFile())) {
                throw new IllegalArgumentException("Invalid file name: " + fileName);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid file name: " + fileName, e);
        }
        return target;
    }

    /**
     * id is the JSON wrapper produced by createEncodePostMsg, not a numeric id. Any failure in key
     * lookup, parsing or decryption leaves the result as "".
     */
    protected String decodeCardMsg(String id, String subId) {
        String decodedCardInfo = "";
        try {
            String aesKey = DataManager.getInstance().getPostAesKey(subId);
            JSONObject jsonObject = new JSONObject(id);
            String hashKey = jsonObject.getString("hash_content_key");
            String encodedCardInfo = jsonObject.getString("hash_content");
            // Combines the room's post key with this card's hash key and yields two hex strings,
            // which are converted to bytes as the two key inputs of the AES call.
            String[] k1AndK2 = SecureKeyUtil.getInstance().keyShuffle(aesKey, hashKey);
            decodedCardInfo = SecureKeyUtil.getInstance().decryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(k1AndK2[0]),
                    SecureKeyUtil.getInstance().convertHexStringToByte(k1AndK2[1]), encodedCardInfo);
        } catch (Exception e) {
        }
        return decodedCardInfo;
    }


    /**
     * Mirror of decodeCardMsg: a fresh hash content key is made for this room and account, then
     * shuffled with the room's post key to encrypt msg. On failure the returned JSON lacks the
     * fields that were not yet put, and is "{}" if the error came before either put.
     */
    protected String createEncodePostMsg(String msg, String subId) {
        JSONObject cardJson = new JSONObject();
        try {
            String hashKey = SecureKeyUtil.getInstance().createHashContentKey(subId, account);
            String aesKey = DataManager.getInstance().getPostAesKey(subId);
            String encodedCardInfo;
            String[] k1AndK2 = SecureKeyUtil.getInstance().keyShuffle(aesKey, hashKey);
            encodedCardInfo = SecureKeyUtil.getInstance().encryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(k1AndK2[0]),
                    SecureKeyUtil.getInstance().convertHexStringToByte(k1AndK2[1]), msg);
            cardJson.put("hash_content", encodedCardInfo);
            cardJson.put("hash_content_key", hashKey);
        } catch (Exception e) {
        }
        return cardJson.toString();
    }


    /**
     * With a null name the contact is only looked up by id and may come back null. With a name, a
     * missing contact is added to the database with that name and the given id, and its profile is
     * requested from the server.
     */
    protected Contact getOrCreateContact(String accountStr, long accountId) {
        Contact contact = null;
        if (accountStr == null) {
            contact = GlobalData.getInstance(account).getContact(accountId);
        } else {
            contact = GlobalData.getInstance(account).getContact(accountStr);
            if (contact == null) {
                contact = SecureCommDBManager.getInstance(account).addContact(accountStr, accountStr, "", accountId, false, false);
                MqttClientManager.getInstance(account).getUserProfileFromAPI(accountStr);
            }
        }
        return contact;
    }

    /**
     * Joins the display names of the delegates that resolve to a contact, separated by commas.
     * Delegates with no contact are skipped, and an empty or null array gives "".
     */
    protected String handleContactName(BoardCardItem.DelegateBean[] delegateBeans) {
        StringBuffer stringBuffer = new StringBuffer();
        if (delegateBeans != null && delegateBeans.length > 0) {
            for (BoardCardItem.DelegateBean delegateBean : delegateBeans) {
                String delegateName = "";
                Contact delegateContact = getOrCreateContact(delegateBean.getUserName(), delegateBean.getUserId());
                if (delegateContact != null) {
                    delegateName = delegateContact.getNameForDisplay();
                    stringBuffer.append(delegateName);
                    stringBuffer.append(',');
                }

            }

            // Drops the trailing comma: "X,Y," becomes "X,Y".
            if (stringBuffer.length() > 0)
                stringBuffer.deleteCharAt(stringBuffer.length() - 1);
        }
        return stringBuffer.toString();
    }

    /**
     * destId "12-34" grants editing when the current account id is 12 or 34. A plain id grants
     * editing only when that group exists locally.
     */
    protected boolean canEditExecutor(String destId) {
        boolean canEdit = false;
        if (destId.contains("-")) {
            long account1Id = Long.parseLong(destId.split("-")[0]);
            long account2Id = Long.parseLong(destId.split("-")[1]);
            long myId = PreferenceUtil.getInstance().getAccountId(account);
            canEdit = account1Id == myId || account2Id == myId ? true : false;
        } else {
            GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(Long.valueOf(Long.parseLong(destId)));
            if (groupInfo != null) {
                canEdit = true;
            }
        }
        return canEdit;


    }

    /**
     * Builds the @-mention choices, always starting with the at-all entry, followed by room
     * members other than the current user and then the board's viewers other than the current
     * user.
     */
    protected List<Contact> getAtContactList(String subId, KanbanData kanbanData, long myAccountId) {
        List<Contact> atContactList = new ArrayList<>();

        List<String> atAllMemberList = new ArrayList<>();
        List<String> newMemberList = new ArrayList<>();
        atContactList.add(Tools.getAtAllCotact());

        if (subId.contains("-")) {
            //單聊
            long account1Id = Long.parseLong(subId.split("-")[0]);
            long account2Id = Long.parseLong(subId.split("-")[1]);
            // Each side of a direct chat is checked separately, so both parties are added when
            // neither is the current account.
            if (account1Id != myAccountId) {
                Contact otherContact = getOrCreateContact(null, account1Id);
                atContactList.add(otherContact);
            }
            if (account2Id != myAccountId) {
                Contact otherContact = getOrCreateContact(null, account2Id);
                atContactList.add(otherContact);
            }
        } else {
            //群聊
            GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(Long.parseLong(subId));
            if (groupInfo != null) {
                try {
                    // The group's member list is a JSON array, and each user name is added once,
                    // skipping the current account. A parse failure is reported to Crashlytics and
                    // leaves whatever names were already gathered.
                    JsonArray memberArray = new JsonParser().parse(groupInfo.getMemberList()).getAsJsonArray();
                    for (int i = 0; i < memberArray.size(); i++) {
                        JsonObject jsonObject = memberArray.get(i).getAsJsonObject();
                        String userName = Tools.getUerNameFromMemberList(jsonObject);
                        if (!userName.equals(account) && !atAllMemberList.contains(userName)) {
                            atAllMemberList.add(userName);
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                for (int i = 0; i < atAllMemberList.size(); i++) {
                    Contact contact = GlobalData.getInstance(account).getContact(atAllMemberList.get(i));
                    if (contact == null) {
                        // Unknown members are stored with id 0 and queued so their profiles can be
                        // fetched.
                        contact = SecureCommDBManager.getInstance(account).addContact(atAllMemberList.get(i), atAllMemberList.get(i), "", 0, false, false);
                        if (!atAllMemberList.get(i).equals(account)) {
                            newMemberList.add(atAllMemberList.get(i));
                        }
                    }
                    atContactList.add(contact);
                }
                if (newMemberList.size() > 0) {
                    // Fetches the new profiles in batches of at most 999 names on a single
                    // background thread, passing each call its own ArrayList copy of the batch.
                    Observable.fromIterable(Tools.choppedList(newMemberList, 999))
                            .observeOn(Schedulers.single())
                            .subscribe(chopped -> {
                                ArrayList<String> copyChopped = new ArrayList<>(chopped);
                                MqttClientManager.getInstance(account).getUserProfileFromNewAPI(copyChopped);
                            });
                }
            }
        }

        // Viewers are appended even in direct chats, after the room members.
        if (kanbanData != null) {
            for (KanbanData.ViewerItem viewerItem : kanbanData.getViewerItems()) {
                if (viewerItem.getUserId() == myAccountId)
                    continue;

                Contact otherContact = getOrCreateContact(null, viewerItem.getUserId());
                atContactList.add(otherContact);
            }
        }

        return atContactList;
    }

    /**
     * Room members (a party of the direct chat, or any user when the group exists locally) may
     * always edit. Anyone else needs a viewer entry with edit auth 1. kanbanData must be non-null
     * when that fallback is reached.
     */
    protected boolean canEditByViewer(String subId, KanbanData kanbanData, long myAccountId) {
        boolean canEdit = false;
        if (subId.contains("-")) {
            //單聊
            long account1Id = Long.parseLong(subId.split("-")[0]);
            long account2Id = Long.parseLong(subId.split("-")[1]);
            if (account1Id == myAccountId || account2Id == myAccountId){
                canEdit = true;
                return canEdit;
            }
        } else {
            //群聊
            GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(Long.parseLong(subId));
            if (groupInfo != null) {
                canEdit = true;
                return canEdit;
            }
        }

        for (KanbanData.ViewerItem viewerItem : kanbanData.getViewerItems()) {
            if (viewerItem.getUserId() == myAccountId) {
                canEdit = viewerItem.getEditAuth() == 1;
                break;
            }
        }
        return canEdit;
    }

    /**
     * True when the current account is neither party of the direct chat, or when the group is not
     * in the local database.
     */
    protected boolean isViewer(String subId, long myAccountId){
        boolean isViewer = false;
        if (subId.contains("-")) {
            //單聊
            long account1Id = Long.parseLong(subId.split("-")[0]);
            long account2Id = Long.parseLong(subId.split("-")[1]);
            if (account1Id != myAccountId && account2Id != myAccountId){
                isViewer = true;
            }
        } else {
            //群聊
            GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(Long.parseLong(subId));
            if (groupInfo == null) {
                isViewer = true;
            }
        }
        return isViewer;
    }

    /**
     * Removes only the first entry with the same object id. Objects.equals makes two null object
     * ids match.
     */
    protected boolean removeItemFromList(List<BoardCardItem.FileBean> fileBeanList, BoardCardItem.FileBean fileBean) {
        boolean removed = false;
        Iterator<BoardCardItem.FileBean> iterator = fileBeanList.iterator();
        while (iterator.hasNext()) {
            BoardCardItem.FileBean item = iterator.next();
            if (Objects.equals(item.getObjectId(), fileBean.getObjectId())) {
                iterator.remove();
                removed = true;
                break;
            }
        }
        return removed;
    }

    /**
     * Opens an attachment through one of three routes: a cached server file is copied to the
     * public folder, a missing cache file is downloaded first, and a file with no object id is
     * opened from its local path.
     */
    protected void handleKanbanFile(BoardCardItem.FileBean fileBean) {
        // Without storage permission the request is made with request code 0 and the method
        // returns, so the file is not opened in this call.
        if (!PermissionUtil.checkPermission(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
            return;
        }
        if (fileBean.getObjectId() != null) {
            File cacheFile = Tools.getKanbanFileByObjectId(fileBean.getObjectId(), account);
            if (cacheFile.exists()) {
                File tempPath = getKanbanExternalFile(fileBean.getFilename());
                // A copy that already exists under the same file name is reused as-is.
                if (!tempPath.exists()) {
                    showProgressDialog();
                    Tools.copyFile(cacheFile, tempPath);
                    hideProgressDialog();
                }
                openFile(tempPath, fileBean.getFilename());
            } else {
                showProgressDialog();
                FileManager.getInstance().downloadKanbanFile(fileBean.getObjectId(), account)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally(() -> hideProgressDialog())
                        .retryWhen(errors -> {
                            // retry up to three times with a growing delay, but not when the file is missing
                            AtomicInteger retryCount = new AtomicInteger();
                            // Errors 1, 2 and 3 wait 1, 2 and 3 seconds before the download is
                            // retried. The fourth error, or any FileNotFoundException, ends the
                            // error stream, which completes the download without calling the error
                            // handler, while doFinally still hides the dialog.
                            return errors.takeWhile(e ->
                                    !(e instanceof FileNotFoundException) && retryCount.getAndIncrement() != 3)
                                    .flatMap(e -> Observable.timer(retryCount.get(), TimeUnit.SECONDS));
                        })
                        .subscribe(result -> {
                            File file = new File(result);
                            if (file.exists()) {
                                File tempPath = getKanbanExternalFile(fileBean.getFilename());
                                Tools.copyFile(cacheFile, tempPath);
                                openFile(tempPath, fileBean.getFilename());
                            } else {
                                showErrorToast();
                            }
                        }, error -> {
                            this.handleErrorLog(error);
                        });
            }
        } else {
            // Files with no object id are not uploaded yet and are read from their local path.
            // Nothing happens if that path no longer exists.
            File file = new File(fileBean.getFilePath());
            if (file.exists()) {
                openFile(file, fileBean.getFilename());
            }
        }
    }

    /**
     * Always returns true. The chooser call decides which app opens the file.
     */
    protected boolean openFile(File file, String filename) {
        FileDownloader.openFileWhitChooser(this, file, filename);
        return true;
    }

    /**
     * Shown only while the activity is resumed, and built on the UI thread. The listener receives
     * the OK click.
     */
    protected void showNoReadPermissionDialog(DialogInterface.OnClickListener listener) {
        if (Tools.isActivityResumed(this)) {
            AndroidUtilities.runOnUIThread(() -> {
                new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                        .setTitle("")
                        .setMessage(getString(R.string.item_no_read_permission_hint))
                        .setPositiveButton(getString(R.string.btn_ok), listener)
                        .show();
            });
        }
    }

    /**
     * Same as the read dialog, but with the no-edit-permission message.
     */
    protected void showNoEditPermissionDialog(DialogInterface.OnClickListener listener) {
        if (Tools.isActivityResumed(this)) {
            AndroidUtilities.runOnUIThread(() -> {
                new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                        .setTitle("")
                        .setMessage(getString(R.string.item_no_edit_permission_hint))
                        .setPositiveButton(getString(R.string.btn_ok), listener)
                        .show();
            });
        }
    }

}
