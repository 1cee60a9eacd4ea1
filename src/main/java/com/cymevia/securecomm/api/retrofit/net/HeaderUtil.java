/*
 * Builds the HTTP header maps sent with API requests: client version, auth version, OS release,
 * app locale, device and device model. The device value is "adphone" for sub-accounts and
 * "android" otherwise. getDefaultHeadersContainsJwt starts from the one-argument
 * getDefaultHeaders. When the account server URL is a JWT URL, it adds a bearer Authorization
 * header built from the stored token. Each call returns a new HashMap, so the caller can add
 * entries without affecting other requests.
 */
package com.cymevia.securecomm.api.retrofit.net;

import com.cymevia.securecomm.api.net.AccountManagerRequest;
import com.cymevia.securecomm.api.net.ApiConstant;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.VersionUtil;
import com.cymevia.securecomm.ui2.model.AppLanguageModel;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.HashMap;
import java.util.Map;

public class HeaderUtil {

  private static final String TAG = "HeaderUtil";

  /**
   * Accepts either a user name (String) or an account id (Long). An id is first mapped to an
   * account name, and the token is then read for that name. Any other type, or an id with no known
   * account name, still gets the header, but as "Bearer " followed by an empty token.
   */
  public static Map<String, String> getDefaultHeadersContainsJwt(Object userNameIdentifier) {
    Map<String, String> headers = getDefaultHeaders(userNameIdentifier);

    // The Authorization header is added only when the account-system URL passes the JWT check;
    // otherwise the map holds only the default headers.
    if (Tools.isJwtUrl(ServerConstant.SERVER_ACCOUNT_SYSTEM)) {
      String jwtToken = "";
      if (userNameIdentifier instanceof String) {
        jwtToken = PreferenceUtil.getInstance().getJwtToken((String) userNameIdentifier);
      } else if (userNameIdentifier instanceof Long) {
        Long accountId = (Long) userNameIdentifier;
        String accountName = GlobalData.getAccountNameByAccountId(accountId);
        if(!accountName.isEmpty()) {
          jwtToken = PreferenceUtil.getInstance().getJwtToken(accountName);
        } else {
          Log.d(TAG,"account name not found!!");
        }
      }
      headers.put("Authorization", "Bearer " + jwtToken);
    }
    return headers;
  }

  public static Map<String, String> getDefaultHeaders(Object username) {
    Map<String, String> retHeader = new HashMap<>();
    // The client version is a literal here and again in the two-argument overload, so both places
    // must change together.
    retHeader.put("client_ver", "2.9.11");
    retHeader.put("auth_ver", ApiConstant.AUTH_VERSION);
    retHeader.put("os_ver", VersionUtil.getBuildRelease());
    retHeader.put("language", AppLanguageModel.getCurrentLocaleString());
    // The same sub-account check decides the device value in the DEFAULT case of the overload
    // below.
    if (Tools.isSubAccount(username)) {
      retHeader.put("device", "adphone");
    } else {
      retHeader.put("device", "android");
    }
    retHeader.put("device_model", "android");
    return retHeader;
  }

  /**
   * Lets the caller force the device value instead of deriving it. MAIN_ACCOUNT gives "android",
   * SUB_ACCOUNT gives "adphone", and DEFAULT falls back to the user-name check. An enum constant
   * outside these three leaves device unset, and a null accountType throws when the switch runs.
   */
  public static Map<String, String> getDefaultHeaders(Object username, AccountManagerRequest.AccountType accountType) {
    Map<String, String> retHeader = new HashMap<>();
    retHeader.put("client_ver", "2.9.11");
    retHeader.put("auth_ver", ApiConstant.AUTH_VERSION);
    retHeader.put("os_ver", VersionUtil.getBuildRelease());
    retHeader.put("language", AppLanguageModel.getCurrentLocaleString());
    //device
    switch (accountType) {
      case MAIN_ACCOUNT:
        retHeader.put("device", "android");
        break;
      case SUB_ACCOUNT:
        retHeader.put("device", "adphone");
        break;
      case DEFAULT:
        if (Tools.isSubAccount(username)) {
          retHeader.put("device", "adphone");
        } else {
          retHeader.put("device", "android");
        }
        break;
    }
    //deviceModel
    retHeader.put("device_model", "android");
    return retHeader;
  }

}
