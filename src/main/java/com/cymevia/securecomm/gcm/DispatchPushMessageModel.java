/*
 * Turns incoming push payloads into app actions, and registers this device's push tokens with the
 * server for each stored account. dispatchMessage parses the JSON and drops messages whose id is
 * missing or already seen. It then acts on the numeric type: it checks accounts for new messages,
 * fetches announcement and remote-control retain messages, uploads logs, or opens the
 * incoming-call screen for a call invite. Unless a check returned early, it finishes by triggering
 * a retain-message fetch for the main account. The four update-all methods share one pattern:
 * reset the channel's success counter, set deviceCount, then send one request for each of at most
 * five accounts, retried on failure through that account's slot in a static try-count array. When
 * a channel's successes reach deviceCount, the registration-success flag is set in preferences.
 */
package com.cymevia.securecomm.gcm;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.message.HaveNewMessageHandler;
import com.cymevia.securecomm.mqtt.handler.RetainMessageHandler;
import com.cymevia.securecomm.rtc.model.RoomBean;
import com.cymevia.securecomm.rtc.model.RtcCallService;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.GroupCallActivity;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.worker.KeepAliveJob;

import org.json.JSONException;
import org.json.JSONObject;

public class DispatchPushMessageModel {

    private static String TAG = DispatchPushMessageModel.class.getSimpleName();
    /**
     * Created by the first getInstance call of either form and returned by every later call.
     */
    private static DispatchPushMessageModel instance;
    /**
     * Stored only when the instance is built through getInstance(String).
     */
    private String account;
    private Context applicationContext;

    public static String WEBSOCKET_TYPE = "WEBSOCKET_TYPE";
    public static String PUSH_TYPE_FCM = "PUSH_TYPE_FCM";
    public static String PUSH_TYPE_JPUSH = "PUSH_TYPE_JPUSH";
    public static String PUSH_TYPE_XGPUSH = "PUSH_TYPE_XGPUSH";
    public static String PUSH_TYPE_GTPUSH = "PUSH_TYPE_GTPUSH";


    /**
     * Retry counters for each channel, indexed by the account's position in the account list.
     * Their length of five caps how many accounts one update-all call covers. Being static, they
     * are shared by all instances.
     */
    private static int[] fcmTryCount = {0, 0, 0, 0, 0};
    private static int[] jpushTryCount = {0, 0, 0, 0, 0};
    private static int[] xgPushTryCount = {0, 0, 0, 0, 0};
    private static int[] gtPushTryCount = {0, 0, 0, 0, 0};

    /**
     * Number of accounts sent a request by the most recent update-all call on any channel, at most
     * five. The success callbacks compare against it.
     */
    private int deviceCount;

    /**
     * Successful registrations in the current round for each channel; each is reset to zero by its
     * update-all method and compared with deviceCount.
     */
    private int fcmSuccessCount;
    private int jpushSuccessCount;
    private int xgPushSuccessCount;
    private int gtPushSuccessCount;

    /**
     * Both constructors keep the application context, which is later used for system services,
     * intents and the call key lookup.
     */
    private DispatchPushMessageModel() {
        applicationContext = SecureCommApplication.getContext();
    }

    private DispatchPushMessageModel(String account) {
        this.account = account;
        applicationContext = SecureCommApplication.getContext();
    }

    public static DispatchPushMessageModel getInstance() {
        if (instance == null)
            instance = new DispatchPushMessageModel();

        return instance;
    }

    /**
     * If an instance already exists it is returned unchanged and the account argument is ignored.
     */
    public static DispatchPushMessageModel getInstance(String account) {
        if (instance == null)
            instance = new DispatchPushMessageModel(account);

        return instance;
    }

