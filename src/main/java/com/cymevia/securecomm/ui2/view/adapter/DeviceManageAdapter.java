/*
 * Drives a settings list with up to three sections: a switch that allows desktop sign-in, the
 * currently logged-in desktop with a logout button, and pending desktops with a code and a
 * countdown. Each setter replaces one source object, rebuilds dataList in a fixed order and
 * refreshes the view, and getView picks a row layout from each entry's runtime type. Approving a
 * desktop runs on a worker thread: getContactKeyString builds a JSON key bundle, which is
 * Base64-encoded, written to a temp file, zipped with the desktop's code, re-encoded, uploaded and
 * then verified. Server outcomes go to OnDataChangedListener so the owner can refetch and call the
 * setters again, and one shared progressDialog field is shown before each request and dismissed in
 * its callbacks.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Base64;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.account.data.DesktopPermissionData;
import com.cymevia.securecomm.api.account.data.LoginDesktopData;
import com.cymevia.securecomm.api.account.data.NewDesktopData;
import com.cymevia.securecomm.api.account.data.NewDesktopDatas;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.ContactKey;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.GroupKey;
import com.cymevia.securecomm.ui.holder.InfoHolder;
import com.cymevia.securecomm.ui.holder.LoginDeviceHolder;
import com.cymevia.securecomm.ui.holder.NewDeviceHolder;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.lingala.zip4j.exception.ZipException;

/**
 * Also acts as the checked-change listener for the permission switch, so the switch's rows and
 * this adapter share the isCancelAPI flag.
 */
