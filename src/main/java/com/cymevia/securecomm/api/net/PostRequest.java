/*
 * Volley string request for form-encoded calls. Its headers carry the client, auth and OS
 * versions, the locale and a device type, plus a bearer JWT when one was found at construction.
 * Form fields are given through setParams before the request runs and are read back by Volley
 * through getParams. Responses are decoded as UTF-8 because a charset is forced into the
 * Content-Type header before StringRequest parses the body.
 */
package com.cymevia.securecomm.api.net;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.VersionUtil;
import com.cymevia.securecomm.ui2.model.AppLanguageModel;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.HashMap;
import java.util.Map;

public class PostRequest extends StringRequest {
    private HashMap<String, String> params;
    protected static final String TYPE_UTF8_CHARSET = "charset=UTF-8";
    /**
     * Account name (String) or id (Long); it drives the JWT lookup and the device header.
     */
    private Object mUserObj;
    private String mJwt;

    public PostRequest(Context context, int method, String url,
                       Response.Listener<String> response_listener,
                       Response.ErrorListener error_listener) {
        super(method, url, response_listener, error_listener);
    }

    public PostRequest(int method, String url,
                       Response.Listener<String> response_listener,
                       Response.ErrorListener error_listener, Object user) {
        super(method, url, response_listener, error_listener);
        this.mUserObj = user;

        // Same lookup as in AccountManagerRequest: a Long id maps to an account name, and an empty
        // name leaves no JWT.
        if (Tools.isJwtUrl(url)) {
            if (mUserObj instanceof String)
                mJwt = PreferenceUtil.getInstance().getJwtToken(((String) mUserObj));
            else if (mUserObj instanceof Long) {
                String userName = GlobalData.getAccountNameByAccountId(((Long) mUserObj));
                if (!userName.isEmpty())
                    mJwt = PreferenceUtil.getInstance().getJwtToken(userName);
            }
        }
    }


    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // Creates an empty map lazily, so Volley and toString get a map even when setParams was
        // never called.
        if (params == null) {
            params = new HashMap<>();
        }
        return params;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("client_ver", "2.9.11");
        headers.put("auth_ver", ApiConstant.AUTH_VERSION);
        headers.put("os_ver", VersionUtil.getBuildRelease());
        headers.put("language", AppLanguageModel.getCurrentLocaleString());
        // Sub-accounts report device "adphone" and all others "android"; the headers map is built
        // again on every call.
        if (Tools.isSubAccount(mUserObj)) {
            headers.put("device", "adphone");
        }
        else {
            headers.put("device", "android");
        }
        headers.put("device_model", "android");
        headers.put("Content-Type", "application/x-www-form-urlencoded" + "; "
                + "charset=utf-8");
        if (mJwt != null)
            headers.put("Authorization", "Bearer " + mJwt);
        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        try {
            String contentType = response.headers.get("Content-Type");
            // Without a charset, StringRequest falls back to ISO-8859-1. A missing header
            // therefore becomes just the charset, and "text/plain", for example, becomes
            // "text/plain;charset=UTF-8". The check is case-sensitive, so "utf-8" also gets the
            // suffix.
            if (contentType == null) {
                response.headers.put("Content-Type", TYPE_UTF8_CHARSET);
            } else if (!contentType.contains("UTF-8")) {
                contentType += ";" + TYPE_UTF8_CHARSET;
                response.headers.put("Content-Type", contentType);
            }

        } catch (Exception e) {
            // If the headers map cannot be modified, the error is printed and parsing continues
            // with the original headers.
            e.printStackTrace();
        }

        return super.parseNetworkResponse(response);
    }

    @Override
    public String toString() {
        String result = "";
        try {
            result = "headers: " + getHeaders() + ", url: " + getUrl() + ", user: " + mUserObj.toString() + ", params: " + getParams();
        } catch (Exception e) {

        }
        return result;
    }
}
