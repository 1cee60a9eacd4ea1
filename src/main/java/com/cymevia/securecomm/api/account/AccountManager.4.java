package com.cymevia.securecomm.api.account;
import android.os.Handler;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.cymevia.securecomm.api.account.data.AnnounceData;
import com.cymevia.securecomm.api.account.data.CloudContactDatas;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.account.data.InviteeData;
import com.cymevia.securecomm.api.account.data.NewKeyData;
import com.cymevia.securecomm.api.account.data.RemoteControlID;
import com.cymevia.securecomm.api.account.data.RemoteControls;
import com.cymevia.securecomm.api.net.AccountManagerRequest;
import com.cymevia.securecomm.api.net.PostRequest;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

/**
 * Client for the account server. Every call is sent through addToRequestQueue and reports back
 * once, through an OnResponseListener or a Handler. A result that DataManager.fromJson cannot
 * parse (null) counts as a failure.
 */
public class AccountManager {

  private static final String TAG;

  private static String URL_UPDATE_REGID;
  private static String URL_ANNOUNCEMENT;
  private static String URL_PERSONAL_ANNOUNCEMENT;
  private static String URL_GET_GROUP_ANNOUNCE;
  private static String URL_INVITE_TO_CHATROOM;
  private static String URL_CHANGE_CHATROOM_TITLE;
  private static String URL_POST_CHAT_KEY;
  private static String URL_GET_CHAT_KEY;
  private static String URL_POST_DEFAULT_CHAT_KEY;
  private static String URL_GET_DEFAULT_CHAT_KEY;
  private static String URL_MODIFY_CONTACT;
  private static String URL_GET_CONTACTS;
  private static String URL_GET_REMOTE_CONTROL_ID;
  private static String URL_GET_REMOTE_CONTROL;
  private static String URL_GET_SYS_REMOTE_CONTROL;
  private static String URL_SECONDARY_DEVICE_PUBLISH_TOKEN;

  private Gson gson;

  /**
   * Callback for the listener-based calls. Depending on the method, it runs either on the request
   * queue's delivery thread or on a freshly started thread.
   */
  public interface OnResponseListener {
    void onRequestSuccess(Object response);

    /**
     * e can be null when the reply arrived but could not be parsed. Implementations must not
     * dereference it blindly.
     */
    void onRequestFail(Exception e);
  }

