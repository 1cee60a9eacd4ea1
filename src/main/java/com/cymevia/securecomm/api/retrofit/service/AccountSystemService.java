/*
 * Retrofit interface for account-server calls on phone-number binding and contact recommendation.
 * Each method returns an RxJava Observable that sends its POST when subscribed. Callers pass in
 * the header map. Most endpoints are form-encoded with user_name and token fields.
 * uploadUserContact instead sends its data object as the request body through the configured
 * converter. The paths start with "/", so Retrofit resolves them against the host of the base URL
 * and drops any path the base URL carries.
 */
package com.cymevia.securecomm.api.retrofit.service;

import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.account.data.GetBindingPhoneData;
import com.cymevia.securecomm.api.account.data.PhoneBindingData;
import com.cymevia.securecomm.api.account.data.RecommendContactData;
import com.cymevia.securecomm.api.account.data.UploadContactData;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

@Deprecated
public interface AccountSystemService {

  /**
   * Empty prefix; each endpoint path below is complete on its own.
   */
  String PREFIX = "";

  //==PHONE NUMBER FEATURE==
  String URL_GET_PHONE_BINDING = "/AccountSystem/seccom/user_service/get_binding_phone";
  String URL_PHONE_BINDING= "/AccountSystem/seccom/user_service/phone_binding";
  String URL_PHONE_BINDING_CANCEL= "/AccountSystem/seccom/user_service/phone_binding_cancel";
  String URL_PHONE_VERIFY= "/AccountSystem/seccom/user_service/phone_verify";

  //=== Phone Contact Recommendation feature
  String URL_UPLOAD_USER_CONTACT= "/AccountSystem/seccom/user_service/upload_user_contact";
  String URL_RECOMMEND_CONTACT= "/AccountSystem/seccom/user_service/recommend_contact";
  String URL_CONTACT_NOT_RECOMMEND= "/AccountSystem/seccom/user_service/contact_not_recommend";

  //get_binding_phone
  @FormUrlEncoded
  @POST(URL_GET_PHONE_BINDING)
  Observable<GetBindingPhoneData> getBindingPhone(@HeaderMap Map<String, String> headers, @Field("user_name") String user_name, @Field("token") String token);

  @FormUrlEncoded
  @POST(URL_PHONE_BINDING)
  Observable<PhoneBindingData> phoneBinding(@HeaderMap Map<String, String> headers, @Field("user_name") String user_name, @Field("token") String token, @Field("phone") String phone);

  /**
   * Sends the verification code and the phone number as separate form fields, alongside user_name
   * and token.
   */
  @FormUrlEncoded
  @POST(URL_PHONE_VERIFY)
  Observable<DefaultData> phoneVerify(@HeaderMap Map<String, String> headers, @Field("user_name") String user_name, @Field("token") String token, @Field("code") String code, @Field("phone") String phone);

  @FormUrlEncoded
  @POST(URL_PHONE_BINDING_CANCEL)
  Observable<DefaultData> phoneCancelBinding(@HeaderMap Map<String, String> headers, @Field("user_name") String user_name, @Field("token") String token);

  //=phoneContactRecommendApi
  @POST(URL_UPLOAD_USER_CONTACT)
  Observable<DefaultData> uploadUserContact(@HeaderMap Map<String, String> headers, @Body UploadContactData data);

  @FormUrlEncoded
  @POST(URL_RECOMMEND_CONTACT)
  Observable<RecommendContactData> getRecommendContact(@HeaderMap Map<String, String> headers, @Field("user_name") String user_name, @Field("token") String token);

  /**
   * The int is sent as its decimal text in the recommend_contact form field.
   */
  @FormUrlEncoded
  @POST(URL_CONTACT_NOT_RECOMMEND)
  Observable<DefaultData> setNotRecommend(@HeaderMap Map<String, String> headers, @Field("user_name") String user_name, @Field("token") String token, @Field("recommend_contact") int contactNumber);
}
