/*
 * Exports the account's contact keys, group keys and private key to the server, protected by a
 * freshly generated six-digit code that is then shown on screen. keySyncPut2 runs on a worker
 * thread and does the whole export. getContactKeyString builds a JSON bundle, which is
 * Base64-encoded and written to a private temp file. That file is zipped with a password that
 * getRandomEncodeKey derives from the code, read back, Base64-encoded again and sent by
 * uploadSyncKey. The code appears in textCode only when the server reports status 1. This runs
 * once on creation and again on each refresh, and randomString is shared between the worker thread
 * and the upload callback.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.ContactKey;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.GroupKey;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;

import net.lingala.zip4j.exception.ZipException;

public class CodeGeneratorActivity extends BaseActivity {
    private TextView textCode;
    /**
     * Set by the worker thread before the upload and read by the success callback. This way the
     * code displayed is the one whose derived password locked the uploaded zip.
     */
    private String randomString;
    private Toolbar toolbar;
    /**
     * Maps each contact id, cast to int, to its Contact. It is filled while keys are collected and
     * read later to find the owner of each contact key when the JSON is built.
     */
    private SparseArray<Contact> contactSparseArray;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_generator);
        changeFontSize = false;
        contactSparseArray = new SparseArray<>();

        initView();
        keySyncPut2();
    }

    private void initView(){
        textCode = findViewById(R.id.textCode);
        toolbar = findViewById(R.id.toolbar);

        findViewById(R.id.btnRefresh).setOnClickListener(onClickListener);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(v.getId() == R.id.btnRefresh ) {
                // Clears the old code first so the screen never shows a code that does not match
                // the upload now in progress.
                randomString = "";
                textCode.setText(randomString);
                keySyncPut2();
            }


        }
    };



    private void keySyncPut2(){
        // The dialog is shown on the calling thread. The database reads and file work that follow
        // run on a new Thread.
        showProgressDialog();
        new Thread(){
            public void run() {
                String post = getContactKeyString();

                // getDir gives the app-private directory "temp", creating it if needed. The
                // staging file "sync" and the zip are both kept there.
                File dirPath = getDir("temp", Context.MODE_PRIVATE);
                File sourceFileDir = new File(dirPath, "sync");

                try {
                    FileWriter fileWriter = new FileWriter(sourceFileDir);
                    // getBytes() uses the platform default charset. The file ends up holding
                    // Base64 text with no line breaks.
                    byte[] encoded = Base64.encode(post.getBytes(), Base64.NO_WRAP);
                    post = new String(encoded);
                    fileWriter.write(post);
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    showErrorToast();
                    return;
                }

                //Initiate ZIP file and password
                File extractFile = new File(dirPath, "sync");
                // extractFile points at the same "sync" file written above. It is deleted once
                // zipped, so the plain key bundle is not left in the directory.
                File destinationFile = new File(dirPath, "temp.zip");
                try {
                    // Removes any earlier archive at this path before zipping.
                    if (destinationFile.exists()) {
                        destinationFile.delete();
                    }
                    // A new code is made on each run. The zip password is the value derived from
                    // this code, not the raw code itself.
                    randomString = getRandomNumberString();
                    String sha256String = getRandomEncodeKey(randomString);
                    ZipUtil.zipFile(destinationFile.getAbsolutePath(), extractFile, sha256String);
                    extractFile.delete();

                } catch (ZipException e) {
                    e.printStackTrace();
                    extractFile.delete();
                    hideProgressDialog();
                    showErrorToast();
                    return;

                } catch (Exception e) {
                    e.printStackTrace();
                }
                //Load zip file and encode it as Base64
                String zipString = "";
                try {
                    // The array is sized from the zip's length in bytes. The archive is then
                    // Base64-encoded into one string without line wrapping.
                    byte[] encoded = new byte[(int) destinationFile.length()];
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(destinationFile));
                    bufferedInputStream.read(encoded, 0, encoded.length);
                    bufferedInputStream.close();

                    zipString = Base64.encodeToString(encoded,Base64.NO_WRAP);
                    destinationFile.delete();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    showErrorToast();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    showErrorToast();
                    return;
                }

                // An empty string means no bytes were read, for example from a zero-length file,
                // so no upload is attempted.
                if(zipString.isEmpty()){
                    showErrorToast();
                }else{
                    uploadSyncKey(zipString);
                }

            }
        }.start();
    }

    /**
     * Sends the Base64 zip along with the account name and its stored token. Only a DefaultData
     * status of 1 counts as success. Any other status, or a failed request, hides the progress
     * dialog and shows an error.
     */
    private void uploadSyncKey(String syncKey){
        AccountManager.getInstance().uploadSyncKey(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                DefaultData data =(DefaultData) object;
                if(data.getStatus()== 1) {
                    hideProgressDialog();
                    textCode.setText(randomString);
                }else{
                    hideProgressDialog();
                    showErrorToast();
                }

            }

            @Override
            public void onRequestFail(Exception e) {
                hideProgressDialog();
                showErrorToast();
            }
        },account, PreferenceUtil.getInstance().getToken(account),syncKey);
    }

    /**
     * Derives the zip password: the SHA-256 of the six-digit code is passed to
     * SecureKeyUtil.encryptAESMessage together with an MD5 of one fixed string and a SHA-256 of
     * another. The same code therefore always yields the same password. If encryption throws, the
     * initial value of sha256_Encode_string is returned.
     */
    private String getRandomEncodeKey(String zipPassword){
        String sha256String =
                SecureKeyUtil.getInstance().byteToSHA256(zipPassword.getBytes());
        String key1="ZIP_KEY_1_PLACEHOLDER";
        String md1 = SecureKeyUtil.getInstance().getMD5(key1);
        String key2 ="ZIP_KEY_2_PLACEHOLDER";
        String sha2= SecureKeyUtil.getInstance().byteToSHA256(key2.getBytes());


        String sha256_Encode_string = "";
        try {
            sha256_Encode_string =
                    SecureKeyUtil.getInstance().encryptAESMessage(sha2,md1,sha256String);


        } catch (Exception e) {
        }


        return sha256_Encode_string;

    }

    /**
     * Returns the existing element of userArr whose user_name matches the contact's account name,
     * so keys added to it update the array in place. If none matches, it returns a new object
     * holding only user_name, which is not yet in the array and is added by the caller.
     */
    private JsonObject getContactKeyObject(JsonArray userArr,Contact contact){
        JsonObject temp = null;
        for (JsonElement user :userArr){
            temp = user.getAsJsonObject();
            if(temp.get("user_name").getAsString().equals(contact.getAccountName()))
                break;
            else
                temp = null;
        }
        if(temp == null){
            temp = new JsonObject();
            temp.addProperty("user_name",contact.getAccountName());
        }
        return temp;
    }

    /**
     * Same lookup as getContactKeyObject, but keyed on group_id compared as a long.
     */
    private JsonObject getGroupKeyObject(JsonArray groupArr,long groupId){
        JsonObject temp = null;
        for (JsonElement group :groupArr){
            temp = group.getAsJsonObject();
            if(temp.get("group_id").getAsLong() == groupId)
                break;
            else
                temp = null;
        }
        if(temp == null){
            temp = new JsonObject();
            temp.addProperty("group_id",groupId);
        }
        return temp;
    }

    /**
     * Builds the bundle {user:[{user_name, encode_keys, decode_keys}], group:[{group_id,
     * group_keys}], pri_key}. Keys from contacts and groups are pooled, sorted newest first, and
     * at most the first 500 are written.
     */
    private String getContactKeyString(){
        // Collect contact keys and group keys
        ArrayList<Object> mAllKeys = new ArrayList<>();

        ArrayList<Contact> contacts = SecureCommDBManager.getInstance(account).getAllContacts(true);
        for(int j = 0; j < contacts.size(); j ++){
            Contact contact = contacts.get(j);
            contactSparseArray.put((int)contact.getId(), contact);
            ArrayList<ContactKey> allKeys = SecureCommDBManager.getInstance(account).getContactKeyByContact(contact);

            if(allKeys.size()>0){
                int keyHashIdCount = 0;
                for(int i = 0 ; i < allKeys.size();i++){
                    ContactKey key = allKeys.get(i);
                    // Keys whose hash id equals the contact's encode hash id are always kept.
                    // Other keys are capped at five per contact, in database order. For example, 8
                    // keys with 2 matching gives 2 + 5 = 7 collected.
                    if(key.getHashId() == contact.getEncodeHashID()){
                        mAllKeys.add(key);
                    }else{
                        if(keyHashIdCount <5){
                            mAllKeys.add(key);
                            keyHashIdCount++;
                        }
                    }
                }
            }
        }
        ArrayList<GroupInfo> groupInfos =  SecureCommDBManager.getInstance(account).getGroupList();
        for(int j = 0; j < groupInfos.size(); j ++){
            GroupInfo groupInfo = groupInfos.get(j);
            ArrayList<GroupKey> allKeys = SecureCommDBManager.getInstance(account).getGroupKeyByGroupID(groupInfo.getId());
            if(allKeys.size() > 0){
                int keyCount = 0;
                for(int i = 0 ; i < allKeys.size();i++){
                    // Only the first five keys returned for each group are taken; the loop stops
                    // at the sixth.
                    if(keyCount <5){
                        GroupKey key = allKeys.get(i);
                        mAllKeys.add(key);
                        keyCount++;
                    }else{
                        break;
                    }
                }
            }
        }
        // Sorts by createTime in descending order across both key types. Within one type, an equal
        // createTime puts the higher id first. A contact key and a group key with equal times
        // compare as 0.
        Collections.sort(mAllKeys, (o1, o2) -> {
            if(o1 instanceof ContactKey) {
                if( o2 instanceof ContactKey) {
                    if(((ContactKey) o1).getCreateTime() == ((ContactKey) o2).getCreateTime()){
                        if(((ContactKey) o1).getId() > ((ContactKey) o2).getId()){
                            return -1;
                        }
                        return 1;
                    }if(((ContactKey) o1).getCreateTime() > ((ContactKey) o2).getCreateTime()){
                        return -1;
                    }
                    return 1;
                }else if(o2 instanceof GroupKey){
                    if(((ContactKey) o1).getCreateTime() == ((GroupKey) o2).getCreateTime()){
                        return 0;
                    }
                    if(((ContactKey) o1).getCreateTime() > ((GroupKey) o2).getCreateTime()){
                        return -1;
                    }
                    return 1;
                }
            }else if(o1 instanceof GroupKey) {
                if( o2 instanceof ContactKey) {
                    if(((GroupKey) o1).getCreateTime() == ((ContactKey) o2).getCreateTime()){
                        return 0;
                    }
                    if(((GroupKey) o1).getCreateTime() > ((ContactKey) o2).getCreateTime()){
                        return -1;
                    }
                    return 1;
                }else if(o2 instanceof GroupKey){
                    if(((GroupKey) o1).getCreateTime() == ((GroupKey) o2).getCreateTime()){
                        if(((GroupKey) o1).getId() > ((GroupKey) o2).getId()) {
                            return -1;
                        }
                        return 1;
                    }
                    if(((GroupKey) o1).getCreateTime() > ((GroupKey) o2).getCreateTime()){
                        return -1;
                    }
                    return 1;
                }
            }
            return 0;
        });
        String jsonContactKey = "";
        JsonObject root = new JsonObject();
        JsonArray mUserArr = new JsonArray();
        JsonArray mUserGroup = new JsonArray();
        for(int i = 0; i < mAllKeys.size() ; i ++){
            // Because the list is sorted newest first, this cap keeps the 500 most recent keys.
            if(i == 500)
                break;
            Object temp = mAllKeys.get(i);
            if(temp instanceof ContactKey){
                ContactKey contactKey = (ContactKey) temp;
                // A contact key whose contact is not in contactSparseArray is skipped.
                Contact contact = contactSparseArray.get((int)contactKey.getContactId());
                if(contact  != null){
                    JsonObject userObj = getContactKeyObject(mUserArr,contact);
                    JsonObject objKey = new JsonObject();
                    objKey.addProperty("key",contactKey.getKey());
                    objKey.addProperty("hash_id",contactKey.getHashId());
                    // Keys matching the encode hash go to encode_keys without a limit. All others
                    // go to decode_keys, where at most five per user are added; since the list is
                    // sorted, those five are the newest.
                    if(contactKey.getHashId() == contact.getEncodeHashID()){
                        JsonArray mKeysArr = null;
                        if(userObj.has("encode_keys")){
                            mKeysArr = userObj.get("encode_keys").getAsJsonArray();
                        }else{
                            mKeysArr = new JsonArray();
                            userObj.add("encode_keys",mKeysArr);
                        }
                        if(mKeysArr != null){
                            mKeysArr.add(objKey);
                        }
                    }else{
                        JsonArray mKeysArr =null;
                        if(userObj.has("decode_keys")){
                            mKeysArr = userObj.get("decode_keys").getAsJsonArray();
                        }else{
                            mKeysArr = new JsonArray();
                            userObj.add("decode_keys",mKeysArr);
                        }
                        if(mKeysArr != null){
                            if(mKeysArr.size() < 5)
                            mKeysArr.add(objKey);
                        }

                    }
                    // JsonArray.contains compares with equals. An object fetched from the array is
                    // therefore not added twice, while a newly created one is added.
                    if(!mUserArr.contains(userObj)){
                        mUserArr.add(userObj);
                    }

                }
            }else if(temp instanceof GroupKey){
                GroupKey groupKey = (GroupKey) temp;
                JsonObject groupObj = getGroupKeyObject(mUserGroup,groupKey.getGroupId());
                groupObj.addProperty("group_id",groupKey.getGroupId());
                JsonObject objKey = new JsonObject();
                objKey.addProperty("key",groupKey.getKey());
                objKey.addProperty("hash_id",groupKey.getHashId());
                JsonArray mKeysArr = null;
                if(groupObj.has("group_keys")){
                    mKeysArr = groupObj.get("group_keys").getAsJsonArray();
                }else{
                    mKeysArr = new JsonArray();
                    groupObj.add("group_keys",mKeysArr);
                }
                if(mKeysArr != null){
                    mKeysArr.add(objKey);
                }
                if(!mUserGroup.contains(groupObj)){
                    mUserGroup.add(groupObj);
                }
            }
        }
        root.add("user",mUserArr);
        root.add("group",mUserGroup);
        // The account's stored private key goes through SecureKeyUtil.shuffleRSAPrivateKey before
        // it is added to the bundle.
        root.addProperty("pri_key",SecureKeyUtil.getInstance().shuffleRSAPrivateKey(PreferenceUtil.getInstance().getPrivateKey(account)));
        jsonContactKey = root.toString();
        return jsonContactKey;
    }

    /**
     * Returns the sync code, for example 4821 becomes "004821".
     */
    private String getRandomNumberString()  {
        // It will generate a random number from 0 to 999998.
        SecureRandom rnd = new SecureRandom();
        int number = rnd.nextInt(999999);

        // Zero-pad the number to 6 digits.
        return String.format("%06d", number);
    }
}
