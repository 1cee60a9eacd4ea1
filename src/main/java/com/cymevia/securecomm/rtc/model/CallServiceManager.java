/*
 * Builds a single Retrofit CallService for SERVER_ACCOUNT_SYSTEM and supplies the headers its
 * calls need. Its OkHttp client gives up on connecting after 10 seconds, does not follow
 * redirects, and logs full bodies with the Authorization header redacted. It also asks
 * ServerConstant to switch links when a response is not 200. getCallServiceHeader starts from
 * HeaderUtil's defaults, adds a JSON content type, and adds a Bearer token chosen by getToken.
 */
package com.cymevia.securecomm.rtc.model;

import android.util.Base64;

import com.cymevia.securecomm.api.retrofit.net.HeaderUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class CallServiceManager {
    private static final String TAG = "CallServiceManager";

    private CallService callService;
    /**
     * The holder class delays construction until the first getInstance call, and JVM class
     * initialization makes that construction run once.
     */
    private static class CallServiceHolder {
        private static final CallServiceManager INSTANCE = new CallServiceManager();
    }

    private CallServiceManager() {
        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);
        // keep the auth token out of the logs
        loggingInterceptor.redactHeader(HEADER_KEY_AUTHORIZATION);
        // The application interceptor sees each logical request once, while the network
        // interceptor logs each real exchange on the wire.
        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10_000, TimeUnit.MILLISECONDS)
                .followRedirects(false)
                .addInterceptor(getInterceptor())
                .addNetworkInterceptor(loggingInterceptor)
                .hostnameVerifier(getHostNameVerifier())
                .build();

        // The base URL is the value SERVER_ACCOUNT_SYSTEM holds when the singleton is built.
        callService = new Retrofit.Builder()
                .baseUrl(ServerConstant.SERVER_ACCOUNT_SYSTEM)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient)
                .build()
                .create(CallService.class);
    }

    public static CallServiceManager getInstance() {
        return CallServiceHolder.INSTANCE;
    }

    private Interceptor getInterceptor() {
        return chain -> {
        Request request = chain.request();
        // Exceptions thrown by proceed itself are not caught here; they reach the caller without a
        // link switch.
        Response response = chain.proceed(request);
        try {
            // Any code other than exactly 200, including 201 or 204, switches the link, and the
            // response is still returned unchanged.
            if (response.code() != 200) {
                ServerConstant.switchLink(request.url().toString());
            }
        } catch (Exception e) {
            // If reading the code throws, the link is switched as well.
            ServerConstant.switchLink(request.url().toString());
        }
        return response;
        };
    }

    private HostnameVerifier getHostNameVerifier() {
        final String[] allowHosts = new String[]{
                ServerConstant.SERVER_ACCOUNT_SYSTEM
        };

        // Every host check is handed to the default HttpsURLConnection verifier.
        return (s, sslSession) -> HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
    }

    public CallService getCallService() {
        return callService;
    }

    private final static String HEADER_KEY_CONTENT_TYPE = "Content-type";
    private final static String HEADER_VALUE_CONTENT_TYPE = "application/json";
    private final static String HEADER_KEY_AUTHORIZATION = "Authorization";
    private final static String HEADER_VALUE_AUTHORIZATION = "Bearer ";

    /**
     * Example: with JWT mode off and stored token t, the header is Authorization set to "Bearer "
     * followed by the Base64 form of t.
     */
    public Map<String, String> getCallServiceHeader(final String myAccount) {
        Map<String, String> headers = HeaderUtil.getDefaultHeaders(myAccount);
        headers.put(HEADER_KEY_CONTENT_TYPE, HEADER_VALUE_CONTENT_TYPE);

        String tokenStr = PreferenceUtil.getInstance().getToken(myAccount);
        String token = HEADER_VALUE_AUTHORIZATION + getToken(myAccount, tokenStr);
        headers.put(HEADER_KEY_AUTHORIZATION, token);
        return headers;
    }

    /**
     * The account may be a name or a numeric id. In JWT mode a String returns that name's JWT, and
     * a Long is first resolved to a name; an empty name is logged and falls through. Any other
     * case Base64-encodes defaultToken without line breaks, so a null defaultToken throws there.
     */
    public String getToken(Object account, String defaultToken) {
        if (Tools.isJwtUrl(ServerConstant.SERVER_ACCOUNT_SYSTEM)) {
            if (account instanceof String) {
                return PreferenceUtil.getInstance().getJwtToken((String)account);
            }
            else if (account instanceof Long) {
                String accountName = GlobalData.getAccountNameByAccountId((Long) account);
                if (!accountName.isEmpty()) {
                    return PreferenceUtil.getInstance().getJwtToken(accountName);
                }
                Log.d(TAG, "account name not found!!");
            }
        }
        // Example: defaultToken "abc" encodes to "YWJj".
        return Base64.encodeToString(defaultToken.getBytes(), Base64.NO_WRAP);
    }
}
