/*
 * Volley JSON request that authenticates and signs each call. The longest constructor does the
 * work: it looks up the account's token, creates a random nonce, takes a synchronized timestamp
 * and computes an HMAC-SHA256 signature over user, timestamp and nonce. Unless told to skip, it
 * also fetches a pay access token from the account's cached PayViewModel, with a stored fallback.
 * getHeaders turns these captured values into headers, and toString prints the request with the
 * two credential headers removed.
 */
package com.cymevia.securecomm.api.net;

import android.util.Base64;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.retrofit.net.HeaderUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.pay.PayViewModel;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

public class WalletRequest extends JsonObjectRequest {
    private String mNonce;
    private String mTimestamp;
    private String mSignature;
    private Object mUserObj;
    private String mToken;
    private String mAccessToken;
    private JSONObject mJsonRequest;
    private Map<String, String> mMoreHeader;

    /**
     * The shorter constructors all delegate to the last one, defaulting moreHeader to null and
     * skipAccessToken to false where they are omitted.
     */
    public WalletRequest(int method, String url, JSONObject jsonRequest,
                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String userObj, boolean skipAccessToken) {
        this(method, url, null, jsonRequest, listener, errorListener, userObj, skipAccessToken);
    }

    public WalletRequest(int method, String url, JSONObject jsonRequest,
                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String userObj) {
        this(method, url, null, jsonRequest, listener, errorListener, userObj, false);
    }

    public WalletRequest(int method, String url, Map<String, String> moreHeader, JSONObject jsonRequest,
                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String userObj) {
        this(method, url, moreHeader, jsonRequest, listener, errorListener, userObj, false);
    }

    public WalletRequest(int method, String url, Map<String, String> moreHeader, JSONObject jsonRequest,
                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String userObj, boolean skipAccessToken) {
        super(method, url, jsonRequest, listener, errorListener);
        mToken = PreferenceUtil.getInstance().getToken(userObj);
        mUserObj = userObj;
        mNonce = UUID.randomUUID().toString();
        // Nonce and timestamp are fixed here, so every getHeaders call on this instance, retries
        // included, sends the same pair and the same signature.
        mTimestamp = String.valueOf(SyncTimeUtil.getTime());
        // The signed message joins the three values with dots, e.g. user bob, timestamp 1000 and
        // nonce n1 give "bob.1000.n1", keyed with the secret string resource.
        mSignature = Tools.getHmacSHA256(userObj + "." + mTimestamp + "." + mNonce,
               SecureCommApplication.getInstance().getResourceProvider().getString(R.string.secret));
        // When skipped, mAccessToken stays null and getHeaders keeps the token-based Authorization
        // header.
        if (!skipAccessToken) {
            PayViewModel payViewModel = SecureCommApplication.getInstance().appContainer.getPayViewModel(userObj);
            mAccessToken = payViewModel.getAccessToken();
            // An empty token from the view model falls back to the one stored in preferences for
            // this user.
            if (mAccessToken.isEmpty()) {
                mAccessToken = PreferenceUtil.getInstance().getPayAccessToken(userObj);
            }
        }

        mJsonRequest = jsonRequest;
        mMoreHeader = moreHeader;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = HeaderUtil.getDefaultHeaders(mUserObj, AccountManagerRequest.AccountType.DEFAULT);
        headers.put("Content-Type", "application/json");
        headers.put("Connection", "Keep-Alive");
        if (mToken != null) {
            // NO_WRAP keeps the Base64 text free of line breaks, which a header value cannot
            // contain; getBytes uses the platform default charset.
            headers.put("Authorization", "Bearer" + " " + Base64.encodeToString(mToken.getBytes(), Base64.NO_WRAP));
        }
        if (null != mUserObj) {
            headers.put("x-username", mUserObj.toString());
        }
        if (null != mNonce) {
            headers.put("x-nonce", mNonce);
        }
        if (null != mTimestamp) {
            headers.put("x-timestamp", mTimestamp);
        }
        if (null != mSignature) {
            headers.put("x-signature", mSignature);
        }
        // the pay access token, when present, replaces the token-based authorization
        if (null != mAccessToken && !mAccessToken.isEmpty()) {
            headers.put("Authorization", "Bearer " + mAccessToken);
        }

        if (mMoreHeader != null) {
            Set<Map.Entry<String, String>> entrySet = mMoreHeader.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                headers.put(entry.getKey(), entry.getValue());
            }
        }

        return headers;
    }

    @Override
    public String toString() {
        // Any exception while building the headers yields an empty string instead of propagating
        // to the caller.
        try {
            Map<String, String> header = getHeaders();
            header.remove("Authorization");
            header.remove("x-signature");
            return "headers: " + header + ", url: " + getUrl() + ", requestBody: " + mJsonRequest;
        } catch (Exception e) {
            return "";
        }
    }
}