public class DeviceManageAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
    static final String TAG = "DeviceManageAdapter";


    /**
     * Used for inflation, string lookup, dialogs, toasts and the private temp directory during
     * approval.
     */
    Activity context;
    private LayoutInflater inflater;
    /**
     * Mixed-type rows: DesktopPermissionData, HashMap section headers, LoginDesktopData and
     * NewDesktopData. Only handleDataList writes it.
     */
    private ArrayList<Object> dataList;
    /**
     * Formats a remaining duration in milliseconds as minutes:seconds. UTC keeps the local zone
     * offset out of the result, so 95000 ms shows as "01:35".
     */
    private SimpleDateFormat timeFormat;

    private DesktopPermissionData desktopPermissionData;
    private LoginDesktopData loginDesktopData;
    private NewDesktopDatas newDesktopDatas;

    /**
     * Runs for 180 seconds and ticks every 500 ms. Each tick rebinds all rows so the countdown
     * text of pending desktops moves forward, and onFinish does nothing.
     */
    private CountDownTimer countDownTimer;
    /**
     * Bound to the looper of the thread that builds the adapter. The approval worker posts
     * showErrorMessage through it so the toast and the dismissal run on that thread.
     */
    Handler handler;
    /**
     * Filled by getContactKeyString with contact id (cast to int) mapped to Contact, so each key
     * can be matched to its owner when the JSON is built.
     */
    private SparseArray<Contact> contactSparseArray;

    public DeviceManageAdapter(Activity context, String account) {
        this.account = account;
        this.context = context;
        inflater = LayoutInflater.from(context);
        dataList = new ArrayList<>();
        timeFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        handler = new Handler();
        contactSparseArray = new SparseArray<>();
        countDownTimer = new CountDownTimer(180000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                notifyDataSetChanged();
            }

            @Override
            public void onFinish() {
            }
        };
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable when handleDataList rebuilds the list.
        return position;
    }

    /**
     * Each of the three setters rebuilds the whole list, so the sections keep the same order
     * whichever data arrives first. Passing null removes that section.
     */
    public void setDesktopPermissionData(DesktopPermissionData desktopPermissionData) {
        this.desktopPermissionData = desktopPermissionData;
        handleDataList();
        notifyDataSetChanged();
    }

    public void setLoginDesktopData(LoginDesktopData loginDesktopData) {
        this.loginDesktopData = loginDesktopData;
        handleDataList();
        notifyDataSetChanged();
    }

    public void setNewDesktopDatas(NewDesktopDatas newDesktopDatas) {
        this.newDesktopDatas = newDesktopDatas;
        handleDataList();
        notifyDataSetChanged();
    }

    /**
     * Row order is the permission row, then the login header and row, then the approval header and
     * one row per pending desktop. For example, all three sources with two pending desktops give 1
     * + 2 + 3 = 6 rows.
     */
    private void handleDataList() {
        synchronized (dataList) {
            dataList.clear();
            if (desktopPermissionData != null) {
                dataList.add(desktopPermissionData);
            }
            if (loginDesktopData != null) {
                // Header rows are plain maps whose "title" and "content" values getView reads back
                // as text.
                HashMap map = new HashMap();
                map.put("title", context.getString(R.string.label_login_desktop));
                map.put("content", context.getString(R.string.info_device));
                dataList.add(map);
                dataList.add(loginDesktopData);
            }
            // An empty desktops array adds no approval section and leaves the timer as it was.
            if (newDesktopDatas != null && newDesktopDatas.getDesktops().length > 0) {
                // Cancelling before starting restarts the full 180-second tick window on every
                // rebuild that has pending desktops.
                countDownTimer.cancel();
                countDownTimer.start();
                HashMap map = new HashMap();
                map.put("title", context.getString(R.string.label_approval));
                map.put("content", context.getString(R.string.info_approval));
                dataList.add(map);
                for (int i = 0, size = newDesktopDatas.getDesktops().length; i < size; i++) {
                    dataList.add(newDesktopDatas.getDesktops()[i]);
                }
            }
        }
    }

    /**
     * One field is shared by every request, so each new show replaces the reference that the
     * callbacks dismiss.
     */
    ProgressDialog progressDialog;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Dispatches on the entry's type. The permission row and the header rows share
        // item_device_info and InfoHolder.
        if (dataList.get(position) instanceof DesktopPermissionData) {
            InfoHolder holder;
            // A recycled view is reused only when its tag holds the same holder type. Otherwise a
            // fresh view is inflated and tagged at the end of the branch.
            if (convertView == null || !(convertView.getTag() instanceof InfoHolder)) {
                holder = new InfoHolder();
                convertView = inflater.inflate(R.layout.item_device_info, parent, false);
                holder.mainFrame = convertView.findViewById(R.id.mainFrame);
                holder.textTitle = convertView.findViewById(R.id.textTitle);
                holder.textContent = convertView.findViewById(R.id.textContent);
                holder.switchPermission = convertView.findViewById(R.id.switchAllow);
            } else {
                holder = (InfoHolder) convertView.getTag();
            }

            holder.textTitle.setText(context.getText(R.string.label_allow));
            holder.textContent.setVisibility(View.VISIBLE);
            holder.textContent.setText(context.getText(R.string.info_allow));
            holder.switchPermission.setVisibility(View.VISIBLE);
            // The listener is detached before setChecked so binding a row doesn't fire
            // onCheckedChanged and send a server request. It is reattached afterwards.
            holder.switchPermission.setOnCheckedChangeListener(null);
            // An enable value of 1 means the switch shows as on. Any other value shows it as off.
            holder.switchPermission.setChecked(1 == ((DesktopPermissionData) dataList.get(position)).getEnable());
            holder.switchPermission.setOnCheckedChangeListener(this);
            // The permission row shows the divider and header rows hide it. The views are
            // recycled, so each branch sets it explicitly.
            convertView.findViewById(R.id.frameLine).setVisibility(View.VISIBLE);

            convertView.setTag(holder);

            return convertView;
        } else if (dataList.get(position) instanceof HashMap) {
            InfoHolder holder;
            if (convertView == null || !(convertView.getTag() instanceof InfoHolder)) {
                holder = new InfoHolder();
                convertView = inflater.inflate(R.layout.item_device_info, parent, false);
                holder.mainFrame = convertView.findViewById(R.id.mainFrame);
                holder.textTitle = convertView.findViewById(R.id.textTitle);
                holder.textContent = convertView.findViewById(R.id.textContent);
                holder.switchPermission = convertView.findViewById(R.id.switchAllow);
            } else {
                holder = (InfoHolder) convertView.getTag();
            }

            holder.textTitle.setText((CharSequence) ((HashMap) dataList.get(position)).get("title"));
            holder.textContent.setText((CharSequence) ((HashMap) dataList.get(position)).get("content"));
            holder.textContent.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the switch's space, so header text lays out the same as the
            // permission row.
            holder.switchPermission.setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.frameLine).setVisibility(View.GONE);
            convertView.setTag(holder);

            return convertView;
        } else if (dataList.get(position) instanceof LoginDesktopData) {
            LoginDeviceHolder holder;
            if (convertView == null || !(convertView.getTag() instanceof LoginDeviceHolder)) {
                holder = new LoginDeviceHolder();
                convertView = inflater.inflate(R.layout.item_device_logined, parent, false);
                holder.textPCName = convertView.findViewById(R.id.textPCName);
                holder.checkRemoteWipe = convertView.findViewById(R.id.checkRemoteDelete);
                holder.btnLogout = convertView.findViewById(R.id.btnLogout);
            } else {
                holder = (LoginDeviceHolder) convertView.getTag();
            }
            LoginDesktopData data = (LoginDesktopData) dataList.get(position);

            holder.textPCName.setText(data.getName());

            // The checkbox is read when the button is clicked, not when the row is bound. The
            // remote-wipe choice is sent as 1 or 0.
            LoginDeviceHolder finalHolder = holder;
            holder.btnLogout.setOnClickListener(v -> {
                progressDialog = ProgressDialog.show(context, context.getString(R.string.msg_loading),
                        context.getString(R.string.msg_wait_2));
                AccountManager.getInstance().desktopLogout(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object data) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // A status of 1 asks the owner to refetch, which rebuilds the list without
                        // the logged-in desktop. Any other status only shows the error toast.
                        if (((DefaultData) data).getStatus() == 1) {
                            if (listener != null) {
                                listener.onDataChanged();
                            }
                        } else {
                            Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onRequestFail(Exception exception) {
                        Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                }, account, PreferenceUtil.getInstance().getToken(account), finalHolder.checkRemoteWipe.isChecked() ? 1 : 0);
            });
            convertView.setTag(holder);

            return convertView;
        } else if (dataList.get(position) instanceof NewDesktopData) {
            NewDeviceHolder holder;
            if (convertView == null || !(convertView.getTag() instanceof NewDeviceHolder)) {
                holder = new NewDeviceHolder();
                convertView = inflater.inflate(R.layout.item_device_new, parent, false);
                holder.textPCName = convertView.findViewById(R.id.textPCName);
                holder.textCode = convertView.findViewById(R.id.textCode);
                holder.textTime = convertView.findViewById(R.id.textTime);
                holder.btnAuth = convertView.findViewById(R.id.btnAuth);
            } else {
                holder = (NewDeviceHolder) convertView.getTag();
            }
            NewDesktopData data = (NewDesktopData) dataList.get(position);

            holder.textPCName.setText(data.getName());
            holder.btnAuth.setOnClickListener(v -> {
                progressDialog = ProgressDialog.show(context, context.getString(R.string.msg_loading),
                        context.getString(R.string.msg_wait_2));
                // Database reads, file writes and zipping run off the UI thread. Every failure
                // path posts showErrorMessage through handler and stops.
                new Thread() {
                    public void run() {
                        // At this point the variable holds the raw JSON bundle. It only holds
                        // Base64 text after the zip bytes are encoded further down.
                        String base64 = getContactKeyString();
                        // The app-private "temp" directory holds both the intermediate "sync" file
                        // and "temp.zip".
                        File fileDir = context.getDir("temp", Context.MODE_PRIVATE);
                        File file = new File(fileDir, "sync");
                        try {
                            FileWriter fileWriter = new FileWriter(file);
                            // The JSON bytes (platform default charset) are Base64-encoded without
                            // line breaks before they are written.
                            fileWriter.write(Base64.encodeToString(base64.getBytes(), Base64.NO_WRAP));
                            fileWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            handler.post(() -> showErrorMessage());
                            return;
                        }
                        // This is the same path as file, the input to the zip step.
                        File sourceFile = new File(fileDir, "sync");
                        File zipFile = new File(fileDir, "temp.zip");
                        try {
                            // Any earlier zip is removed before a new one is written to the same
                            // path.
                            if (zipFile.exists()) {
                                // delete exist file
                                zipFile.delete();
                            }

                            // zip file
                            ZipUtil.zipFile(zipFile.getAbsolutePath(), sourceFile, data.getCode());
                            // The unzipped sync file is deleted only after zipping succeeds.
                            file.delete();
                        } catch (ZipException e) {
                            e.printStackTrace();
                            handler.post(() -> showErrorMessage());
                            return;
                        }

                        // zip file to base64
                        try {
                            // The buffer is sized from the zip's length, cast to int, and filled
                            // with one read call.
                            byte[] buffer = new byte[(int) zipFile.length()];
                            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(zipFile));
                            inputStream.read(buffer, 0, buffer.length);
                            inputStream.close();
                            // The variable now holds the Base64 of the zip bytes, the payload for
                            // uploadSyncKey.
                            base64 = Base64.encodeToString(buffer, Base64.NO_WRAP);
                            Log.d(TAG, "base64 length:" + base64.length());
                            zipFile.delete();
                            Log.d(TAG, "zipFile:" + zipFile.exists());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            handler.post(() -> showErrorMessage());
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            handler.post(() -> showErrorMessage());
                            return;
                        }

                        // Stops before any request when encoding produced no text, for example
                        // from a zero-length zip.
                        if (base64.isEmpty()) {
                            handler.post(() -> showErrorMessage());
                            return;
                        }
                        // Two requests are chained: the key bundle is uploaded first, and
                        // desktopVerify with the desktop's UUID and code is sent only if that
                        // upload returns status 1.
                        AccountManager.getInstance().uploadSyncKey(new AccountManager.OnResponseListener() {
                            @Override
                            public void onRequestSuccess(Object response) {
                                if (((DefaultData) response).getStatus() == 1) {
                                    AccountManager.getInstance().desktopVerify(new AccountManager.OnResponseListener() {
                                        @Override
                                        public void onRequestSuccess(Object result) {
                                            if (((DefaultData) result).getStatus() == 1) {
                                                if (listener != null) {
                                                    listener.onDataChanged();
                                                }
                                            } else {
                                                Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                                            }

                                            // The dialog is dismissed whatever the verify status
                                            // was.
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                        }

                                        @Override
                                        public void onRequestFail(Exception exception) {
                                            Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                        }
                                    }, account, PreferenceUtil.getInstance().getToken(account), data.getUUID(), data.getCode());
                                } else {
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }

                                    Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onRequestFail(Exception exception) {
                                Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        }, account, PreferenceUtil.getInstance().getToken(account), base64);
                    }
                }.start();
            });
            holder.textCode.setText(data.getCode());
            // Remaining time is the desktop's expiry minus SyncTimeUtil's time. For example, an
            // expiry 100,000 ms after the current time shows "01:40".
            long expire = data.getExpireDate() - SyncTimeUtil.getTime();
            // An expired entry shows "00:00" and asks the owner to refetch. This happens on every
            // bind of that row, including each timer tick, until the data is replaced.
            if (expire < 0) {
                expire = 0;
                if (listener != null) {
                    listener.onDataChanged();
                }
            }
            holder.textTime.setText(timeFormat.format(new Date(expire)));
            convertView.setTag(holder);

            return convertView;
        }

        // A row of any other type returns the recycled view unchanged, which may be null.
        return convertView;
    }

    /**
     * Shared failure path for the approval worker, always reached through handler.post.
     */
    final void showErrorMessage() {
        Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_SHORT).show();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 取出所有聯絡人的key和群組的key,轉成string以便上傳給server
     *
     * @return String
     */
    final String getContactKeyString() {
        // Per contact, every key whose hash id equals the contact's encode hash is kept, plus up
        // to five other keys in database order. Per group, the first five keys are kept. The list
        // is then sorted newest first, and at most 500 entries are turned into the "user" and
        // "group" arrays.
        List<Object> transmitData = new ArrayList<>();
        ArrayList<Contact> contacts = SecureCommDBManager.getInstance(account).getAllContacts(true);
        for (int i = 0, size = contacts.size(); i < size; i++) {
            Contact contact = contacts.get(i);
            // Caches the contact so the JSON phase can find a key's owner by contact id.
            contactSparseArray.put((int) contact.getId(), contact);
            ArrayList<ContactKey> contactKeys = SecureCommDBManager.getInstance(account).getContactKeyByContact(contact); //取出每個聯絡人的key
            if (contactKeys.size() > 0) {
                // Only keys that are not the encode key count toward the limit of five. For
                // example, 1 encode key and 8 others gives 6 keys.
                int sendCount = 0; //每個使用者只取自己和 5把解碼key
                for (int j = 0; j < contactKeys.size(); j++) {
                    ContactKey key = contactKeys.get(j);
                    if (key.getHashId() == contact.getEncodeHashID()) {
                        transmitData.add(key);
                    } else if (sendCount < 5) {
                        transmitData.add(key);
                        sendCount++;
                    }
                }
            }

        }

        ArrayList<GroupInfo> gourpList = SecureCommDBManager.getInstance(account).getGroupList(); //取出所有群組
        for (int i = 0; i < gourpList.size(); i++) {
            GroupInfo info = gourpList.get(i);
            ArrayList<GroupKey> groupKeyList = SecureCommDBManager.getInstance(account).getGroupKeyByGroupID(info.getId()); //取出每個群組的key
            if (groupKeyList.size() > 0) {
                int j = 0;
                // Takes min(size, 5). For example, 8 group keys give the first 5 and 3 give all 3.
                int sendCount = groupKeyList.size() > 5 ? 5 : groupKeyList.size(); //每個群組只取出５把解碼key
                while (j < sendCount) {
                    GroupKey groupKey = groupKeyList.get(j);
                    transmitData.add(groupKey);
                    j++;
                    if (j == groupKeyList.size()) {
                        break;
                    }
                }
            }

        }

        // A list of one or no entries is already in order.
        if (transmitData.size() > 1) {
            //　sort by createTime key_id
            Collections.sort(transmitData, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) { // 1代表o1順序比较互后面,-1代表o1順序比较前面
                    // Returns 1 when o1's createTime is less than or equal to o2's, so o1 goes
                    // after o2 and newer keys come first. For example, times 200 and 100 sort as
                    // 200, 100.
                    if (o1 instanceof ContactKey) {
                        if (o2 instanceof ContactKey) {
                            if (((ContactKey) o1).getCreateTime() == ((ContactKey) o2).getCreateTime()) {
                                // Two contact keys with equal times are ordered by larger id
                                // first.
                                return Long.compare(((ContactKey) o2).getId(), ((ContactKey) o1).getId());
                            }
                            return ((ContactKey) o1).getCreateTime() <= ((ContactKey) o2).getCreateTime() ? 1 : -1;
                        } else if (o2 instanceof GroupKey) {
                            if (((ContactKey) o1).getCreateTime() == ((GroupKey) o2).getCreateTime()) {
                                // On equal times a contact key goes before a group key. The branch
                                // at 473 gives the mirror result.
                                return -1;
                            }
                            return ((ContactKey) o1).getCreateTime() <= ((GroupKey) o2).getCreateTime() ? 1 : -1;
                        }
                    } else if (o1 instanceof GroupKey) {
                        if (o2 instanceof ContactKey) {
                            if (((GroupKey) o1).getCreateTime() == ((ContactKey) o2).getCreateTime()) {
                                return 1;
                            }
                            return ((GroupKey) o1).getCreateTime() <= ((ContactKey) o2).getCreateTime() ? 1 : -1;
                        } else if (o2 instanceof GroupKey) {
                            if (((GroupKey) o1).getCreateTime() == ((GroupKey) o2).getCreateTime()) {
                                return Long.compare(((GroupKey) o2).getId(), ((GroupKey) o1).getId());
                            }
                            return ((GroupKey) o1).getCreateTime() <= ((GroupKey) o2).getCreateTime() ? 1 : -1;
                        }
                    }
                    // Entries of any other type compare as equal.
                    return 0;
                }
            });
        }
        JsonObject jsonObject = new JsonObject();

        JsonArray jsonArrayUser = new JsonArray();
        JsonArray jsonArrayGroup = new JsonArray();

        // Because the list is sorted newest first, the cap keeps the 500 newest keys and drops
        // older ones from the bundle.
        int MAX_COUNT = 500;
        for (int i = 0; i < transmitData.size() && i < MAX_COUNT; i++) {
            if (transmitData.get(i) instanceof ContactKey) {
                ContactKey contactKey = (ContactKey) transmitData.get(i);
                // Keys whose contact id isn't in contactSparseArray are skipped.
                Contact contact = contactSparseArray.get((int) contactKey.getContactId());
                if (contact != null) {
                    // Finds the existing entry for this user_name or makes a new, unattached one.
                    JsonObject jsonObject0 = getContactKeyObject(jsonArrayUser, contact);

                    JsonObject innerObject = new JsonObject();
                    innerObject.addProperty("key", contactKey.getKey());
                    innerObject.addProperty("hash_id", contactKey.getHashId());

                    // The encode key is the one whose hash id matches the contact's encode hash.
                    // Every other key goes to decode_keys.
                    if (contactKey.getHashId() == contact.getEncodeHashID()) {  // encode key
                        JsonArray array;
                        if (jsonObject0.has("encode_keys")) {
                            array = jsonObject0.get("encode_keys").getAsJsonArray();
                        } else {
                            array = new JsonArray();
                            jsonObject0.add("encode_keys", array);
                        }
                        array.add(innerObject);
                    } else {    // decode key
                        JsonArray array;
                        if (jsonObject0.has("decode_keys")) {
                            array = jsonObject0.get("decode_keys").getAsJsonArray();
                        } else {
                            array = new JsonArray();
                            jsonObject0.add("decode_keys", array);
                        }
                        // Caps decode_keys at five per user in the JSON as well.
                        int MAX = 5;
                        if (array.size() < MAX) {
                            array.add(innerObject);
                        }
                    }

                    // A found object is already in the array, so only a new object is appended,
                    // and each user appears once.
                    if (!jsonArrayUser.contains(jsonObject0)) {
                        jsonArrayUser.add(jsonObject0);
                    }
                }
            } else if (transmitData.get(i) instanceof GroupKey) {
                GroupKey groupKey = (GroupKey) transmitData.get(i);

                JsonObject jsonObject0 = getGroupKeyObject(jsonArrayGroup, groupKey.getGroupId());
                // Sets the same group_id value the lookup already gave the object, so the field is
                // unchanged.
                jsonObject0.addProperty("group_id", groupKey.getGroupId());

                JsonObject innerObject = new JsonObject();
                innerObject.addProperty("key", groupKey.getKey());
                innerObject.addProperty("hash_id", groupKey.getHashId());

                JsonArray array;
                if (jsonObject0.has("group_keys")) {
                    array = jsonObject0.get("group_keys").getAsJsonArray();
                } else {
                    array = new JsonArray();
                    jsonObject0.add("group_keys", array);
                }
                array.add(innerObject);

                if (!jsonArrayGroup.contains(jsonObject0)) {
                    jsonArrayGroup.add(jsonObject0);
                }
            }
        }
        // The result has the shape {"user":[{user_name, encode_keys, decode_keys}],
        // "group":[{group_id, group_keys}], "pri_key":...}.
        jsonObject.add("user", jsonArrayUser);
        jsonObject.add("group", jsonArrayGroup);

        // append private key
        String shuffleKey = SecureKeyUtil.getInstance().shuffleRSAPrivateKey(PreferenceUtil.getInstance().getPrivateKey(account));
        jsonObject.addProperty("pri_key", shuffleKey);

        return jsonObject.toString();
    }

    /**
     * Linear search by user_name. A new object is not added here, because the caller appends it
     * after filling in the keys.
     */
    private JsonObject getContactKeyObject(JsonArray jsonArray, Contact contact) {
        JsonObject jsonObject0 = null;
        for (JsonElement jsonElement : jsonArray) {
            JsonObject candidate = jsonElement.getAsJsonObject();
            if (candidate.get("user_name").getAsString().equals(contact.getAccountName())) {
                jsonObject0 = candidate;
                break;
            }
        }
        if (jsonObject0 == null) {
            jsonObject0 = new JsonObject();
            jsonObject0.addProperty("user_name", contact.getAccountName());
        }
        return jsonObject0;
    }

    /**
     * Same lookup keyed by group_id read as a long. New objects are returned without being added
     * to the array.
     */
    private JsonObject getGroupKeyObject(JsonArray jsonArray, long groupId) {
        JsonObject jsonObject0 = null;
        for (JsonElement jsonElement : jsonArray) {
            JsonObject candidate = jsonElement.getAsJsonObject();
            if (candidate.get("group_id").getAsLong() == groupId) {
                jsonObject0 = candidate;
                break;
            }
        }
        if (jsonObject0 == null) {
            jsonObject0 = new JsonObject();
            jsonObject0.addProperty("group_id", groupId);
        }
        return jsonObject0;
    }

    /**
     * Tells the owner to refetch the desktop data after a request succeeds, or when a pending
     * desktop has expired.
     */
    public interface OnDataChangedListener {
        void onDataChanged();
    }

    OnDataChangedListener listener;

    public void setOnDataChangedListener(OnDataChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Set in the constructor. It selects the database instance and the stored token, and every
     * request sends it.
     */
    String account;

    /**
     * Sends 1 to allow and 0 to disallow. Success triggers a refetch, and the switch keeps its new
     * position until the rebuilt list rebinds it.
     */
    public void callSetPermission(boolean isChecked) {
        progressDialog = ProgressDialog.show(context, context.getString(R.string.msg_loading),
                context.getString(R.string.msg_wait_2));
        AccountManager.getInstance().setDesktopPermission(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (((DefaultData) data).getStatus() == 1) {
                    if (listener != null) {
                        listener.onDataChanged();
                    }
                } else {
                    Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onRequestFail(Exception exception) {
                Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }, account, PreferenceUtil.getInstance().getToken(account), isChecked ? 1 : 0);
    }

    /**
     * Set when the user declines to turn the permission off. It swallows the one checked-change
     * event fired by switching back on.
     */
    private boolean isCancelAPI = false;

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Clears the flag first, so only the next event is skipped.
        if (isCancelAPI) {
            isCancelAPI = false;
            return;
        }

        // Turning the permission off needs confirmation, while turning it on calls the server
        // right away.
        if (!isChecked) {
            new AlertDialog.Builder(context)
                    .setTitle("")
                    .setMessage(context.getString(R.string.info_not_allow))
                    .setPositiveButton(context.getString(R.string.btn_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callSetPermission(isChecked);
                        }
                    })
                    .setNegativeButton(context.getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isCancelAPI = true;
                            // Setting the switch back on fires onCheckedChanged again, and the
                            // flag set above makes that call return without a request.
                            buttonView.setChecked(true);
                        }
                    })
                    .show();
        } else {
            callSetPermission(isChecked);
        }
    }
}
