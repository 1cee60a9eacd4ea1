/*
 * Retrofit description of the call-signaling endpoints: fetching the TURN server list, sending an
 * invite and querying an incoming call, each keyed by user name in the path and sent with headers
 * the caller supplies.
 */
package com.cymevia.securecomm.rtc.model;

import com.google.gson.JsonObject;

import io.reactivex.Single;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface CallService {
    @GET("/signaling/Call/V2/TurnList/{userName}")
    Single<TurnListBean> getTurnList(@Path("userName") String userName,
                                     @HeaderMap Map<String, String> header);

    @POST("/signaling/Call/V3/invite/{userName}")
    Single<RoomBean> invite(@Path("userName") String userName,
                            @HeaderMap Map<String, String> header,
                            @Body JsonObject body);

    /**
     * Returns a plain Call rather than a Single, so the caller runs it with execute or enqueue
     * itself.
     */
    @PUT("/signaling/Call/V3/incomingCallQuery/{userName}")
    Call<RoomBean> incomingCallQuery(@Path("userName") String userName,
                                     @HeaderMap Map<String, String> header,
                                     @Body JsonObject body);
}
