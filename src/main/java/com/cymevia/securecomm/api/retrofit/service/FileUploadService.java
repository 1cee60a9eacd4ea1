/*
 * Retrofit interface for the file server. It covers chat files, user and group photos, group
 * wallpapers, logs, feedback, post content and files, and a keep store with a backup key.
 * Fixed-path methods use the URL constants. Methods with an @Url parameter take a full or relative
 * address from the caller, so the caller decides their endpoint. Every method takes a
 * caller-supplied header map. Every method returns a Retrofit Call, which must be executed or
 * enqueued, except uploadFileV2RX, which returns an RxJava Single.
 */
package com.cymevia.securecomm.api.retrofit.service;

import com.cymevia.securecomm.api.account.data.CreatePostData;
import com.cymevia.securecomm.api.account.data.CreateReplyData;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.account.data.FileData;
import com.cymevia.securecomm.api.account.data.ForwardResultData;
import com.cymevia.securecomm.api.account.data.ForwardResultDataV2;
import com.cymevia.securecomm.api.account.data.GetKeepBackupKeyResponseData;
import com.cymevia.securecomm.api.account.data.GetKeepListResponseData;
import com.cymevia.securecomm.api.account.data.GetKeepSizeResponseData;
import com.cymevia.securecomm.api.account.data.Keep2FileResponseData;
import com.cymevia.securecomm.api.account.data.UploadSafeBoxResponseData;

