/*
 * Builds an account request that adds a user_name header, taken from the stored account, on top of
 * whatever headers the parent request supplies; every other argument passes straight to the parent
 * constructor.
 */
package com.cymevia.securecomm.api.account;

import com.android.volley.Response;
import com.cymevia.securecomm.api.net.AccountManagerRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * 对 AccountManagerRequest 的一个简单封装，记录网络请求需要的用户名信息。
 */
class AccountNameRequest extends AccountManagerRequest {
    final String account;
    final AccountManager accountManager;

    AccountNameRequest(AccountManager accountManager, int method, String url, JSONObject jsonRequest,
                       Response.Listener listener, Response.ErrorListener errorListener, String requestType, Object accountName, String account) {
        super(method, url, jsonRequest, listener, errorListener, requestType, accountName);
        this.account = account;
        this.accountManager = accountManager;
    }

    @Override
    public Map<String, String> getHeaders() {
        // The map from the parent must be mutable, or put would throw
        // UnsupportedOperationException; put also replaces any user_name the parent already set.
        Map<String, String> headers = super.getHeaders();
        headers.put("user_name", account);
        return headers;
    }
}
