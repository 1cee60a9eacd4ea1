/*
 * Builds the Retrofit service for the account system. It sets up an OkHttp client with a 10-second
 * connect timeout, no redirects, header-only logging and a hostname verifier keyed to the account
 * system server. That client is wrapped in Retrofit with Gson conversion and RxJava2 call
 * adapters. Each call to provideAccountSystemService creates a new client.
 */
package com.cymevia.securecomm.api.retrofit;

import com.cymevia.securecomm.api.retrofit.net.SSLFactory;
import com.cymevia.securecomm.api.retrofit.service.AccountSystemService;
import com.cymevia.securecomm.ui.util.ServerConstant;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class AppModule {
    /**
     * Appended to every base URL; 443 is the standard HTTPS port.
     */
    private static int PORT = 443;

    private static HttpLoggingInterceptor newLoggingInterceptor() {
        // Bodies are not logged, and Authorization and cookie headers are redacted.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.HEADERS);
        interceptor.redactHeader("Authorization");
        interceptor.redactHeader("Cookie");
        interceptor.redactHeader("Set-Cookie");
        return interceptor;
    }

    public static AccountSystemService provideAccountSystemService(String serverUrl){
        OkHttpClient okHttpClient = null;
        String[] cerCodes ={ServerConstant.SERVER_ACCOUNT_SYSTEM};
        try {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10000, TimeUnit.MILLISECONDS)
                    .followRedirects(false)
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        // A non-200 response, or an error while checking the code, passes the
                        // request URL to ServerConstant.switchLink; the response itself is
                        // returned unchanged.
                        Response response = chain.proceed(request);
                        try {
                            if (response.code() != 200){
                                ServerConstant.switchLink(request.url().toString());
                            }
                        } catch (Exception e) {
                            ServerConstant.switchLink(request.url().toString());
                        }
                        return response;
                    })
                    .addNetworkInterceptor(newLoggingInterceptor())
                    .hostnameVerifier(SSLFactory.getHostnameVerifier(cerCodes))
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new Retrofit.Builder()
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(serverUrl + ":" + PORT).build().create(AccountSystemService.class);
    }
}
