/*
 * Volley JSON request that adds account-specific headers. Default headers come from HeaderUtil for
 * the user object and account type, then Content-Type, then an Authorization bearer value, then
 * any extra headers from the caller. The constructor chosen decides which of these inputs exist.
 * Only the constructor taking a header map, and the one that delegates to it, look up a stored
 * JWT, and only for URLs that Tools.isJwtUrl accepts. getHeaders builds the map again on every
 * call, and toString reuses it for logging.
 */
package com.cymevia.securecomm.api.net;

import android.util.Base64;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cymevia.securecomm.api.retrofit.net.HeaderUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.Map;

import org.json.JSONObject;

public class AccountManagerRequest extends JsonObjectRequest {
    private String mToken;
    /**
     * Either a String account name or a Long account id; it is passed to HeaderUtil and used to
     * find the stored JWT.
     */
    private Object mUserObj;
    private String mJwt;
    public enum AccountType{
        DEFAULT,
        MAIN_ACCOUNT,
        SUB_ACCOUNT
    }

    /**
     * Stays DEFAULT unless the constructor taking an AccountType sets it.
     */
    private AccountType mAccountType = AccountType.DEFAULT;


    private JSONObject mJsonRequest;
    /**
     * Applied last in getHeaders, so these entries override the defaults and even Authorization.
     */
    private Map<String, String> mMoreHeader;

    public AccountManagerRequest(int method, String url, Map<String, String> header, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener, String token, Object user) {
        super(method, url, jsonRequest, listener, errorListener);
        this.mToken = token;
        this.mUserObj = user;
        this.mJsonRequest = jsonRequest;
        this.mAccountType = AccountType.DEFAULT;
        this.mMoreHeader = header;

        // A Long id is first mapped to an account name, and an empty name leaves mJwt null, so no
        // JWT bearer header is sent; non-JWT URLs skip the lookup entirely.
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

    /**
     * Leaves token, user, JWT, body copy and extra headers null, so getHeaders adds only
     * HeaderUtil defaults for a null user plus Content-Type.
     */
    public AccountManagerRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }

    public AccountManagerRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener, AccountType accountType) {
        super(method, url, jsonRequest, listener, errorListener);
        this.mJsonRequest = jsonRequest;
        this.mAccountType = accountType;
    }

    public AccountManagerRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener, String token, Object user) {
        this(method, url, null, jsonRequest, listener, errorListener, token, user);
    }

    // The trailing int is not used; it only distinguishes this overload.
    public AccountManagerRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener, String token, Object user, int flag) {
        super(method, url, jsonRequest, listener, errorListener);
        this.mToken = token;
        this.mUserObj = user;
        this.mJsonRequest = jsonRequest;
        this.mAccountType = AccountType.DEFAULT;
    }

    /**
     * Uses the given JWT as is, with no URL check or preference lookup.
     */
    public AccountManagerRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener, String token, Object user, String jwt) {
        super(method, url, jsonRequest, listener, errorListener);
        this.mToken = token;
        this.mUserObj = user;
        this.mJsonRequest = jsonRequest;
        this.mAccountType = AccountType.DEFAULT;
        this.mJwt = jwt;
    }


    @Override
    public Map<String, String> getHeaders()  {
        Map<String, String> headers = HeaderUtil.getDefaultHeaders(mUserObj, mAccountType);

        headers.put("Content-Type", "application/json");
        // The token is Base64 encoded without line breaks, e.g. "abc" becomes "Bearer YWJj".
        if (mToken != null)
            headers.put("Authorization", "Bearer " + Base64.encodeToString(mToken.getBytes(), Base64.NO_WRAP));
        // Runs after the token header, so when both are set the JWT replaces it.
        if (mJwt != null)
            headers.put("Authorization", "Bearer " + mJwt);

        if (mMoreHeader != null) {
            for (Map.Entry<String, String> item : mMoreHeader.entrySet()) {
                headers.put(item.getKey(), item.getValue());
            }
        }
        return headers;
    }

    @Override
    public String toString() {
        String result = "";
        try {
            Map<String, String> headers = getHeaders();
            // Drops Authorization from the map before formatting, so the logged string leaves out
            // that header; any exception yields an empty string.
            headers.remove("Authorization");
            result = "headers: " + headers + ", url: " + getUrl() + ", requestBody: " + mJsonRequest;
        } catch (Exception e) {

        }
        return result;
    }
}