    /**
     * Expects data to be a JSON object whose "data" field holds a JSON string with optional type,
     * id and payload fields; pushType is only logged. type stays -1 when it is absent.
     */
    public void dispatchMessage(String data, String pushType) {
        int type = -1;
        String payload = null;
        String msg = "";
        String startTime = "";
        String messageSerialNo = "";

        // Fetched up front so that the call-invite branch can test the device's own phone call
        // state.
        final TelephonyManager tm = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Runs before parsing, so the keep-alive job is started even for payloads that fail to
        // parse or are dropped later.
        KeepAliveJob.startJob();
        JSONObject payloadJsonObj = null;
        try {

            // Any JSONException in this block aborts the whole dispatch, for example unparsable
            // data, or a type 5 payload that is not an object.
            JSONObject obj = new JSONObject(data);
            Log.d(TAG, "pushType: " + pushType + ", data json:" + obj);

            if (!obj.isNull("data")) {
                // The inner object arrives as a string and is parsed a second time.
                JSONObject json = new JSONObject(obj.getString("data"));
                Log.d(TAG, "push data json:" + json);
                if (!json.isNull("type")) {
                    type = json.getInt("type");
                }

                if (!json.isNull("id")) {
                    messageSerialNo = json.getString("id");
                }

                if (!json.isNull("payload")) {
                    payload = json.getString("payload");
                }

                // For a call invite, the call fields come from payload when it is present, and
                // otherwise from the inner object itself. So
                // {"type":5,"id":"7","msg":..,"startTime":..} with no payload is read directly.
                if (type == 5) {
                    if (payload == null) {
                        payloadJsonObj = json;
                    } else {
                        payloadJsonObj = new JSONObject(payload);
                    }
                }

            }


        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        if (type == 5) {
            // payloadJsonObj is set whenever type parsed as 5, so it is not null here. An invite
            // missing either key is dropped without reaching the id check.
            if (!payloadJsonObj.has("msg") || !payloadJsonObj.has("startTime")) { //check if json string has msg
                return;
            }
        }

        // Check push id: messages without an id or already handled are ignored
        if (messageSerialNo.equals("") || NotifyUtil.checkGcmSended(messageSerialNo)) {
            // Returning here also skips the retain-message refresh at the end, so a repeated push
            // triggers nothing.
            return;
        }

        // Types 1, 10, 11 and 12 all start a new-message check for every account. A type not
        // listed here only gets the final retain-message refresh.
        if (type == 1 ||
                type == 10 ||
                type == 11 ||
                type == 12) {
            handleMsgNotification();
        } else if (type == 2) {
            handleAnnounceNotification();
        } else if (type == 3) {
            // Types 3 and 6 run the same retain-message fetch as type 2.
            handleRemoteControlNotification();
        } else if (type == 4) {
            // no action; only the retain-message refresh below runs
        } else if (type == 5) {
            // An invite is ignored in three cases: an RTC call is not idle while RtcCallActivity
            // exists, a group call is not idle, or the phone itself is not idle. A non-idle RTC
            // state alone does not block the invite when no RtcCallActivity instance exists.
            if ((RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateIdle
                    && RtcCallActivity.getInstance() != null) || !GroupCallActivity.isGroupCallStateIdle()
                    || tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                Log.d(TAG, "RTC phone state is not Idle:" + RtcPhoneManager.getState());
                return;
            }
            try {
                // Both keys were confirmed present above, but a JSON null value leaves msg or
                // startTime empty, and the next check catches that.
                if (!payloadJsonObj.isNull("msg"))
                    msg = payloadJsonObj.getString("msg");
                if (!payloadJsonObj.isNull("startTime"))
                    startTime = payloadJsonObj.getString("startTime");
            } catch (Exception e) {
                Log.d(TAG, "handling fcmCallInvite: parseFromJsonObject error");
                return;
            }


            // Returning here, like every return in this branch, also skips the final
            // retain-message refresh.
            if (msg.isEmpty() || startTime.isEmpty()) {
                Log.d(TAG, "FCM SOCKET IO EMPTY");
                return;
            }
            // The call key joins msg and startTime with a hyphen: msg "a-b" and startTime "900"
            // give "a-b-900". If the key is already stored for the main account, this invite was
            // handled before and is dropped.
            String callKey = msg + "-" + startTime;
            if (DataManager.getInstance().callKeyExists(callKey, applicationContext, PreferenceUtil.getInstance().getMainAccount())) {
                Log.d(TAG, "CallKey Exists: " + callKey);
                return;
            }

            // The split covers the whole key, so the second piece becomes the callee: "a-b-900"
            // gives callee "b". If msg has no hyphen, e.g. "a" with startTime "900", the callee is
            // "900".
            String[] split = callKey.split("-");
            if (split.length < 2) {
                Log.d(TAG, "CallKey error: " + callKey);
                return;
            }

            String callee = split[1];
            // The callee must have a non-empty stored token and appear in the account list, or the
            // invite is dropped.
            if (isNotLoginAccount(callee)) {
                Log.d(TAG, "callee not login: " + callee);
                return;
            }
            Log.d(TAG, "StartCall: " + callKey);
            // Any failure while filling the RoomBean from the invite JSON drops the call. The
            // target uid is the part of msg before its first hyphen, "a" for "a-b".
            RoomBean roomBean = new RoomBean();
            try {
                roomBean.parseFromJsonObject(payloadJsonObj);
                roomBean.setCallee();
                roomBean.setTargetUid(roomBean.getMsg().split("-")[0]);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "payload error:" + payload);
                return;
            }
            // The bundle carries the RoomBean under paramRtcCallRoomData and is passed to the
            // activity as fcmBundle, alongside the bean itself.
            Bundle bundle = new Bundle();
            bundle.putParcelable("paramRtcCallRoomData", roomBean);
            Log.d(TAG, "room bean:" + roomBean);

            // The busy check is repeated just before launching, so a call that became active while
            // the invite was being processed still blocks it.
            if ((RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateIdle
                    && RtcCallActivity.getInstance() != null) || !GroupCallActivity.isGroupCallStateIdle()
                    || tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                Log.d(TAG, "Rtc phone state is not Idle:" + RtcPhoneManager.getState() + ", or GroupCallState not idle, or TelephonyManager call state not idle.");
                return;
            }

            // Above API 28, RtcCallService is started as a foreground service before the activity
            // opens. On API 28 and below, only the activity is started.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                Intent intent = new Intent(applicationContext, RtcCallService.class);
                intent.putExtra("roomBean", roomBean);
                intent.putExtra("callee", callee);
                // If the service is already running it is stopped first, so startForegroundService
                // starts it again with this invite's roomBean and callee.
                if (!isMyServiceRunning(RtcCallService.class)) {
                    Log.d(TAG, "Start RtcCallService(1)");
                    applicationContext.startForegroundService(intent);
                } else {
                    Log.d(TAG, "Start RtcCallService(2)");
                    applicationContext.stopService(intent);
                    applicationContext.startForegroundService(intent);

                }
                // Built with the same extras as the lower-API branch. FLAG_ACTIVITY_NEW_TASK is
                // needed because the activity is started from the application context rather than
                // from an activity.
                Intent contextClass = new Intent(applicationContext, RtcCallActivity.class);

                contextClass.putExtra("fcmBundle", bundle);
                contextClass.putExtra("roomBean", roomBean);
                contextClass.putExtra("paramIsCallOut", false);
                contextClass.putExtra("paramMyAccount", callee);
                contextClass.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                applicationContext.startActivity(contextClass);

            } else {
                Intent intent = new Intent(applicationContext, RtcCallActivity.class);

                intent.putExtra("fcmBundle", bundle);
                intent.putExtra("roomBean", roomBean);
                intent.putExtra("paramIsCallOut", false);
                intent.putExtra("paramMyAccount", callee);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                applicationContext.startActivity(intent);
            }

        } else if (type == 6) {
            handleRemoteControlNotification();
        } else if (type == 1000) {
            // Zips the main account's logs, then uploads them. The cast requires
            // applicationContext to be the SecureCommApplication instance.
            Log.zipLog(applicationContext, PreferenceUtil.getInstance().getMainAccount());
            Log.uploadLog((SecureCommApplication) applicationContext);
        }