  /**
   * Posts user_name, token and type as form fields and hands a RemoteControlID to the listener on
   * success.
   */
  public void getRemoteControlId(OnResponseListener listener, String user_name, String token,
      int type) {
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_GET_REMOTE_CONTROL_ID;

    Response.Listener<String> success = response -> {
      Log.d(TAG, "getRemoteControlId:" + response);

      RemoteControlID result = DataManager.fromJson(gson, response, RemoteControlID.class);
      if (result == null) {
        listener.onRequestFail(null);
      } else {
        listener.onRequestSuccess(result);
      }
    };

    // The link is switched for this url before the listener hears of the failure.
    Response.ErrorListener error = err -> {
      Log.d(TAG, "getRemoteControlId error:" + err.toString());
      ServerConstant.switchLink(url);
      listener.onRequestFail(err);
    };

    PostRequest postRequest = new PostRequest(Request.Method.POST, url, success, error, user_name) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("user_name", user_name);
        params.put("token", token);
        params.put("type", "" + type);
        return params;
      }
    };
    // Volley retry policy: 5000 ms timeout, up to 3 retries, backoff 1.0. Each retry keeps the
    // same 5 s timeout, so the worst case is 4 attempts, about 20 s.
    postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
    addToRequestQueue(postRequest);
  }

  /**
   * Sub-accounts publish push ids with a JSON PUT to a separate endpoint. All others post form
   * fields. The two paths give the listener different types: a raw JSONObject or a parsed
   * DefaultData.
   */
  public void updateRegID(OnResponseListener listener, String user_name, String token,
      String reg_id, String jpush_id, String mipush_id, String fcm_token) {

    if (Tools.isSubAccount(user_name)) {
      String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_SECONDARY_DEVICE_PUBLISH_TOKEN;

      // Callbacks on this path run on a new thread, not the delivery thread. The reply is passed
      // through without parsing, and a failure does not switch the link.
      Response.Listener<JSONObject> success = response -> new Thread(() -> {
        Log.d(TAG, "updateRegID sub: " + response);

        listener.onRequestSuccess(response);
      }).start();

      Response.ErrorListener error = err -> new Thread(() -> {
        Log.d(TAG, "updateRegID sub error: " + err.toString());

        listener.onRequestFail(err);
      }).start();

      // If building or queuing the request throws, the exception is only printed. The listener is
      // never called in that case.
      try {
        JSONObject job = createSecondaryDevicePublishRequestBody(jpush_id, fcm_token, user_name);
        AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url,
            job, success, error, token, user_name);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_UPDATE_REGID;

      Response.Listener<String> success = response -> {
        Log.d(TAG, "updateRegID:" + response);

        DefaultData result = DataManager.fromJson(gson, response, DefaultData.class);
        if (result == null) {
          listener.onRequestFail(null);
        } else {
          listener.onRequestSuccess(result);
        }
      };

      Response.ErrorListener error = err -> {
        Log.d(TAG, "updateRegID error:" + err.toString());
        ServerConstant.switchLink(url);
        listener.onRequestFail(err);
      };

      PostRequest postRequest =
          new PostRequest(Request.Method.POST, url, success, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
              Map<String, String> params = new HashMap<>();
              params.put("user_name", user_name);
              params.put("token", token);
              params.put("reg_id", reg_id);
              params.put("jpush_id", jpush_id);
              params.put("mipush_id", mipush_id);
              // Only fcm_token is turned from null into an empty string. The other fields are put
              // exactly as passed.
              params.put("fcm_token", fcm_token == null ? "" : fcm_token);
              return params;
            }
          };
      postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
      addToRequestQueue(postRequest);
    }
  }

  /**
   * Builds the sub-account body from the stored account id and device uuid. reg_id and mipush_id
   * are never sent on this path.
   */
  private JSONObject createSecondaryDevicePublishRequestBody(String jpushId, String fcmToken,
      String userName) {
    JSONObject jobRequestBody = new JSONObject();
    try {
      jobRequestBody.put("userId", PreferenceUtil.getInstance().getAccountId(userName));
      jobRequestBody.put("deviceId", PreferenceUtil.getInstance().getDeviceUuid());
      // Null or empty ids are left out of the body entirely rather than sent as empty values.
      if (jpushId != null && !jpushId.isEmpty()) {
        jobRequestBody.put("jpushId", jpushId);
      }
      if (fcmToken != null && !fcmToken.isEmpty()) {
        jobRequestBody.put("fcmToken", fcmToken);
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return jobRequestBody;
  }

  /**
   * Fetches the cloud contact list with a JSON POST and hands a CloudContactDatas to the listener.
   */
  public void getContact(OnResponseListener listener, String user_name, String token) {
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_GET_CONTACTS;

    // Parsing and the listener run on a new thread, so the listener must not assume it is on the
    // delivery thread.
    Response.Listener<JSONObject> success = response -> new Thread(() -> {
      Log.d(TAG, "getContact:" + response.toString());

      CloudContactDatas result =
          DataManager.fromJson(gson, response.toString(), CloudContactDatas.class);
      if (result == null) {
        listener.onRequestFail(null);
      } else {
        listener.onRequestSuccess(result);
      }
    }).start();

    Response.ErrorListener error = err -> new Thread(() -> {
      Log.d(TAG, "getContact error:" + err.toString());
      ServerConstant.switchLink(url);
      listener.onRequestFail(err);
    }).start();

    // If filling the body fails, the listener is told. The request is still built and queued
    // afterwards.
    JSONObject job = new JSONObject();
    try {
      job.put("user_name", user_name);
      job.put("token", token);
    } catch (Exception e) {
      listener.onRequestFail(e);
      e.printStackTrace();
    }

    try {
      AccountManagerRequest accountManagerRequest =
          new AccountManagerRequest(Request.Method.POST, url, job, success, error, token, user_name);
      accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
      Log.d(TAG, "getContact request:" + accountManagerRequest.toString());
      addToRequestQueue(accountManagerRequest);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Deprecated
  public void modifyContact(OnResponseListener listener, String user_name, String token,
      int action, String contacts, long key) {

    Log.d(TAG, action + " contact " + contacts + "key:" + key);
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MODIFY_CONTACT;

    Response.Listener<String> success = response -> {
      Log.d(TAG, "modifyContact:" + response);

      ContactData result = DataManager.fromJson(gson, response, ContactData.class);
      if (result == null) {
        listener.onRequestFail(null);
      } else {
        listener.onRequestSuccess(result);
      }
    };

    Response.ErrorListener error = err -> {
      Log.d(TAG, "modifyContact error:" + err.toString());
      ServerConstant.switchLink(url);
      listener.onRequestFail(err);
    };

    PostRequest postRequest =
        new PostRequest(Request.Method.POST, url, success, error, user_name) {
          @Override
          protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<>();
            params.put("user_name", user_name);
            params.put("token", token);
            params.put("action", "" + action);
            params.put("contacts", contacts);
            // -1 means no sync key is sent
            if (key != -1) {
              params.put("sync_key", "" + key);
            }
            return params;
          }
        };
    postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
    addToRequestQueue(postRequest);
  }

  /**
   * Reads one chat key by room, addressee and key id with a GET and hands a NewKeyData to the
   * listener.
   */
  public void getChatKey(OnResponseListener listener, String user_name, String token,
      long chatroomId, String addresseeName, long keyId) {
    // The arguments fill the placeholders of URL_GET_CHAT_KEY in this order: room id, addressee,
    // key id. Reordering them changes the path.
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(
        URL_GET_CHAT_KEY,
        chatroomId,
        addresseeName,
        keyId);

    Response.Listener<JSONObject> success = response -> new Thread(() -> {
      Log.d(TAG, "getChatKey:" + response);

      NewKeyData result = DataManager.fromJson(gson, response.toString(), NewKeyData.class);
      if (result == null) {
        // Unlike most calls here, an unparsable reply is reported as a NullPointerException, never
        // as null.
        listener.onRequestFail(new NullPointerException());
      } else {
        listener.onRequestSuccess(result);
      }
    }).start();

    // Key reads do not switch the link on failure. The error goes straight to the listener on a
    // new thread.
    Response.ErrorListener error = err -> new Thread(() -> {
      Log.d(TAG, "getChatKey error: " + err.toString());
      listener.onRequestFail(err);
    }).start();

    try {
      AccountManagerRequest accountManagerRequest =
          new AccountManagerRequest(Request.Method.GET, url, null, success, error, token,
              chatroomId);
      accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
      addToRequestQueue(accountManagerRequest);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same flow as getChatKey, keyed only by room id and user.
   */
  public void getDefaultChatKey(OnResponseListener listener, String token, long chatroomId,
      String user) {
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
        + String.format(URL_GET_DEFAULT_CHAT_KEY, chatroomId, user);

    Response.Listener<JSONObject> success = response -> new Thread(() -> {
      Log.d(TAG, "getDefaultChatKey:" + response);

      NewKeyData result = DataManager.fromJson(gson, response.toString(), NewKeyData.class);
      if (result == null) {
        listener.onRequestFail(new NullPointerException());
      } else {
        listener.onRequestSuccess(result);
      }
    }).start();

    Response.ErrorListener error = err -> new Thread(() -> {
      Log.d(TAG, "getDefaultChatKey error: " + err.toString());
      listener.onRequestFail(err);
    }).start();

    try {
      AccountManagerRequest accountManagerRequest =
          new AccountManagerRequest(Request.Method.GET, url, null, success, error, token,
              chatroomId);
      accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
      addToRequestQueue(accountManagerRequest);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Uploads one chat key for an addressee in a room. The room id fills the single placeholder in
   * URL_POST_CHAT_KEY.
   */
  public void setChatKey(OnResponseListener listener, String user_name, String token,
      long chatroomId, String addresseeName, String key, long keyId, int keyVer) {

    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_POST_CHAT_KEY, chatroomId);

    Response.Listener<JSONObject> success = response -> {
      Log.d(TAG, "setChatKey:" + response);

      DefaultData result = DataManager.fromJson(gson, response.toString(), DefaultData.class);
      if (result == null) {
        listener.onRequestFail(new NullPointerException());
      } else {
        listener.onRequestSuccess(result);
      }
    };

    Response.ErrorListener error = err -> {
      Log.d(TAG, "setChatKey error:" + err.toString());
      ServerConstant.switchLink(url);
      listener.onRequestFail(err);
    };

    JSONObject job = new JSONObject();
    try {
      job.put("addresseeName", addresseeName);
      job.put("key", key);
      // keyId and keyVer are sent as JSON strings, not numbers. For example, keyId 42 and keyVer 3
      // become "42" and "3".
      job.put("keyId", String.valueOf(keyId));
      job.put("keyVer", String.valueOf(keyVer));
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      AccountManagerRequest accountManagerRequest =
          new AccountManagerRequest(Request.Method.POST, url, job, success, error, token,
              chatroomId);
      accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
      addToRequestQueue(accountManagerRequest);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Uploads the room's default key. The body holds only "key", and the room id goes into the URL.
   */
  public void setDefaultChatKey(OnResponseListener listener, String token, long chatroomId,
      String key) {
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
        + String.format(URL_POST_DEFAULT_CHAT_KEY, chatroomId);

    Response.Listener<JSONObject> success = response -> {
      Log.d(TAG, "setDefaultChatKey:" + response);

      DefaultData result = DataManager.fromJson(gson, response.toString(), DefaultData.class);
      if (result == null) {
        listener.onRequestFail(new NullPointerException());
      } else {
        listener.onRequestSuccess(result);
      }
    };

    Response.ErrorListener error = err -> {
      Log.d(TAG, "setDefaultChatKey error:" + err.toString());
      ServerConstant.switchLink(url);
      listener.onRequestFail(err);
    };

    JSONObject job = new JSONObject();
    try {
      job.put("key", key);
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      AccountManagerRequest accountManagerRequest =
          new AccountManagerRequest(Request.Method.POST, url, job, success, error, token,
              chatroomId);
      accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
      Log.d(TAG, "setDefaultChatKey request:" + accountManagerRequest.toString());
      addToRequestQueue(accountManagerRequest);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Posts the room id, id and number as form strings. For example, chatroom_id 1001, id 0 and
   * number 20 are sent as "1001", "0" and "20".
   */
  public void getGroupAnnouncement(OnResponseListener listener, String user_name, String token,
      long chatroom_id, long id, int number) {
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_GET_GROUP_ANNOUNCE;

    Response.Listener<String> success = response -> {
      Log.d(TAG, "getGroupAnnouncement:" + response);

      AnnounceData result = DataManager.fromJson(gson, response, AnnounceData.class);
      if (result == null) {
        listener.onRequestFail(null);
      } else {
        listener.onRequestSuccess(result);
      }
    };

    Response.ErrorListener error = err -> {
      Log.d(TAG, "getGroupAnnouncement error:" + err.toString());
      ServerConstant.switchLink(url);
      listener.onRequestFail(err);
    };

    PostRequest postRequest =
        new PostRequest(Request.Method.POST, url, success, error, user_name) {
          @Override
          protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<>();
            params.put("user_name", user_name);
            params.put("token", token);
            params.put("chatroom_id", "" + chatroom_id);
            params.put("id", "" + id);
            params.put("number", "" + number);
            return params;
          }
        };
    postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
    addToRequestQueue(postRequest);
  }

  /**
   * Reads a room announcement with a GET. The room id and user name fill URL_ANNOUNCEMENT in that
   * order.
   */
  @Deprecated
  public void getAnnouncement(OnResponseListener listener, String user_name, String token,
      long chatroomId) {
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
        + String.format(URL_ANNOUNCEMENT, chatroomId, user_name);

    Response.Listener<JSONObject> success = response -> {
      Log.d(TAG, "getAnnouncement:" + response);

      AnnounceData result = DataManager.fromJson(gson, response.toString(), AnnounceData.class);
      if (result == null) {
        listener.onRequestFail(null);
      } else {
        listener.onRequestSuccess(result);
      }
    };

    Response.ErrorListener error = err -> {
      Log.d(TAG, "getAnnouncement error:" + err.toString());
      ServerConstant.switchLink(url);
      listener.onRequestFail(err);
    };

    AccountManagerRequest accountManagerRequest =
        new AccountManagerRequest(Request.Method.GET, url, null, success, error, token, user_name);
    accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
    addToRequestQueue(accountManagerRequest);
  }

  /**
   * Reads remote controls with a GET. id and user_name fill URL_GET_REMOTE_CONTROL in that order,
   * and the reply is parsed as RemoteControls.
   */
  public void getRemoteControl(OnResponseListener listener, String user_name, String token,
      long id) {
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
        + String.format(URL_GET_REMOTE_CONTROL, id, user_name);

    Response.Listener<JSONObject> success = response -> {
      Log.d(TAG, "getRemoteControl:" + response);

      RemoteControls result =
          DataManager.fromJson(gson, response.toString(), RemoteControls.class);
      if (result == null) {
        listener.onRequestFail(null);
      } else {
        listener.onRequestSuccess(result);
      }
    };

    Response.ErrorListener error = err -> {
      Log.d(TAG, "getRemoteControl error:" + err.toString());
      ServerConstant.switchLink(url);
      listener.onRequestFail(err);
    };

    AccountManagerRequest accountManagerRequest =
        new AccountManagerRequest(Request.Method.GET, url, null, success, error, token, user_name);
    Log.d(TAG, "getRemoteControl:" + accountManagerRequest.toString());
    accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
    addToRequestQueue(accountManagerRequest);
  }

  @Deprecated
  public void getSysRemoteControl(OnResponseListener listener, String user_name, String token,
      long id) {
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
        + String.format(URL_GET_SYS_REMOTE_CONTROL, id, user_name);

    Response.Listener<JSONObject> success = response -> {
      Log.d(TAG, "getSysRemoteControl:" + response);

      RemoteControls result =
          DataManager.fromJson(gson, response.toString(), RemoteControls.class);
      if (result == null) {
        listener.onRequestFail(null);
      } else {
        listener.onRequestSuccess(result);
      }
    };

    Response.ErrorListener error = err -> {
      Log.d(TAG, "getSysRemoteControl error:" + err.toString());
      ServerConstant.switchLink(url);
      listener.onRequestFail(err);
    };

    AccountManagerRequest accountManagerRequest =
        new AccountManagerRequest(Request.Method.GET, url, null, success, error, token, user_name);
    Log.d(TAG, "getSysRemoteControl:" + accountManagerRequest.toString());
    accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
    addToRequestQueue(accountManagerRequest);
  }

  /**
   * id and user_name fill URL_PERSONAL_ANNOUNCEMENT in that order.
   */
  @Deprecated
  public void getPersonalAnnouncement(OnResponseListener listener, String user_name, String token,
      long id) {
    String url =
        ServerConstant.SERVER_ACCOUNT_SYSTEM
            + String.format(URL_PERSONAL_ANNOUNCEMENT, id, user_name);

    Response.Listener<JSONObject> success = response -> {
      Log.d(TAG, "getPersonalAnnouncement:" + response);

      AnnounceData result = DataManager.fromJson(gson, response.toString(), AnnounceData.class);
      if (result == null) {
        listener.onRequestFail(null);
      } else {
        listener.onRequestSuccess(result);
      }
    };

    Response.ErrorListener error = err -> {
      Log.d(TAG, "getPersonalAnnouncement error:" + err.toString());
      ServerConstant.switchLink(url);
      listener.onRequestFail(err);
    };

    AccountManagerRequest accountManagerRequest =
        new AccountManagerRequest(Request.Method.GET, url, null, success, error, token, user_name);
    Log.d(TAG, "getPersonalAnnouncement:" + accountManagerRequest.toString());
    accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
    addToRequestQueue(accountManagerRequest);
  }

  /**
   * Reports through handler messages instead of a listener. What 27 and 28 mean is defined by the
   * receiving handler.
   */
  public void inviteToChatroom(Handler handler, String user_name, String token, long chatroom_id,
      String invitee) {
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_INVITE_TO_CHATROOM;

    Response.Listener<String> success = response -> {
      Log.d(TAG, "inviteToChatroom:" + response);

      InviteeData result = DataManager.fromJson(gson, response, InviteeData.class);
      // When the reply cannot be parsed, no message is sent at all. The handler then hears neither
      // success nor failure.
      if (handler != null && result != null) {
        handler.obtainMessage(27, result).sendToTarget();
      }
    };

    Response.ErrorListener error = err -> {
      Log.d(TAG, "inviteToChatroom error:" + err.toString());
      ServerConstant.switchLink(url);
      // A null handler makes the call fire-and-forget, but the link is still switched on failure.
      if (handler != null) {
        handler.sendEmptyMessage(28);
      }
    };

    PostRequest postRequest =
        new PostRequest(Request.Method.POST, url, success, error, user_name) {
          @Override
          protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<>();
            params.put("user_name", user_name);
            params.put("token", token);
            params.put("chatroom_id", "" + chatroom_id);
            params.put("invitee", invitee);
            return params;
          }
        };
    postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
    addToRequestQueue(postRequest);
  }

  /**
   * Same Handler pattern as inviteToChatroom, using messages 33 and 34. On success the parsed
   * DefaultData travels as the message object.
   */
  public void changeChatroomTitile(Handler handler, String user_name, String token,
      long chatroom_id, String title) {
    String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_CHANGE_CHATROOM_TITLE;

    Response.Listener<String> success = response -> {
      Log.d(TAG, "changeChatroomTitile:" + response);

      DefaultData result = DataManager.fromJson(gson, response, DefaultData.class);
      // An unparsable reply sends nothing, so the caller gets no message in that case.
      if (handler != null && result != null) {
        handler.obtainMessage(33, result).sendToTarget();
      }
    };

    Response.ErrorListener error = err -> {
      Log.d(TAG, "changeChatroomTitile error:" + err.toString());
      ServerConstant.switchLink(url);
      if (handler != null) {
        handler.sendEmptyMessage(34);
      }
    };

    PostRequest postRequest =
        new PostRequest(Request.Method.POST, url, success, error, user_name) {
          @Override
          protected Map<String, String> getParams() {
            Map<String, String> params = new HashMap<>();
            params.put("user_name", user_name);
            params.put("token", token);
            params.put("title", title);
            params.put("chatroom_id", "" + chatroom_id);
            return params;
          }
        };
    postRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
    addToRequestQueue(postRequest);
  }
}