import io.reactivex.Single;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface FileUploadService {

  /**
   * Empty prefix; the fixed paths below are complete on their own.
   */
  String PREFIX = "";

  String URL_FILE_UPLOAD = "/BiaFileServer/seccom/user_service/file_upload";

  String URL_PHOTO_UPLOAD = "/BiaFileServer/seccom/user_service/photo_upload";
  String URL_PHOTO_UPLOAD_GROUP = "/BiaFileServer/seccom/chatroom_service/photo_upload";

  /**
   * Deleting and uploading a group wallpaper share this path and both use POST, so the multipart
   * part in the upload is the only difference between the two requests.
   */
  String URL_DELETE_GROUP_WALLPAPER = "/BiaFileServer/seccom/chatroom_service/info/background/image";
  String URL_UPLOAD_GROUP_WALLPAPER = "/BiaFileServer/seccom/chatroom_service/info/background/image";

  String URL_PHOTO_DELETE = "/BiaFileServer/seccom/user_service/photo_delete";
  String URL_PHOTO_DELETE_GROUP = "/BiaFileServer/seccom/chatroom_service/photo_delete";

  String URL_FILE_FORWARD = "/BiaFileServer/seccom/user_service/file_forward";
  String URL_LOG_UPLOAD = "/BiaFileServer/seccom/user_service/log_upload";
  String URL_SEND_FEEDBACK = "/BiaFileServer/seccom/user_service/comment_upload";

  @Multipart // multipart flag
  @POST
  Call<FileData> uploadFileV2(@HeaderMap Map<String, String> headers,
                              @Part MultipartBody.Part file,
                              @Url String url);

  /**
   * Same request as uploadFileV2, but wrapped in a Single of the full Response. An HTTP error
   * status therefore reaches the subscriber as a Response with no parsed body, rather than as an
   * error.
   */
  @Multipart // multipart flag
  @POST
  Single<Response<FileData>> uploadFileV2RX(@HeaderMap Map<String, String> headers,
                                            @Part MultipartBody.Part file,
                                            @Url String url);

  @Streaming
  @GET
  Call<ResponseBody> getFile(@HeaderMap Map<String, String> headers,
                             @Url String url);

  /**
   * The RequestBody is sent as given, with whatever media type it was built with.
   */
  @POST
  Call<ForwardResultDataV2> forwardFileV2(@HeaderMap Map<String, String> headers,
                                          @Body RequestBody body,
                                          @Url String url);

  @Multipart // multipart flag
  @POST(URL_PHOTO_UPLOAD)
  Call<FileData> uploadUserPhoto(@HeaderMap Map<String, String> headers,
                            @Part MultipartBody.Part file);

  /**
   * The request has no body, so anything the server needs besides the path must come from the
   * header map.
   */
  @POST(URL_PHOTO_DELETE)
  Call<DefaultData> deletePhoto(@HeaderMap Map<String, String> headers);

  /**
   * Like uploadUserPhoto, but sent to the chat-room photo path.
   */
  @Multipart
  @POST(URL_PHOTO_UPLOAD_GROUP)
  Call<FileData> uploadGroupPhoto(@HeaderMap Map<String, String> headers,
                                         @Part MultipartBody.Part file);

  @POST(URL_PHOTO_DELETE_GROUP)
  Call<DefaultData> deleteGroupPhoto(@HeaderMap Map<String, String> headers);

  @Multipart
  @POST(URL_UPLOAD_GROUP_WALLPAPER)
  Call<FileData> uploadGroupWallpaper(@HeaderMap Map<String, String> headers,
                                  @Part MultipartBody.Part file);

  @POST(URL_DELETE_GROUP_WALLPAPER)
  Call<DefaultData> deleteGroupWallpaper(@HeaderMap Map<String, String> headers);

  /**
   * Also header-only; any file details must be in the headers.
   */
  @POST(URL_FILE_FORWARD)
  Call<ForwardResultData> forwardFile(@HeaderMap Map<String, String> headers);


  /**
   * Sends one log file as a multipart part to the fixed log path.
   */
  @Multipart // multipart flag
  @POST(URL_LOG_UPLOAD)
  Call<FileData> uploadLog(@HeaderMap Map<String, String> headers,
                           @Part MultipartBody.Part file);

  /**
   * Uses PUT with a caller-built body; the URL chooses the post being updated.
   */
  @PUT
  Call<DefaultData> updatePostContent(@HeaderMap Map<String, String> headers,
                               @Body RequestBody body,
                               @Url String url);

  @POST
  Call<CreatePostData> createPost(@HeaderMap Map<String, String> headers,
                                  @Body RequestBody body,
                                  @Url String url);

  @POST
  Call<CreateReplyData> createReply(@HeaderMap Map<String, String> headers,
                                  @Body RequestBody body,
                                  @Url String url);

  /**
   * file2keep and upload2Keep both return UploadSafeBoxResponseData but differ in method: this one
   * uses PUT, upload2Keep uses POST.
   */
  @PUT
  Call<UploadSafeBoxResponseData> file2keep(@HeaderMap Map<String, String> headers,
                                    @Body RequestBody body,
                                    @Url String url);

  /**
   * Streamed like getFile, so the caller must close the returned body.
   */
  @Streaming
  @GET
  Call<ResponseBody> getKeepFile(@HeaderMap Map<String, String> headers,
                             @Url String url);

  @PUT
  Call<DefaultData> deletePostFiles(@HeaderMap Map<String, String> headers,
                             @Body RequestBody body,
                             @Url String url);

  @POST
  Call<UploadSafeBoxResponseData> upload2Keep(@HeaderMap Map<String, String> headers,
                                              @Body RequestBody body,
                                              @Url String url);

  /**
   * PUT with no body, so the URL alone carries what the server needs. keep2fileWithThumb is the
   * same call with a body added.
   */
  @PUT
  Call<Keep2FileResponseData> keep2file(@HeaderMap Map<String, String> headers,
                                        @Url String url);

  @PUT
  Call<Keep2FileResponseData> keep2fileWithThumb(@HeaderMap Map<String, String> headers,
                                        @Body RequestBody body,
                                        @Url String url);

  @PUT
  Call<DefaultData> setKeepBackupKey(@HeaderMap Map<String, String> headers,
                                     @Body RequestBody body,
                                     @Url String url);

  @POST
  Call<DefaultData> turnOnKeepBackup(@HeaderMap Map<String, String> headers,
                                     @Body RequestBody body,
                                     @Url String url);

  /**
   * A GET whose answer arrives as a plain DefaultData.
   */
  @GET
  Call<DefaultData> checkFileExpire(@HeaderMap Map<String, String> headers,
                                     @Url String url);

  /**
   * deleteKeepFile, deletePostFile, turnOffKeepBackup and deleteAllKeep are all header-and-URL
   * DELETEs; only the caller-built URL tells them apart.
   */
  @DELETE
  Call<DefaultData> deleteKeepFile(@HeaderMap Map<String, String> headers,
                                   @Url String url);

  @DELETE
  Call<DefaultData> deletePostFile(@HeaderMap Map<String, String> headers,
                                  @Url String url);

  @DELETE
  Call<DefaultData> turnOffKeepBackup(@HeaderMap Map<String, String> headers,
                                      @Url String url);

  @GET
  Call<GetKeepListResponseData> getKeepList(@HeaderMap Map<String, String> headers,
                                            @Url String url);

  @GET
  Call<GetKeepSizeResponseData> getKeepSize(@HeaderMap Map<String, String> headers,
                                            @Url String url);

  @GET
  Call<GetKeepBackupKeyResponseData> getKeepBackupKey(@HeaderMap Map<String, String> headers,
                                                      @Url String url);

  /**
   * Same request shape as getKeepList; the position after which to list must be encoded in the URL
   * by the caller.
   */
  @GET
  Call<GetKeepListResponseData> getKeepListAfterKeepId(@HeaderMap Map<String, String> headers,
                                                       @Url String url);

  @DELETE
  Call<DefaultData> deleteAllKeep(@HeaderMap Map<String, String> headers,
                                  @Url String url);

  /**
   * Needs at least one part. The varargs array adds zero or more further parts, which Retrofit
   * writes in array order after the first.
   */
  @Multipart
  @POST(URL_SEND_FEEDBACK)
  Call<FileData> sendFeedback(@HeaderMap Map<String, String> headers,
                              @Part MultipartBody.Part part,
                              @Part MultipartBody.Part... parts);
}