        // Runs for every type, including unknown ones, unless an earlier check returned; it always
        // targets the main account.
        RetainMessageHandler.getInstance(PreferenceUtil.getInstance().getMainAccount()).triggerGetRetainMessage();

    }

    /**
     * Returns true as soon as a running service's class name equals serviceClass's name.
     * Integer.MAX_VALUE puts no cap on how many services are listed.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) SecureCommApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the account's stored token is empty or the account is absent from the account
     * list.
     */
    private boolean isNotLoginAccount(String account) {
        return PreferenceUtil.getInstance().getToken(account).isEmpty() || !PreferenceUtil.getInstance().getAccountList().contains(account);
    }

    /**
     * Reads the main account on the calling thread, then shows the notification from a task posted
     * to Tools.globalQueue.
     */
    public void handleNotificationTypeMsg(String title, String content) {
        String mainAccount = PreferenceUtil.getInstance().getMainAccount();
        Tools.globalQueue.postRunnable(() -> NotifyUtil.showNotificationMessageNotify(title, content, mainAccount));
    }

    /**
     * Checks the main account first, then each other listed account once; the skip keeps the main
     * account from being checked twice.
     */
    private void handleMsgNotification() {
        String mainAccount = PreferenceUtil.getInstance().getMainAccount();
        HaveNewMessageHandler.getInstance(mainAccount).checkHaveNewMessage();
        for (String account : PreferenceUtil.getInstance().getAccountList()) {
            if (account.equals(mainAccount)) {
                continue;
            }
            HaveNewMessageHandler.getInstance(account).checkHaveNewMessage();
        }
    }

    /**
     * Same body as handleAnnounceNotification: the main account, then each other account, fetches
     * its announcement and remote-control retain messages.
     */
    private void handleRemoteControlNotification() {
        String mainAccount = PreferenceUtil.getInstance().getMainAccount();
        RetainMessageHandler.getInstance(mainAccount).getAnnounceAndRemoteControllerRetainMessage();
        for (String account : PreferenceUtil.getInstance().getAccountList()) {
            if (account.equals(mainAccount)) {
                continue;
            }
            RetainMessageHandler.getInstance(account).getAnnounceAndRemoteControllerRetainMessage();
        }
    }

    /**
     * Identical to handleRemoteControlNotification, so types 2, 3 and 6 have the same effect.
     */
    private void handleAnnounceNotification() {
        String mainAccount = PreferenceUtil.getInstance().getMainAccount();
        RetainMessageHandler.getInstance(mainAccount).getAnnounceAndRemoteControllerRetainMessage();
        for (String account : PreferenceUtil.getInstance().getAccountList()) {
            if (account.equals(mainAccount)) {
                continue;
            }
            RetainMessageHandler.getInstance(account).getAnnounceAndRemoteControllerRetainMessage();
        }
    }

    /**
     * A null regId does nothing, and unlike the other channels the FCM token is not saved to
     * preferences here. With seven accounts, deviceCount becomes 5 and only the first five
     * accounts get a request.
     */
    public void updateAllAccountsFcmRegId(String regId, boolean isNeedRemoveCnPush) {
        if (regId == null)
            return;
        // Starting a round resets only this channel's success count, while deviceCount is shared
        // with the other channels.
        fcmSuccessCount = 0;
        deviceCount = Math.min(PreferenceUtil.getInstance().getAccountList().size(), fcmTryCount.length);
        for (int i = 0; i < PreferenceUtil.getInstance().getAccountList().size(); i++) {
            if (i >= fcmTryCount.length) {
                break;
            }
            // Each slot's retry budget is reset before its first request of the round.
            fcmTryCount[i] = 0;
            updateFcmPublishToken(PreferenceUtil.getInstance().getAccountList().get(i), regId, i, isNeedRemoveCnPush);
        }
    }

    /**
     * Sub-accounts send the token with userId and deviceId through updateSecondaryPublishToken.
     * Other accounts send only the token fields through updatePublishToken. Both paths pass the
     * account's id and stored token.
     */
    private void updateFcmPublishToken(String account, String token, int index, boolean isNeedRemoveCnPush) {
        JSONObject jsonObject = new JSONObject();
        if (Tools.isSubAccount(account)) {
            try {
                jsonObject.put("fcmToken", token);
                jsonObject.put("userId", PreferenceUtil.getInstance().getAccountId(account));
                jsonObject.put("deviceId", PreferenceUtil.getInstance().getDeviceUuid());
                // With isNeedRemoveCnPush set, "0" is sent for jpushId, xgpushId and gtpushId in
                // the same request as the FCM token.
                if (isNeedRemoveCnPush) {
                    jsonObject.put("jpushId", "0");
                    jsonObject.put("xgpushId", "0");
                    jsonObject.put("gtpushId", "0");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed JSON put is only printed, so the request is still sent with whatever fields
            // were set.
            AccountManager.getInstance().updateSecondaryPublishToken(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object obj) {
                    Log.d(TAG, "updateFcmPublishToken onRequestSuccess");
                    fcmTryCount[index] = 0;
                    fcmSuccessCount++;
                    // When the success count reaches deviceCount, e.g. the fifth success with
                    // deviceCount 5, the registration-success flag is set.
                    if (fcmSuccessCount >= deviceCount) {
                        PreferenceUtil.getInstance().setUpdateRegIdSuccess(true);
                    }
                }

                @Override
                public void onRequestFail(Exception e) {
                    Log.d(TAG, "updateFcmPublishToken onRequestFail");
                    // Each failure resends the same request while the slot's count is below 10, so
                    // an account gets at most 11 attempts. After that the failure is only logged.
                    if (fcmTryCount[index] < 10) {
                        fcmTryCount[index]++;
                        updateFcmPublishToken(account, token, index, isNeedRemoveCnPush);
                    }
                }
            }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), jsonObject);
        } else {
            try {
                jsonObject.put("fcmToken", token);
                if (isNeedRemoveCnPush) {
                    jsonObject.put("jpushId", "0");
                    jsonObject.put("xgpushId", "0");
                    jsonObject.put("gtpushId", "0");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Same callbacks as the sub-account branch, but the request goes through
            // updatePublishToken.
            AccountManager.getInstance().updatePublishToken(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object obj) {
                    Log.d(TAG, "updateFcmPublishToken onRequestSuccess");
                    fcmTryCount[index] = 0;
                    fcmSuccessCount++;
                    if (fcmSuccessCount >= deviceCount) {
                        PreferenceUtil.getInstance().setUpdateRegIdSuccess(true);
                    }
                }

                @Override
                public void onRequestFail(Exception e) {
                    Log.d(TAG, "updateFcmPublishToken onRequestFail");
                    if (fcmTryCount[index] < 10) {
                        fcmTryCount[index]++;
                        updateFcmPublishToken(account, token, index, isNeedRemoveCnPush);
                    }
                }
            }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), jsonObject);
        }
    }

    /**
     * Saves the JPush id only after the null check, then runs the same per-account round as the
     * FCM update.
     */
    public void updateAllAccountsJPushRegId(String regId) {
        if (regId == null)
            return;
        PreferenceUtil.getInstance().setJPushRegid(regId);
        jpushSuccessCount = 0;
        deviceCount = Math.min(PreferenceUtil.getInstance().getAccountList().size(), jpushTryCount.length);
        for (int i = 0; i < PreferenceUtil.getInstance().getAccountList().size(); i++) {
            if (i >= jpushTryCount.length) {
                break;
            }
            jpushTryCount[i] = 0;
            updateJPushPublishToken(PreferenceUtil.getInstance().getAccountList().get(i), regId, i);
        }

    }


    /**
     * Same structure as updateFcmPublishToken, with jpushId as the token field and no removal of
     * other ids.
     */
    private void updateJPushPublishToken(String account, String token, int index) {
        JSONObject jsonObject = new JSONObject();

        if (Tools.isSubAccount(account)) {
            try {
                jsonObject.put("jpushId", token);
                jsonObject.put("userId", PreferenceUtil.getInstance().getAccountId(account));
                jsonObject.put("deviceId", PreferenceUtil.getInstance().getDeviceUuid());
            } catch (Exception e) {
                e.printStackTrace();
            }

            AccountManager.getInstance().updateSecondaryPublishToken(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object obj) {
                    Log.d(TAG, "updateJPushPublishToken onRequestSuccess");
                    jpushTryCount[index] = 0;
                    jpushSuccessCount++;
                    if (jpushSuccessCount >= deviceCount) {
                        PreferenceUtil.getInstance().setUpdateRegIdSuccess(true);
                    }
                }

                @Override
                public void onRequestFail(Exception e) {
                    Log.d(TAG, "updateJPushPublishToken onRequestFail");
                    // Shares the limit of 10 retries per slot used by the FCM channel.
                    if (jpushTryCount[index] < 10) {
                        jpushTryCount[index]++;
                        updateJPushPublishToken(account, token, index);
                    }
                }
            }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), jsonObject);
        } else {
            try {
                jsonObject.put("jpushId", token);
            } catch (Exception e) {
                e.printStackTrace();
            }

            AccountManager.getInstance().updatePublishToken(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object obj) {
                    Log.d(TAG, "updateJPushPublishToken onRequestSuccess");
                    jpushTryCount[index] = 0;
                    jpushSuccessCount++;
                    if (jpushSuccessCount >= deviceCount) {
                        PreferenceUtil.getInstance().setUpdateRegIdSuccess(true);
                    }
                }

                @Override
                public void onRequestFail(Exception e) {
                    Log.d(TAG, "updateJPushPublishToken onRequestFail");
                    if (jpushTryCount[index] < 10) {
                        jpushTryCount[index]++;
                        updateJPushPublishToken(account, token, index);
                    }
                }
            }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), jsonObject);
        }
    }

    /**
     * setXgToken is called before the null check, so it runs even for a null regId; in that case
     * no request is sent.
     */
    public void updateAllXGPublishToken(String regId) {
        PreferenceUtil.getInstance().setXgToken(regId);
        if (regId == null) {
            return;
        }
        xgPushSuccessCount = 0;
        deviceCount = Math.min(PreferenceUtil.getInstance().getAccountList().size(), xgPushTryCount.length);
        for (int i = 0; i < PreferenceUtil.getInstance().getAccountList().size(); i++) {
            if (i >= xgPushTryCount.length) {
                break;
            }
            xgPushTryCount[i] = 0;
            updateXGPublishToken(PreferenceUtil.getInstance().getAccountList().get(i), regId, i);
        }
    }

    /**
     * Every account, sub-account or not, sends xgpushId and deviceId through updatePublishToken,
     * and no userId is included.
     */
    private void updateXGPublishToken(String account, String token, int index) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("xgpushId", token);
            jsonObject.put("deviceId", PreferenceUtil.getInstance().getDeviceUuid());
        } catch (Exception e) {
            e.printStackTrace();
        }

        AccountManager.getInstance().updatePublishToken(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object obj) {
                Log.d(TAG, "updateXGPublishToken onRequestSuccess");
                xgPushTryCount[index] = 0;
                xgPushSuccessCount++;
                if (xgPushSuccessCount >= deviceCount) {
                    PreferenceUtil.getInstance().setUpdateRegIdSuccess(true);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                Log.d(TAG, "updateXGPublishToken onRequestFail");
                // Retries reuse the same account, token and slot index, so the counter always
                // refers to one account.
                if (xgPushTryCount[index] < 10) {
                    xgPushTryCount[index]++;
                    updateXGPublishToken(account, token, index);
                }
            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), jsonObject);
    }

    /**
     * As with XG, setGtToken is called before the null check.
     */
    public void updateAllGTPublishToken(String regId) {
        PreferenceUtil.getInstance().setGtToken(regId);
        if (regId == null) {
            return;
        }
        gtPushSuccessCount = 0;
        deviceCount = Math.min(PreferenceUtil.getInstance().getAccountList().size(), gtPushTryCount.length);
        for (int i = 0; i < PreferenceUtil.getInstance().getAccountList().size(); i++) {
            if (i >= gtPushTryCount.length) {
                break;
            }
            gtPushTryCount[i] = 0;
            updateGTPublishToken(PreferenceUtil.getInstance().getAccountList().get(i), regId, i);
        }
    }

    /**
     * Sub-accounts send gtpushId with userId and deviceId through updateSecondaryPublishToken.
     * Other accounts send only gtpushId through updatePublishToken.
     */
    private void updateGTPublishToken(String account, String token, int index) {
        JSONObject jsonObject = new JSONObject();
        if (Tools.isSubAccount(account)) {
            try {
                jsonObject.put("gtpushId", token);
                jsonObject.put("userId", PreferenceUtil.getInstance().getAccountId(account));
                jsonObject.put("deviceId", PreferenceUtil.getInstance().getDeviceUuid());
            } catch (Exception e) {
                e.printStackTrace();
            }
            AccountManager.getInstance().updateSecondaryPublishToken(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object obj) {
                    Log.d(TAG, "updateGTPublishToken onRequestSuccess");
                    gtPushTryCount[index] = 0;
                    gtPushSuccessCount++;
                    if (gtPushSuccessCount >= deviceCount) {
                        PreferenceUtil.getInstance().setUpdateRegIdSuccess(true);
                    }
                }

                @Override
                public void onRequestFail(Exception e) {
                    Log.d(TAG, "updateGTPublishToken onRequestFail");
                    if (gtPushTryCount[index] < 10) {
                        gtPushTryCount[index]++;
                        updateGTPublishToken(account, token, index);
                    }
                }
            }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), jsonObject);
        } else {
            // A failed put is only printed, and the request still goes out with whatever fields
            // were set.
            try {
                jsonObject.put("gtpushId", token);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AccountManager.getInstance().updatePublishToken(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object obj) {
                    Log.d(TAG, "updateGTPublishToken onRequestSuccess");
                    gtPushTryCount[index] = 0;
                    gtPushSuccessCount++;
                    if (gtPushSuccessCount >= deviceCount) {
                        PreferenceUtil.getInstance().setUpdateRegIdSuccess(true);
                    }
                }

                @Override
                public void onRequestFail(Exception e) {
                    Log.d(TAG, "updateGTPublishToken onRequestFail");
                    if (gtPushTryCount[index] < 10) {
                        gtPushTryCount[index]++;
                        updateGTPublishToken(account, token, index);
                    }
                }
            }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), jsonObject);
        }
    }


}
