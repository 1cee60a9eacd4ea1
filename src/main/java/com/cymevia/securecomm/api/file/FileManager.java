/*
 * Uploads files and safebox ("keep") records to the account server and fetches stored files,
 * through one lazily created FileManager that every caller shares. Server calls go through
 * Retrofit services, either built fresh per request with 60 s timeouts or taken from one static
 * long-timeout client, and report back through listener callbacks, Handler messages or Rx types.
 * Downloads run in one of two ways: as Retrofit calls whose bodies are written and unpacked on a
 * one-thread executor, or as AsyncTasks over HttpsURLConnection that stream into app-private
 * folders, throttle progress and turn a non-200 reply into a 12-byte "AccessDenied" marker file.
 * Many methods draw a task id from atomID, and the shared cancelList, cancelQueueTaskList,
 * downloadMap and per-key busy maps tie cancellation and duplicate suppression to those ids. Keys
 * that contain "@", such as the "@v2" suffix added after a v3 upload, select the v2 storage host
 * and the v2 forward endpoint.
 */
package com.cymevia.securecomm.api.file;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.LongSparseArray;

import com.android.volley.RequestQueue;
import com.google.common.io.ByteStreams;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.AWSFileData;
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
import com.cymevia.securecomm.api.net.ApiConstant;
import com.cymevia.securecomm.api.net.ApiTrustManager;
import com.cymevia.securecomm.api.net.SeccomImageRequest;
import com.cymevia.securecomm.api.retrofit.net.HeaderUtil;
import com.cymevia.securecomm.api.retrofit.net.ProgressMultiRequestBody;
import com.cymevia.securecomm.api.retrofit.net.ProgressRequestBody;
import com.cymevia.securecomm.api.retrofit.net.SSLFactory;
import com.cymevia.securecomm.api.retrofit.service.FileUploadService;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.db.data.SpentTimeBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VersionUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.worker.SyncKeepModel;

import io.reactivex.Single;
import io.reactivex.rxjava3.core.Observable;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import net.lingala.zip4j.exception.ZipException;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

// 檔案管理
public class FileManager {

    /**
     * Used as the log tag throughout, and also as the Volley request tag in addToRequestQueue.
     */
    private static final String TAG = "FileManager";

    /**
     * The single shared instance. getInstance creates it on first use with the application object,
     * and nothing in this class resets it.
     */
    private static FileManager instance = null;

    /**
     * Application object used for private directories (getDir), package info for the client_ver
     * header, and the ApiTrustManager in getURLConnection.
     */
    private SecureCommApplication secureCommApplication = null;

    /**
     * Retrofit download calls keyed by a long id. The first two getFile overloads store them under
     * their int task id, and the third under the message's global id, which is the key
     * cancelCallRequest later looks up.
     */
    private LongSparseArray<Call<ResponseBody>> downloadSparseArray;

    private static int PORT = 443;

    private HashMap<Integer, Call> uploadMap;

    /**
     * Task id to live HttpsURLConnection for every AsyncTask download, so that the copy loop can
     * find and disconnect its own connection once the id shows up in cancelList.
     */
    private HashMap<Integer, HttpsURLConnection> downloadMap;

    /**
     * Object id to true while downloadAndUnZipPostFileFromS3 is running for that object. A true
     * entry makes a second call for the same object return 0 without starting anything, and
     * onPostExecute sets it back to false.
     */
    private HashMap<String, Boolean> postDownloadMap;

    /**
     * Storage key to true while downloadFileByExecutor is fetching that key. It plays the same
     * role for plain file downloads that postDownloadMap plays for post files.
     */
    private HashMap<String, Boolean> fileDownloadMap;

    /**
     * Sticker URLs currently being fetched. downloadStickerFromS3 adds a URL before its task
     * starts and removes it on every exit of onPostExecute, so a repeat request for the same URL
     * is dropped while the first is still running.
     */
    private List<String> stickerUrlList;

    /**
     * Int task ids passed to cancelTask. The HttpsURLConnection copy loops, onProgressUpdate,
     * onPostExecute and the first two getFile callbacks check it, and ids stay in the list once
     * added.
     */
    private ArrayList<Integer> cancelList;

    /**
     * Global ids of message downloads whose Retrofit call had not yet executed when
     * cancelCallRequest ran. The third getFile overload removes the id when it reports the
     * cancellation.
     */
    private ArrayList<Long> cancelQueueTaskList;

    /**
     * Source of task ids, starting at 10000. Callers using getAndIncrement get the value before
     * the bump (the first call gets 10000), and callers using incrementAndGet get the value after
     * it (10001). Both draw from the same counter, so a fresh id differs from every earlier one.
     */
    private AtomicInteger atomID;

    /**
     * Volley queue taken from the application in the constructor. It is static, so
     * addToRequestQueue reaches it through the single instance's setup.
     */
    private static RequestQueue mRequestQueue;

    private static String PREFIX = "";

    /**
     * Format is S3 persistence domain + "StickerProduct/<packageId>/<stickerId>.png". For example,
     * package 12 and sticker "s1" give ".../StickerProduct/12/s1.png". LOTTIE_STICKER_URL on the
     * next line builds the same path ending in ".json".
     */
    private static String STICKER_URL = ServerConstant.S3_PERSISTENCE_DOMAIN + "StickerProduct/%d/%s.png";
    private static String LOTTIE_STICKER_URL = ServerConstant.S3_PERSISTENCE_DOMAIN + "StickerProduct/%d/%s.json";

    /**
     * Post storage URL: the first %d is the post creator's id and %s is the object id (or
     * thumbnail object id) of the file.
     */
    private static String POST_URL = ServerConstant.S3_PERSISTENCE_NOTE_DOMAIN + "%d/%s";

    /**
     * Account-server paths for the older file service. Of these three, only URL_PHOTO_DOWNLOAD is
     * used in this class, by downloadPhoto.
     */
    private static String URL_FILE_DOWNLOAD = PREFIX + "/BiaFileServer/seccom/user_service/file_download";
    private static String URL_PHOTO_DOWNLOAD = PREFIX + "/BiaFileServer/seccom/user_service/photo_download";
    private static String URL_PHOTO_DOWNLOAD_GROUP = PREFIX + "/BiaFileServer/seccom/chatroom_service/photo_download";

    /**
     * v2 and v3 file endpoints. V3 takes the numeric sender id in its %d, while forwardFileV2
     * appends "/" plus the account to URL_FILE_FORWARD_V2 by string concatenation.
     */
    private static String URL_FILE_UPLOAD_V2 = PREFIX + "/user_service/v2/file";
    private static String URL_FILE_FORWARD_V2 = PREFIX + "/user_service/v2/FileForward";
    private static String URL_FILE_UPLOAD_V3 = PREFIX + "/user_service/v3/file/%d";

    /**
     * Safebox endpoints. Every %d here is the numeric account id from PreferenceUtil.getAccountId,
     * %s is an object id, and the keeplist/%d variant takes the keep id after which the list
     * continues.
     */
    private static String URL_UPLOAD_TO_KEEP = PREFIX + "/user_service/v2/%d/keep";
    private static String URL_CHECK_FILE_EXPIRE = PREFIX + "/user_service/v2/%d/fileExpire/%s";
    private static String URL_FILE_TO_KEEP = PREFIX + "/user_service/v2/%d/file2keep/%s";
    private static String URL_KEEP_TO_FILE = PREFIX + "/user_service/v2/%d/keep2file/%s";
    private static String URL_GET_KEEP_LIST = PREFIX + "/user_service/v2/%d/keeplist";
    private static String URL_GET_KEEP_LIST_AFTER_KEEPID = PREFIX + "/user_service/v2/%d/keeplist/%d";
    private static String URL_GET_KEEP_FILE = PREFIX + "/user_service/v2/%d/keep/%s";
    private static String URL_DELETE_ALL_SAFEBOX_FILE = PREFIX + "/user_service/v2/%d/allkeep";
    private static String URL_DELETE_KEEP_FILE = PREFIX + "/user_service/v2/%d/keep/%s";
    private static String URL_GET_KEEP_SIZE = PREFIX + "/user_service/v2/%d/keepsize";
    /**
     * The on, off and get backup URLs share one path, so which operation runs depends only on the
     * FileUploadService method used with it. The set variant adds "/0".
     */
    private static String URL_TURN_ON_KEEP_BACKUP = PREFIX + "/user_service/v2/%d/keepbackup";
    private static String URL_TURN_OFF_KEEP_BACKUP = PREFIX + "/user_service/v2/%d/keepbackup";
    private static String URL_GET_KEEP_BACKUP_KEY = PREFIX + "/user_service/v2/%d/keepbackup";
    private static String URL_SET_KEEP_BACKUP_KEY = PREFIX + "/user_service/v2/%d/keepbackup/0";

    /**
     * Note (post) endpoints. The first %d is the account id. CREATE_NOTE takes a base64 group id
     * string, ADD_NOTE_FILE and UPDATE_NOTE_CONTENT take the note id, and CREATE_REPLY takes the
     * parent post's object id.
     */
    private static String URL_CREATE_NOTE = PREFIX + "/message/v2/note/%d/b64/%s";
    private static String URL_ADD_NOTE_FILE = PREFIX + "/message/v2/note/%d/file/b64/%d";
    private static String URL_DELETE_NOTE_FILES = PREFIX + "/message/v2/note/%d/deletefiles";
    private static String URL_UPDATE_NOTE_CONTENT = PREFIX + "/message/v2/note/%d/%d";
    private static String URL_CREATE_REPLY = PREFIX + "/message/v2/note/%d/reply/%d";

    public static String S3_FILE_SPEED_TEST = "test.txt";

    /**
     * Progress throttle shared by all AsyncTask downloads. Each new download sets it to 0 so that
     * its first update passes, and onProgressUpdate skips any update within 500 ms of the last one
     * accepted, across all running downloads.
     */
    private long lastUpdateTime;

    long progress = 0L;

    boolean responseReady = false;

    /**
     * Handler message codes for uploadUserPhoto. The message object is the FileData on success, or
     * null or the Throwable on failure.
     */
    public static final int UPLOAD_PHOTO_SUCCESS = 3;
    public static final int UPLOAD_PHOTO_FAIL = 4;

    /**
     * Handler message codes for uploadGroupPhoto, carrying the same kinds of objects as the
     * user-photo codes.
     */
    public static final int UPLOAD_GROUP_PHOTO_SUCCESS = 5;
    public static final int UPLOAD_GROUP_PHOTO_FAIL = 6;

    /**
     * Join state for the two halves of forwardFile: 0 means pending, 1 success and 2 failure. Both
     * are static, and forwardFile resets them at its start, so two overlapping forwards share and
     * overwrite the same pair.
     */
    private static int forwardStatus = 0;
    private static int forwardStatusV2 = 0;

    /**
     * Host list given to SSLFactory's hostname verifier for the static long-task client. It is
     * read once, when the class initialises.
     */
    private static String[] host = new String[]{ServerConstant.SERVER_ACCOUNT_SYSTEM};

    /**
     * Static client for large transfers: 60 s connect timeout, 300 s read and write timeouts, no
     * redirect following, and a logging interceptor set to NONE. getLongTaskClient wraps it in the
     * cached Retrofit.
     */
    private static final OkHttpClient okHttpClientLongTask = new
            OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(300, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .followRedirects(false)
            .addInterceptor(chain -> {
                Request request = chain.request();
                Response response = chain.proceed(request);
                // The response always goes back to the caller unchanged. Any status other than 200
                // only triggers ServerConstant.switchLink with the request URL as a side effect.
                try {
                    if (response.code() != 200) {
                        ServerConstant.switchLink(request.url().toString());
                    }
                } catch (Exception e) {
                    ServerConstant.switchLink(request.url().toString());
                }

                return response;
            })
            .addNetworkInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))
            .hostnameVerifier(SSLFactory.getHostnameVerifier(host))
            .build();

    /**
     * Retrofit around okHttpClientLongTask, built on the first getLongTaskClient call. The getFile
     * overloads keep their progress Retrofit in a local so they do not replace this field.
     */
    public static Retrofit retrofit = null;

    /**
     * Single worker thread, so getKeepFile and the last two getFile overloads write and unpack
     * their downloads one at a time, in the order the responses arrive.
     */
    private final Executor mFileManagerExecutor = Executors.newFixedThreadPool(1);

    /**
     * Builds the empty task bookkeeping and takes the Volley queue. It is private, so getInstance
     * is the only way to obtain an instance.
     */
    private FileManager(SecureCommApplication secureCommApplication) {

        uploadMap = new HashMap<>();
        // Only put and get are synchronized, on the map itself, because AsyncTask threads on
        // several executors write and read entries at once. Other HashMap methods keep their
        // unsynchronized behaviour.
        downloadMap = new HashMap<Integer, HttpsURLConnection>() {
            @Override
            public synchronized HttpsURLConnection put(Integer key, HttpsURLConnection value) {
                return super.put(key, value);
            }

            @Override
            public synchronized HttpsURLConnection get(Object key) {
                return super.get(key);
            }
        };
        postDownloadMap = new HashMap<>();
        fileDownloadMap = new HashMap<>();

        // Wrapped as a synchronized list because sticker tasks finish on the main thread while
        // requests for new stickers arrive from callers.
        stickerUrlList = Collections.synchronizedList(new ArrayList<String>());


        cancelList = new ArrayList<>();
        cancelQueueTaskList = new ArrayList<>();
        atomID = new AtomicInteger(10000);

        downloadSparseArray = new LongSparseArray<>();

        // Overwrites the static queue field. Since the constructor only runs through getInstance,
        // this happens once per process.
        mRequestQueue = secureCommApplication.getVolleyRequestQueue();

        this.secureCommApplication = secureCommApplication;

    }

    /**
     * Lazy singleton. The null check and the creation are not under a lock.
     */
    public static FileManager getInstance() {

        if (instance == null) {
            instance = new FileManager(SecureCommApplication.getInstance());
        }
        return instance;
    }

    /**
     * Only records the id; nothing is interrupted here. An HttpsURLConnection copy loop notices
     * the id at its next chunk, disconnects and returns null quietly, and the int-id getFile
     * overloads report "task is canceled!" when their response arrives.
     */
    public void cancelTask(int id) {
        Log.d(TAG, "cancel upload:" + id);
        cancelList.add(id);
    }

    /**
     * Lazily builds the long-task Retrofit and keeps it in the static retrofit field.
     */
    private static Retrofit getLongTaskClient() {
        // The base URL is read only on this first build, so later changes to SERVER_ACCOUNT_SYSTEM
        // do not reach this cached Retrofit.
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .client(okHttpClientLongTask)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl(ServerConstant.SERVER_ACCOUNT_SYSTEM)
                    .build();
        }
        return retrofit;
    }

    /**
     * Builds a fresh OkHttpClient and Retrofit on every call, with 60 s timeouts and the same
     * switchLink interceptor as the long-task client. SERVER_ACCOUNT_SYSTEM is read each time, so
     * these requests follow a changed server, with "/" appended to the base URL.
     */
    private Retrofit createRetrofit(boolean isApi2) {
        String[] host = new String[]{ServerConstant.SERVER_ACCOUNT_SYSTEM};

        OkHttpClient okHttpClient = null;
        try {
            okHttpClient = new
                    OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .followRedirects(false)
                    .addInterceptor(chain -> {
                        Request request = chain.request();
                        Response response = chain.proceed(request);
                        try {
                            if (response.code() != 200) {
                                ServerConstant.switchLink(request.url().toString());
                            }
                        } catch (Exception e) {
                            ServerConstant.switchLink(request.url().toString());
                        }
                        return response;
                    })
                    .addNetworkInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))
                    .hostnameVerifier(SSLFactory.getHostnameVerifier(host))
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new Retrofit.Builder()
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(ServerConstant.SERVER_ACCOUNT_SYSTEM + "/")
                .build();
    }

    /**
     * Splits a comma-separated key list into v2 keys (those containing "@") and older keys, and
     * forwards each group with its own request. The listener hears once, from whichever half
     * finishes second, and gets success only when both halves succeeded. For example,
     * "k1@v2,k2,k3@v2" sends ["k1","k3"] to forwardFileV2 and "k2" here.
     */
    public void forwardFile(AccountManager.OnResponseListener responseListener, final String account, String device, String keys, String receiver) {
        // Resetting both flags before either request starts is what lets each callback tell
        // whether the other half has finished.
        forwardStatus = 0;
        forwardStatusV2 = 0;

        String fileKeysOld = "";
        List<String> fileKeys = Arrays.asList(keys.split(","));
        JSONArray fileKeysNew = new JSONArray();
        for (String key : fileKeys) {
            // Only the part before the first "@" is sent on the v2 path, so "abc@v2" is forwarded
            // as "abc".
            int index = key.indexOf("@");
            if (index != -1) {
                try {
                    // keys with "@" go through the v2 forward
                    fileKeysNew.put(key.substring(0, index));
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            } else {
                // Old keys are joined again with commas in their input order, so "k2,k4" keeps the
                // form the server receives for a single key.
                if (fileKeysOld.length() > 0) {
                    fileKeysOld += ",";
                }
                fileKeysOld += key;
            }
        }

        // v2
        if (fileKeysNew.length() > 0) {
            forwardFileV2(responseListener, account, device, fileKeysNew);
        } else {
            // With no v2 keys, the v2 half is marked successful right away so the old request's
            // callback can report on its own.
            forwardStatusV2 = 1;
        }

        // old
        if (fileKeysOld.length() == 0) {
            // With no old keys, that half is marked successful and no request is made, leaving the
            // v2 callback to report the result.
            forwardStatus = 1;
            return;
        }


        FileUploadService fileUploadService = createRetrofit(false).create(FileUploadService.class);
        Map<String, String> map = new HashMap<>();

        // Headers are built by hand here rather than through HeaderUtil, and the device token is
        // sent unencoded as "token".
        map.put("client_ver", "2.9.11");
        map.put("auth_ver", ApiConstant.AUTH_VERSION);
        map.put("os_ver", VersionUtil.getBuildRelease());
        map.put("device", "android");
        map.put("sender", account);
        map.put("token", device);
        // Servers whose URL Tools.isJwtUrl accepts also get a bearer token from getJwtToken.
        if(Tools.isJwtUrl(ServerConstant.SERVER_ACCOUNT_SYSTEM))
            map.put("Authorization", "Bearer " + getJwtToken(account));
        map.put("key", fileKeysOld);
        map.put("receiver", receiver);

        fileUploadService.forwardFile(map).enqueue(new Callback<ForwardResultData>() {
            @Override
            public void onResponse(Call<ForwardResultData> call, retrofit2.Response<ForwardResultData> response) {
                Log.d(TAG, "forwardFile:" + response.body());
                // A null body fails the instanceof test, so an empty reply counts as a failure of
                // this half.
                if (!(response.body() instanceof ForwardResultData)) {
                    forwardStatus = 2;
                    if (forwardStatusV2 > 0) {
                        responseListener.onRequestFail(null);
                    }
                    return;
                }

                ForwardResultData forwardResultData = response.body();
                // Success needs status 1 and an empty fail list. A status of 1 that still lists
                // failed keys counts as a failure.
                if (forwardResultData.getStatus() == 1 && forwardResultData.getFailList().size() <= 0) {
                    forwardStatus = 1;
                    if (responseListener != null) {
                        // When both halves succeed, the body passed on is the one from whichever
                        // half finished last. The listener may therefore receive either a
                        // ForwardResultData or a ForwardResultDataV2.
                        if (forwardStatusV2 == 1) {
                            responseListener.onRequestSuccess(response.body());
                        } else if (forwardStatusV2 == 2) {
                            responseListener.onRequestFail(null);
                        }
                    }
                } else {
                    forwardStatus = 2;
                    if (forwardStatusV2 > 0) {
                        responseListener.onRequestFail(null);
                    }
                }
            }

            @Override
            public void onFailure(Call<ForwardResultData> call, Throwable t) {
                Log.d(TAG, "forwardFile error : " + t.getMessage());
                forwardStatus = 2;
                if (call.isCanceled() || responseListener == null) {

                } else {
                    if (forwardStatusV2 > 0) {
                        responseListener.onRequestFail((Exception) t);
                    }
                }
            }
        });
    }

    /**
     * Sends the v2 keys as a JSON body {"files":[...]} to the forward URL for this account. Its
     * callbacks mirror forwardFile's, with the roles of forwardStatus and forwardStatusV2 swapped.
     */
    public void forwardFileV2(AccountManager.OnResponseListener responseListener, final String account, String device, JSONArray files) {
        String urlFileForward = URL_FILE_FORWARD_V2 + "/" + account;

        FileUploadService fileUploadService = createRetrofit(true).create(FileUploadService.class);
        Map<String, String> headerMap = HeaderUtil.getDefaultHeaders(account);
        // A bearer token that is either the stored JWT or the base64 device string; getToken
        // decides which.
        String token = getToken(account, device);
        headerMap.put("Content-Type", "application/json;charset=UTF-8");
        headerMap.put("Authorization", "Bearer " + token);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("files", files);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        fileUploadService.forwardFileV2(headerMap, requestBody, urlFileForward).enqueue(new Callback<ForwardResultDataV2>() {
            @Override
            public void onResponse(Call<ForwardResultDataV2> call, retrofit2.Response<ForwardResultDataV2> response) {
                Log.d(TAG, "forwardFileV2:" + response.body().toString());
                if (!(response.body() instanceof ForwardResultDataV2)) {
                    forwardStatusV2 = 2;
                    if (forwardStatus > 0) {
                        responseListener.onRequestFail(null);
                    }
                    return;
                }

                ForwardResultDataV2 forwardResultData = response.body();
                // Same rule as the old half: status 1 with no failed keys.
                if (forwardResultData.getStatus() == 1 && forwardResultData.getFailList().size() <= 0) {
                    forwardStatusV2 = 1;
                    if (responseListener != null) {
                        if (forwardStatus == 1) {
                            responseListener.onRequestSuccess(response.body());
                        } else if (forwardStatus == 2) {
                            responseListener.onRequestFail(null);
                        }
                    }
                } else {
                    forwardStatusV2 = 2;
                    if (forwardStatus > 0) {
                        responseListener.onRequestFail(null);
                    }
                }
            }

            @Override
            public void onFailure(Call<ForwardResultDataV2> call, Throwable t) {
                Log.d(TAG, "forwardFileV2 error : " + t.getMessage());
                forwardStatusV2 = 2;
                if (call.isCanceled() || responseListener == null) {

                } else {
                    if (forwardStatus > 0) {
                        responseListener.onRequestFail((Exception) t);
                    }
                }
            }
        });
    }


    /**
     * Uploads a log file as multipart part "upload_file" whose file name is sent base64 encoded.
     * The listener gets the FileData only when it carries a key and status 1; otherwise it gets a
     * failure, which a cancelled call suppresses.
     */
    public void uploadLog(final AccountManager.OnResponseListener responseListener, String fileName, File uploadFile) {
        FileUploadService fileUploadService = createRetrofit(false).create(FileUploadService.class);

        // HeaderUtil is given a null account here, so no account-specific header values are
        // requested.
        Map<String, String> map = HeaderUtil.getDefaultHeaders(null);
        map.put("file_name", fileName);

        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), uploadFile);
        SecureKeyUtil secureKeyUtil = SecureKeyUtil.getInstance();
        fileUploadService.uploadLog(map,
                MultipartBody.Part.createFormData("upload_file", secureKeyUtil.encodeMessageToBase64(uploadFile.getName().getBytes()), requestFile)).enqueue(new Callback<FileData>() {
            @Override
            public void onResponse(Call<FileData> call, retrofit2.Response<FileData> response) {
                try {
                    FileData fileData = response.body();
                    if (fileData != null && (fileData.getKey() != null) && fileData.getStatus() == 1) {
                        responseListener.onRequestSuccess(fileData);
                    } else {
                        if (call.isCanceled() || responseListener == null) {

                        } else {
                            responseListener.onRequestFail(null);
                        }
                    }
                } catch (Exception e) {
                    if (call.isCanceled() || responseListener == null) {

                    } else {
                        responseListener.onRequestFail(e);
                    }
                }
            }

            @Override
            public void onFailure(Call<FileData> call, Throwable t) {
                if (call.isCanceled() || responseListener == null) {

                } else {
                    responseListener.onRequestFail((Exception) t);
                }
            }
        });
    }

    public int uploadFileV3(AccountManager.OnResponseListener responseListener, long sender, String device, File uploadFile, MultipartProgressListener listener) {
        int id = atomID.getAndIncrement();
        String urlUploadFileV3 = String.format(URL_FILE_UPLOAD_V3, sender);

        FileUploadService fileUploadService = createRetrofit(true).create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeaders(sender);
        String token = getToken(sender, device);
        map.put("Authorization", "Bearer " + token);

        // ProgressRequestBody reports bytes sent to the given MultipartProgressListener while
        // OkHttp writes the body.
        RequestBody requestFile = new ProgressRequestBody(MediaType.parse("application/octet-stream"), uploadFile, listener);
        SecureKeyUtil secureKeyUtil = SecureKeyUtil.getInstance();
        MultipartBody.Part body = MultipartBody.Part.createFormData("upload_file", secureKeyUtil.encodeMessageToBase64(uploadFile.getName().getBytes()), requestFile);

        Call<FileData> call = fileUploadService.uploadFileV2(map, body, urlUploadFileV3);
        call.enqueue(new Callback<FileData>() {
            @Override
            public void onResponse(Call<FileData> call, retrofit2.Response<FileData> response) {
                Log.d(TAG, "Upload success : " + response.toString() + " , body = " + response.body());
                if (responseListener != null) {
                    try {
                        FileData fileData = response.body();
                        // Accepts only a non-empty key with status 1. An empty key is treated as a
                        // failed upload.
                        if (fileData != null && fileData.getKey() != null && !fileData.getKey().isEmpty() && fileData.getStatus() == 1) {
                            // The suffix marks the key as a v2 key, which is what makes getFile,
                            // the download methods and forwardFile route it to the v2 storage and
                            // forward endpoints.
                            fileData.setKey(fileData.getKey() + "@v2");
                            responseListener.onRequestSuccess(fileData);
                        } else {
                            Log.d(TAG, "Upload error ! " + (fileData == null ? "null" : fileData.toString()));
                            if (call.isCanceled() || responseListener == null) {

                            } else {
                                responseListener.onRequestFail(null);
                            }
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Upload error : " + e.getMessage());
                        if (call.isCanceled() || responseListener == null) {

                        } else {
                            responseListener.onRequestFail(e);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<FileData> call, Throwable t) {
                Log.d(TAG, "Upload error : " + t.getMessage());
                if (call.isCanceled() || responseListener == null) {

                } else {
                    responseListener.onRequestFail((Exception) t);
                }
            }
        });
        return id;
    }

    public Single<retrofit2.Response<FileData>> uploadFileV3RX(long sender, String device, File uploadFile, MultipartProgressListener listener) {
        String urlUploadFileV3 = String.format(URL_FILE_UPLOAD_V3, sender);
        FileUploadService fileUploadService = createRetrofit(true).create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeaders(sender);
        String token = getToken(sender, device);
        map.put("Authorization", "Bearer " + token);
        RequestBody requestFile = new ProgressRequestBody(MediaType.parse("application/octet-stream"), uploadFile, listener);
        SecureKeyUtil secureKeyUtil = SecureKeyUtil.getInstance();
        MultipartBody.Part body = MultipartBody.Part.createFormData("upload_file", secureKeyUtil.encodeMessageToBase64(uploadFile.getName().getBytes()), requestFile);
        return fileUploadService.uploadFileV2RX(map, body, urlUploadFileV3);
    }

    /**
     * Stores a text-only safebox record as a multipart form without a file part. Any non-null
     * response body is passed to onRequestSuccess, and status checking is left to the caller.
     */
    public int uploadText2Keep(OnResponseListener responseListener, String ac, String device, SafeBoxMessageBean safeBoxMessageBean, String account) {
        int id = atomID.getAndIncrement();
        // The URL uses the numeric account id of account, while the default headers are built from
        // ac.
        String urlUpload2Keep = String.format(URL_UPLOAD_TO_KEEP, PreferenceUtil.getInstance().getAccountId(account));
        FileUploadService fileUploadService = createRetrofit(true).create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeaders(ac);
        String token = getToken(account, device);
        map.put("Authorization", "Bearer " + token);
        // Group records send the numeric chat room id. One-to-one records look up the room in the
        // account's database and send that room's account name, so the room must exist there.
        String chatRoomId = safeBoxMessageBean.isGroup() ? String.valueOf(safeBoxMessageBean.getChatRoomId()) : SecureCommDBManager.getInstance(account).getChatRoomByID(safeBoxMessageBean.getChatRoomId()).getAccountName();

        // The hash_id field comes from SyncKeepModel's stored safebox key hash id, tying the
        // record to the key it was made with.
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("type", String.valueOf(safeBoxMessageBean.getMessageType()))
                .addFormDataPart("msg", safeBoxMessageBean.getMsg())
                .addFormDataPart("hash_id", String.valueOf(SyncKeepModel.getInstance(account).getSafeBoxKeyHashIdFromDB()))
                .addFormDataPart("global_id", String.valueOf(safeBoxMessageBean.getGlobalId()))
                .addFormDataPart("is_group", String.valueOf(safeBoxMessageBean.isGroup() ? 1 : 0))
                .addFormDataPart("chatroom_id", chatRoomId)
                .addFormDataPart("server_time", String.valueOf(safeBoxMessageBean.getServerTime()))
                .addFormDataPart("time_ms", String.valueOf(safeBoxMessageBean.getTime()))
                .addFormDataPart("sender", String.valueOf(safeBoxMessageBean.getSender())).build();
        Call<UploadSafeBoxResponseData> call = fileUploadService.upload2Keep(map, requestBody, urlUpload2Keep);
        call.enqueue(new Callback<UploadSafeBoxResponseData>() {
            @Override
            public void onResponse(@NotNull Call<UploadSafeBoxResponseData> call, @NotNull retrofit2.Response<UploadSafeBoxResponseData> response) {
                if (responseListener != null) {
                    Log.d(TAG, "uploadText2Keep success : " + response.toString());
                    UploadSafeBoxResponseData uploadSafeBoxResponseData = response.body();
                    if (uploadSafeBoxResponseData != null) {
                        responseListener.onRequestSuccess(uploadSafeBoxResponseData);
                    } else {
                        responseListener.onRequestFail(response.toString());
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<UploadSafeBoxResponseData> call, @NotNull Throwable t) {
                Log.d(TAG, "uploadText2Keep error : " + t.getMessage());
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });
        return id;
    }

    /**
     * Stores a safebox record together with its file as part "keep_file". It uses the long-task
     * client with 300 s write timeouts because the body carries the whole file.
     */
    public int upload2Keep(OnResponseListener responseListener, String ac, String device, File uploadFile, SafeBoxMessageBean safeBoxMessageBean, String account) {
        int id = atomID.getAndIncrement();
        String urlUpload2Keep = String.format(URL_UPLOAD_TO_KEEP, PreferenceUtil.getInstance().getAccountId(account));

        FileUploadService fileUploadService = getLongTaskClient().create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeaders(ac);
        String token = getToken(account, device);
        map.put("Authorization", "Bearer " + token);
        String chatRoomId = safeBoxMessageBean.isGroup() ? String.valueOf(safeBoxMessageBean.getChatRoomId()) : SecureCommDBManager.getInstance(account).getChatRoomByID(safeBoxMessageBean.getChatRoomId()).getAccountName();

        // The part is always labelled image/png, whatever kind of file is uploaded.
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/png"), uploadFile);

        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("type", String.valueOf(safeBoxMessageBean.getMessageType()))
                .addFormDataPart("msg", safeBoxMessageBean.getMsg())
                .addFormDataPart("hash_id", String.valueOf(SyncKeepModel.getInstance(account).getSafeBoxKeyHashIdFromDB()))
                .addFormDataPart("keep_file", uploadFile.getName(), requestFile)
                .addFormDataPart("global_id", String.valueOf(safeBoxMessageBean.getGlobalId()))
                .addFormDataPart("is_group", String.valueOf(safeBoxMessageBean.isGroup() ? 1 : 0))
                .addFormDataPart("chatroom_id", chatRoomId)
                .addFormDataPart("server_time", String.valueOf(safeBoxMessageBean.getServerTime()))
                .addFormDataPart("time_ms", String.valueOf(safeBoxMessageBean.getTime()))
                .addFormDataPart("sender", String.valueOf(safeBoxMessageBean.getSender())).build();

        Call<UploadSafeBoxResponseData> call = fileUploadService.upload2Keep(map, requestBody, urlUpload2Keep);
        call.enqueue(new Callback<UploadSafeBoxResponseData>() {
            @Override
            public void onResponse(@NotNull Call<UploadSafeBoxResponseData> call, @NotNull retrofit2.Response<UploadSafeBoxResponseData> response) {
                if (responseListener != null) {
                    Log.d(TAG, "upload2Keep success : " + response.toString());
                    UploadSafeBoxResponseData uploadSafeBoxResponseData = response.body();
                    if (uploadSafeBoxResponseData != null) {
                        responseListener.onRequestSuccess(uploadSafeBoxResponseData);
                    } else {
                        responseListener.onRequestFail(response.toString());
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<UploadSafeBoxResponseData> call, @NotNull Throwable t) {
                Log.d(TAG, "upload2Keep error : " + t.getMessage());
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });
        return id;
    }

    /**
     * Copies an already uploaded file, named by fileKey in the URL, into the safebox, sending the
     * record fields as a URL-encoded form instead of multipart.
     */
    public int file2keep(OnResponseListener responseListener, String ac, String device, String fileKey, SafeBoxMessageBean safeBoxMessageBean, String account) {
        int id = atomID.getAndIncrement();
        String urlFile2Keep = String.format(URL_FILE_TO_KEEP, PreferenceUtil.getInstance().getAccountId(account), fileKey);
        FileUploadService fileUploadService = createRetrofit(true).create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeaders(ac);
        String token = getToken(account, device);
        map.put("Authorization", "Bearer " + token);
        String chatRoomId = safeBoxMessageBean.isGroup() ? String.valueOf(safeBoxMessageBean.getChatRoomId()) : SecureCommDBManager.getInstance(account).getChatRoomByID(safeBoxMessageBean.getChatRoomId()).getAccountName();

        Map<String, String> params = new HashMap<>();
        params.put("type", String.valueOf(safeBoxMessageBean.getMessageType()));
        params.put("msg", safeBoxMessageBean.getMsg());
        params.put("hash_id", String.valueOf(SyncKeepModel.getInstance(account).getSafeBoxKeyHashIdFromDB()));
        params.put("global_id", String.valueOf(safeBoxMessageBean.getGlobalId()));
        params.put("is_group", String.valueOf(safeBoxMessageBean.isGroup() ? 1 : 0));
        params.put("chatroom_id", chatRoomId);
        params.put("server_time", String.valueOf(safeBoxMessageBean.getServerTime()));
        params.put("time_ms", String.valueOf(safeBoxMessageBean.getTime()));
        params.put("sender", String.valueOf(safeBoxMessageBean.getSender()));


        // Fields are added by iterating a HashMap, so their order in the form is not fixed.
        FormBody.Builder builder = new FormBody.Builder();
        for (String key : params.keySet()) {
            builder.add(key, params.get(key));
        }

        Call<UploadSafeBoxResponseData> call = fileUploadService.file2keep(map, builder.build(), urlFile2Keep);
        call.enqueue(new Callback<UploadSafeBoxResponseData>() {
            @Override
            public void onResponse(@NotNull Call<UploadSafeBoxResponseData> call, @NotNull retrofit2.Response<UploadSafeBoxResponseData> response) {
                Log.d(TAG, "file2keep success : " + response.toString());
                if (responseListener != null) {
                    UploadSafeBoxResponseData uploadSafeBoxResponseData = response.body();
                    if (uploadSafeBoxResponseData != null) {
                        responseListener.onRequestSuccess(uploadSafeBoxResponseData);
                    } else {
                        responseListener.onRequestFail(response.toString());
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<UploadSafeBoxResponseData> call, @NotNull Throwable t) {
                Log.d(TAG, "file2keep error : " + t.getMessage());
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });
        return id;
    }

    public int keep2file(OnResponseListener responseListener, int messageType, String ac, File uploadFile, String objectId, String account) {
        int id = atomID.getAndIncrement();
        String urlkeep2File = String.format(URL_KEEP_TO_FILE, PreferenceUtil.getInstance().getAccountId(account), objectId);
        FileUploadService fileUploadService = createRetrofit(true).create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeaders(account);
        // ac is passed as getToken's device argument, so when no JWT applies the bearer value is
        // ac base64 encoded.
        String token = getToken(account, ac);
        map.put("Authorization", "Bearer " + token);
        Call<Keep2FileResponseData> call;
        // Only message type 6 with a non-null file sends an "attach_file" multipart through
        // keep2fileWithThumb. Every other combination uses the bodiless keep2file call.
        if (messageType == 6) {
            if (uploadFile != null) { // message type 6 sends an attached image along
                RequestBody requestFile = RequestBody.create(MediaType.parse("image/png"), uploadFile);
                RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("attach_file", uploadFile.getName(), requestFile)
                        .build();
                call = fileUploadService.keep2fileWithThumb(map, requestBody, urlkeep2File);
            } else {
                call = fileUploadService.keep2file(map, urlkeep2File);
            }
        } else {
            call = fileUploadService.keep2file(map, urlkeep2File);
        }
        call.enqueue(new Callback<Keep2FileResponseData>() {
            @Override
            public void onResponse(@NotNull Call<Keep2FileResponseData> call, @NotNull retrofit2.Response<Keep2FileResponseData> response) {
                Log.d(TAG, "keep2file success : " + response.toString());
                if (responseListener != null) {
                    Keep2FileResponseData responseData = response.body();
                    if (responseData != null) {
                        String objectId = responseData.getObjectId();
                        String attachObjectId = responseData.getAttachObjectId();
                        responseData.setObjectId(objectId + "@v2");
                        // An absent or empty attachment id is left as it is, so a missing
                        // attachment never turns into the string "@v2".
                        if (attachObjectId != null && !attachObjectId.isEmpty()) {
                            responseData.setAttachObjectId(attachObjectId + "@v2");
                        }
                        responseListener.onRequestSuccess(responseData);
                    } else {
                        responseListener.onRequestFail(response.toString());
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<Keep2FileResponseData> call, @NotNull Throwable t) {
                Log.d(TAG, "keep2file error : " + t.getMessage());
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });
        return id;
    }

    /**
     * Asks the server whether the file with this object id has expired. Any non-null DefaultData
     * counts as success, so the expiry status inside it is for the caller to read.
     */
    public int checkFileExpire(OnResponseListener responseListener, String ac, String device, String objectId, String account) {
        int id = atomID.getAndIncrement();
        String urlCheckFileExpire = String.format(URL_CHECK_FILE_EXPIRE, PreferenceUtil.getInstance().getAccountId(account), objectId);
        FileUploadService fileUploadService = createRetrofit(true).create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeaders(ac);
        String token = getToken(account, device);
        map.put("Authorization", "Bearer " + token);

        Call<DefaultData> call = fileUploadService.checkFileExpire(map, urlCheckFileExpire);
        call.enqueue(new Callback<DefaultData>() {
            @Override
            public void onResponse(@NotNull Call<DefaultData> call, @NotNull retrofit2.Response<DefaultData> response) {
                if (responseListener != null) {

                    DefaultData defaultData = response.body();
                    if (defaultData != null) {
                        responseListener.onRequestSuccess(defaultData);
                    } else {
                        responseListener.onRequestFail(response.toString());
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<DefaultData> call, @NotNull Throwable t) {
                Log.e("checkFileExpire error:", t.getMessage());
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });
        return id;
    }

    /**
     * Fetches the account's whole safebox list. A null body is reported as a failure carrying the
     * response's toString.
     */
    public int getKeepList(OnResponseListener responseListener, String ac, String device, String account) {
        int id = atomID.getAndIncrement();
        String getKeepList = String.format(URL_GET_KEEP_LIST, PreferenceUtil.getInstance().getAccountId(account));
        FileUploadService fileUploadService = createRetrofit(true).create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeaders(ac);
        String token = getToken(account, device);
        map.put("Authorization", "Bearer " + token);
        Call<GetKeepListResponseData> call = fileUploadService.getKeepList(map, getKeepList);
        call.enqueue(new Callback<GetKeepListResponseData>() {
            @Override
            public void onResponse(@NotNull Call<GetKeepListResponseData> call, @NotNull retrofit2.Response<GetKeepListResponseData> response) {
                if (responseListener != null) {
                    GetKeepListResponseData getKeepListData = response.body();
                    if (getKeepListData != null) {
                        responseListener.onRequestSuccess(getKeepListData);
                    } else {
                        responseListener.onRequestFail(response.toString());
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<GetKeepListResponseData> call, @NotNull Throwable t) {
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });
        return id;
    }

    /**
     * Like getKeepList, but only entries after the given keep id, which lets a caller page forward
     * from the last id it already holds.
     */
    public int getKeepListAfterKeepId(OnResponseListener responseListener, String ac, String device, String account, long keepId) {
        int id = atomID.getAndIncrement();
        String getKeepListAfterKeepId = String.format(URL_GET_KEEP_LIST_AFTER_KEEPID, PreferenceUtil.getInstance().getAccountId(account), keepId);
        FileUploadService fileUploadService = createRetrofit(true).create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeaders(ac);
        String token = getToken(account, device);
        map.put("Authorization", "Bearer " + token);
        Call<GetKeepListResponseData> call = fileUploadService.getKeepListAfterKeepId(map, getKeepListAfterKeepId);
        call.enqueue(new Callback<GetKeepListResponseData>() {
            @Override
            public void onResponse(@NotNull Call<GetKeepListResponseData> call, @NotNull retrofit2.Response<GetKeepListResponseData> response) {
                if (responseListener != null) {
                    GetKeepListResponseData getKeepListData = response.body();
                    if (getKeepListData != null) {
                        responseListener.onRequestSuccess(getKeepListData);
                    } else {
                        responseListener.onRequestFail(response.toString());
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<GetKeepListResponseData> call, @NotNull Throwable t) {
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });
        return id;
    }

    /**
     * Fetches the safebox storage size as GetKeepSizeResponseData. Any non-null body is passed on.
     */
    public int getKeepSize(OnResponseListener responseListener, String ac, String device, String account) {
        int id = atomID.getAndIncrement();
        String getKeepSize = String.format(URL_GET_KEEP_SIZE, PreferenceUtil.getInstance().getAccountId(account));
        FileUploadService fileUploadService = createRetrofit(true).create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeaders(ac);
        String token = getToken(account, device);
        map.put("Authorization", "Bearer " + token);
        Call<GetKeepSizeResponseData> call = fileUploadService.getKeepSize(map, getKeepSize);
        call.enqueue(new Callback<GetKeepSizeResponseData>() {
            @Override
            public void onResponse(@NotNull Call<GetKeepSizeResponseData> call, @NotNull retrofit2.Response<GetKeepSizeResponseData> response) {
                if (responseListener != null) {
                    GetKeepSizeResponseData getKeepSizeData = response.body();
                    if (getKeepSizeData != null) {
                        responseListener.onRequestSuccess(getKeepSizeData);
                    } else {
                        responseListener.onRequestFail(response.toString());
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<GetKeepSizeResponseData> call, @NotNull Throwable t) {
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });
        return id;
    }

    /**
     * Asks the server to delete every safebox entry of the account. Any non-null body counts as
     * success.
     */
    public int deleteAllKeep(OnResponseListener responseListener, String ac, String device, String account) {
        int id = atomID.getAndIncrement();
        String deleteAllKeep = String.format(URL_DELETE_ALL_SAFEBOX_FILE, PreferenceUtil.getInstance().getAccountId(account));
        FileUploadService fileUploadService = createRetrofit(true).create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeaders(ac);
        String token = getToken(account, device);
        map.put("Authorization", "Bearer " + token);
        Call<DefaultData> call = fileUploadService.deleteAllKeep(map, deleteAllKeep);
        call.enqueue(new Callback<DefaultData>() {
            @Override
            public void onResponse(@NotNull Call<DefaultData> call, @NotNull retrofit2.Response<DefaultData> response) {
                if (responseListener != null) {
                    DefaultData defaultData = response.body();
                    if (defaultData != null) {
                        responseListener.onRequestSuccess(defaultData);
                    } else {
                        responseListener.onRequestFail(response.toString());
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<DefaultData> call, @NotNull Throwable t) {
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });
        return id;
    }

    /**
     * Turns on safebox backup by sending the encrypted key, password hash, hash id and the stored
     * last keep create time as JSON.
     */
    public int turnOnKeepBackup(OnResponseListener responseListener, String ac, String token, String account, String encrypted_key, String password_hash, long hashId) {
        int id = atomID.getAndIncrement();
        String turnOnKeepBackup = String.format(URL_TURN_ON_KEEP_BACKUP, PreferenceUtil.getInstance().getAccountId(account));
        FileUploadService fileUploadService = createRetrofit(true).create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeaders(ac);
        // The parameter called token goes into getToken's device slot, and the result, held in the
        // local called device, is the bearer value.
        String device = getToken(account, token);
        map.put("Authorization", "Bearer " + device);

        // Read from preferences rather than taken as a parameter, so the server gets the last
        // create time recorded for this account.
        long lastCreateTime = PreferenceUtil.getInstance().getLastKeepCreateTime(account);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("encrypted_key", encrypted_key);
            jsonObject.put("password_hash", password_hash);
            jsonObject.put("hash_id", hashId);
            jsonObject.put("last_create_time", lastCreateTime);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<DefaultData> call = fileUploadService.turnOnKeepBackup(map, RequestBody.create(MediaType.parse("application/json"), jsonObject.toString()), turnOnKeepBackup);
        call.enqueue(new Callback<DefaultData>() {
            @Override
            public void onResponse(@NotNull Call<DefaultData> call, @NotNull retrofit2.Response<DefaultData> response) {
                if (responseListener != null) {
                    DefaultData defaultData = response.body();
                    if (defaultData != null) {
                        responseListener.onRequestSuccess(defaultData);
                    } else {
                        responseListener.onRequestFail(response.toString());
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<DefaultData> call, @NotNull Throwable t) {
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });
        return id;
    }

    /**
     * Turns off safebox backup with a bodiless request to the shared keepbackup path. token is
     * again used in getToken's device slot.
     */
    public int turnOffKeepBackup(OnResponseListener responseListener, String ac, String token, String account) {
        int id = atomID.getAndIncrement();
        String turnOffKeepBackup = String.format(URL_TURN_OFF_KEEP_BACKUP, PreferenceUtil.getInstance().getAccountId(account));
        FileUploadService fileUploadService = createRetrofit(true).create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeaders(ac);
        String device = getToken(account, token);
        map.put("Authorization", "Bearer " + device);
        Call<DefaultData> call = fileUploadService.turnOffKeepBackup(map, turnOffKeepBackup);
        call.enqueue(new Callback<DefaultData>() {
            @Override
            public void onResponse(@NotNull Call<DefaultData> call, @NotNull retrofit2.Response<DefaultData> response) {
                if (responseListener != null) {
                    DefaultData defaultData = response.body();
                    if (defaultData != null) {
                        responseListener.onRequestSuccess(defaultData);
                    } else {
                        responseListener.onRequestFail(response.toString());
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<DefaultData> call, @NotNull Throwable t) {
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });
        return id;
    }

    /**
     * Fetches the stored backup key data for the account as GetKeepBackupKeyResponseData.
     */
    public int getKeepBackKey(OnResponseListener responseListener, String ac, String device, String account) {
        int id = atomID.getAndIncrement();
        String getKeepBackKey = String.format(URL_GET_KEEP_BACKUP_KEY, PreferenceUtil.getInstance().getAccountId(account));
        FileUploadService fileUploadService = createRetrofit(true).create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeaders(ac);
        String token = getToken(account, device);
        map.put("Authorization", "Bearer " + token);
        Call<GetKeepBackupKeyResponseData> call = fileUploadService.getKeepBackupKey(map, getKeepBackKey);
        call.enqueue(new Callback<GetKeepBackupKeyResponseData>() {
            @Override
            public void onResponse(@NotNull Call<GetKeepBackupKeyResponseData> call, @NotNull retrofit2.Response<GetKeepBackupKeyResponseData> response) {
                if (responseListener != null) {
                    GetKeepBackupKeyResponseData keepBackupKeyData = response.body();
                    if (keepBackupKeyData != null) {
                        responseListener.onRequestSuccess(keepBackupKeyData);
                    } else {
                        responseListener.onRequestFail(response.toString());
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<GetKeepBackupKeyResponseData> call, @NotNull Throwable t) {
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });
        return id;
    }

    /**
     * Replaces the backup key. The old and new password hashes go in one JSON body with the new
     * encrypted key, sent to the keepbackup/0 path.
     */
    public int setKeepBackKey(OnResponseListener responseListener, String ac, String device, String account, String encrypted_key, String old_password_hash, String new_password_hash, long hashId) {
        int id = atomID.getAndIncrement();
        String setKeepBackKey = String.format(URL_SET_KEEP_BACKUP_KEY, PreferenceUtil.getInstance().getAccountId(account));
        FileUploadService fileUploadService = createRetrofit(true).create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeaders(ac);
        String token = getToken(account, device);
        map.put("Authorization", "Bearer " + token);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("encrypted_key", encrypted_key);
            jsonObject.put("old_password_hash", old_password_hash);
            jsonObject.put("new_password_hash", new_password_hash);
            jsonObject.put("hash_id", hashId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Call<DefaultData> call = fileUploadService.setKeepBackupKey(map, RequestBody.create(MediaType.parse("application/json"), jsonObject.toString()), setKeepBackKey);
        call.enqueue(new Callback<DefaultData>() {
            @Override
            public void onResponse(@NotNull Call<DefaultData> call, @NotNull retrofit2.Response<DefaultData> response) {
                if (responseListener != null) {
                    DefaultData defaultData = response.body();
                    if (defaultData != null) {
                        responseListener.onRequestSuccess(defaultData);
                    } else {
                        responseListener.onRequestFail(response.toString());
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<DefaultData> call, @NotNull Throwable t) {
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });
        return id;
    }

    /**
     * Downloads a safebox object through the long-timeout client and decrypts or copies it on
     * mFileManagerExecutor. Because that executor has a single thread, keep files are written and
     * extracted one after another in arrival order. A non-successful HTTP response is reported
     * through onRequestFail.
     */
    public int getKeepFile(OnResponseListener responseListener, String ac, String device, String objectId, String account, String password, SafeBoxMessageBean safeBoxMessageBean) {
        int id = atomID.getAndIncrement();
        String urlGetKeepFile = String.format(URL_GET_KEEP_FILE, PreferenceUtil.getInstance().getAccountId(account), objectId);
        FileUploadService fileUploadService = getLongTaskClient().create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeaders(ac);
        String token = getToken(account, device);
        map.put("Authorization", "Bearer " + token);
        Log.d(TAG, "Safebox getKeepFile: " + safeBoxMessageBean.getKeepId() + ":" + safeBoxMessageBean.getObjectId());
        Call<ResponseBody> call = fileUploadService.getKeepFile(map, urlGetKeepFile);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NotNull Call<ResponseBody> call, @NotNull retrofit2.Response<ResponseBody> response) {

                // The body is handed to the executor without being read first. A non-null body
                // then goes to the five-argument writeResponseBodyToDisk, and a null body produces
                // no callback.
                if (response.isSuccessful()) {
                    mFileManagerExecutor.execute(() -> {
                        if (response.body() != null) {
                            writeResponseBodyToDisk(response.body(), responseListener, null, password, safeBoxMessageBean);
                        }
                    });
                } else if (responseListener != null) {
                    responseListener.onRequestFail(response.toString());
                }
            }

            @Override
            public void onFailure(@NotNull Call<ResponseBody> call, @NotNull Throwable t) {
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });
        return id;
    }

    /**
     * Deletes one safebox object. Status 1 and status 800 are both passed to onRequestSuccess, and
     * any other status or a null body is reported as a failure.
     */
    public int deleteKeepFile(OnResponseListener responseListener, String ac, String device, String objectId, String account) {
        int id = atomID.getAndIncrement();
        String urlDeleteKeepFile = String.format(URL_DELETE_KEEP_FILE, PreferenceUtil.getInstance().getAccountId(account), objectId);
        FileUploadService fileUploadService = createRetrofit(true).create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeaders(ac);
        String token = getToken(account, device);
        map.put("Authorization", "Bearer " + token);
        Call<DefaultData> call = fileUploadService.deleteKeepFile(map, urlDeleteKeepFile);
        call.enqueue(new Callback<DefaultData>() {
            @Override
            public void onResponse(@NotNull Call<DefaultData> call, @NotNull retrofit2.Response<DefaultData> response) {
                if (responseListener != null) {
                    DefaultData defaultData = response.body();
                    if (defaultData != null) {
                        if (defaultData.getStatus() == 1 || defaultData.getStatus() == 800) {
                            responseListener.onRequestSuccess(defaultData);
                        } else {
                            responseListener.onRequestFail(response.toString());
                        }
                    } else {
                        responseListener.onRequestFail(response.toString());
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<DefaultData> call, @NotNull Throwable t) {
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });
        return id;
    }

    /**
     * Posts a reply under a parent post with a payload and image parts named note_file1,
     * note_file2 and so on. File i's content comes from files and its part name from fileObjects,
     * so fileObjects needs at least as many entries as files.
     */
    public int createReply(OnResponseListener responseListener, String ac, long parentPostObjectId, String device, String payload, ArrayList<File> files, ArrayList<File> fileObjects) {
        int id = atomID.getAndIncrement();
        String urlCreateNote = String.format(URL_CREATE_REPLY, PreferenceUtil.getInstance().getAccountId(ac), parentPostObjectId);
        FileUploadService fileUploadService = getLongTaskClient().create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeaders(ac);
        String token = getToken(ac, device);
        map.put("Authorization", "Bearer " + token);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("payload", payload);
        // Part numbers start at 1, so the first file is note_file1, not note_file0.
        int index = 1;
        for (int i = 0; i < files.size(); i++) {
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/png"), files.get(i));
            // parts are named note_file1, note_file2, ...
            builder.addFormDataPart("note_file" + (index), fileObjects.get(i).getName(), requestFile);
            index++;
        }
        RequestBody requestBody = builder.build();
        Call<CreateReplyData> call = fileUploadService.createReply(map, requestBody, urlCreateNote);
        call.enqueue(new Callback<CreateReplyData>() {
            @Override
            public void onResponse(@NotNull Call<CreateReplyData> call, @NotNull retrofit2.Response<CreateReplyData> response) {

                if (responseListener != null) {
                    CreateReplyData createReplyData = response.body();
                    if (createReplyData != null) {
                        responseListener.onRequestSuccess(createReplyData);
                    } else {
                        responseListener.onRequestFail(response.toString());
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<CreateReplyData> call, @NotNull Throwable t) {
                Log.e("Upload error:", t.getMessage());
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });
        return id;
    }

    /**
     * Creates a note in the group named by b64GroupId. The body has payload, class "0",
     * expire_time, one base64-named part per file, and empty "[]" arrays for receivers and
     * group_receivers. fileNames must have at least as many entries as files.
     */
    public int createPost(OnResponseListener responseListener, String ac, String b64GroupId, String device, String payload, ArrayList<File> files, ArrayList<String> fileNames, long expireTime) {
        int id = atomID.getAndIncrement();
        if (expireTime == 1261440000000L) { // this expire time is sent as 0
            expireTime = 0;
        }
        Log.i(TAG, "expireTime:" + expireTime);
        String urlCreateNote = String.format(URL_CREATE_NOTE, PreferenceUtil.getInstance().getAccountId(ac), b64GroupId);
        FileUploadService fileUploadService = getLongTaskClient().create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeaders(ac);
        String token = getToken(ac, device);
        map.put("Authorization", "Bearer " + token);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("payload", payload);
        // The class field is always sent as "0" by this method.
        builder.addFormDataPart("class", "0");
        builder.addFormDataPart("expire_time", String.valueOf(expireTime));
        int index = 1;
        for (int i = 0; i < files.size(); i++) {
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/png"), files.get(i));
            SecureKeyUtil secureKeyUtil = SecureKeyUtil.getInstance();
            // file names are sent base64 encoded
            builder.addFormDataPart("note_file" + (index), secureKeyUtil.encodeMessageToBase64(fileNames.get(i).getBytes()), requestFile);
            index++;
        }

        builder.addFormDataPart("receivers", new JSONArray().toString());
        builder.addFormDataPart("group_receivers", new JSONArray().toString());
        RequestBody requestBody = builder.build();
        Call<CreatePostData> call = fileUploadService.createPost(map, requestBody, urlCreateNote);
        call.enqueue(new Callback<CreatePostData>() {
            @Override
            public void onResponse(@NotNull Call<CreatePostData> call, @NotNull retrofit2.Response<CreatePostData> response) {

                if (responseListener != null) {
                    CreatePostData createPostData = response.body();
                    if (createPostData != null) {
                        responseListener.onRequestSuccess(createPostData);
                    } else {
                        responseListener.onRequestFail(response.toString());
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<CreatePostData> call, @NotNull Throwable t) {
                Log.e("Upload error:", t.getMessage());
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });
        return id;
    }

    /**
     * Adds files to an existing note as note_file1..n with base64 names. It reuses the createPost
     * service method and response type against the add-file URL.
     */
    public int addPostFiles(OnResponseListener responseListener, String ac, long noteId, String device, ArrayList<File> files, ArrayList<String> fileNames) {
        int id = atomID.getAndIncrement();
        String urlCreateNote = String.format(URL_ADD_NOTE_FILE, PreferenceUtil.getInstance().getAccountId(ac), noteId);
        FileUploadService fileUploadService = getLongTaskClient().create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeaders(ac);
        String token = getToken(ac, device);
        map.put("Authorization", "Bearer " + token);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        int index = 1;
        for (int i = 0; i < files.size(); i++) {
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/png"), files.get(i));
            SecureKeyUtil secureKeyUtil = SecureKeyUtil.getInstance();
            builder.addFormDataPart("note_file" + (index), secureKeyUtil.encodeMessageToBase64(fileNames.get(i).getBytes()), requestFile);
            index++;
        }

        RequestBody requestBody = builder.build();
        Call<CreatePostData> call = fileUploadService.createPost(map, requestBody, urlCreateNote);
        call.enqueue(new Callback<CreatePostData>() {
            @Override
            public void onResponse(@NotNull Call<CreatePostData> call, @NotNull retrofit2.Response<CreatePostData> response) {

                if (responseListener != null) {
                    CreatePostData createPostData = response.body();
                    if (createPostData != null) {
                        responseListener.onRequestSuccess(createPostData);
                    } else {
                        responseListener.onRequestFail(response.toString());
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<CreatePostData> call, @NotNull Throwable t) {
                Log.e("Upload error:", t.getMessage());
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });
        return id;
    }

    /**
     * Removes note files by sending {"object_id":[...]} with the given ids in list order. An empty
     * list sends an empty array.
     */
    public int deletePostFiles(OnResponseListener responseListener, String ac, ArrayList<String> fileIds, String device) {
        int id = atomID.getAndIncrement();
        String urlDeleteNoteFiles = String.format(URL_DELETE_NOTE_FILES, PreferenceUtil.getInstance().getAccountId(ac));
        FileUploadService fileUploadService = getLongTaskClient().create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeaders(ac);
        String token = getToken(ac, device);
        map.put("Authorization", "Bearer " + token);

        JSONArray jsonArray = new JSONArray();
        for (String objectId : fileIds) {
            try {
                jsonArray.put(objectId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("object_id", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());

        Call<DefaultData> call = fileUploadService.deletePostFiles(map, requestBody, urlDeleteNoteFiles);
        call.enqueue(new Callback<DefaultData>() {
            @Override
            public void onResponse(@NotNull Call<DefaultData> call, @NotNull retrofit2.Response<DefaultData> response) {
                if (responseListener != null) {
                    DefaultData defaultData = response.body();
                    if (defaultData != null) {
                        responseListener.onRequestSuccess(defaultData);
                    } else {
                        responseListener.onRequestFail(response.toString());
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<DefaultData> call, @NotNull Throwable t) {
                Log.e("Upload error:", t.getMessage());
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });
        return id;
    }

    /**
     * Replaces a note's payload. The expire time is normalised and logged, but the JSON body
     * carries only the payload field.
     */
    public int updatePostContent(OnResponseListener responseListener, String ac, long noteId, String payload, long createTime, String device, long expireTime) {
        int id = atomID.getAndIncrement();
        String updateNoteContent = String.format(URL_UPDATE_NOTE_CONTENT, PreferenceUtil.getInstance().getAccountId(ac), noteId);
        FileUploadService fileUploadService = getLongTaskClient().create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeaders(ac);
        String token = getToken(ac, device);
        map.put("Authorization", "Bearer " + token);
        if (expireTime == 1261440000000L) { // this expire time is logged as 0
            expireTime = 0;
        }
        Log.i(TAG, "expireTime:" + expireTime);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("payload", payload);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Call<DefaultData> call = fileUploadService.updatePostContent(map, requestBody, updateNoteContent);
        call.enqueue(new Callback<DefaultData>() {
            @Override
            public void onResponse(@NotNull Call<DefaultData> call, @NotNull retrofit2.Response<DefaultData> response) {
                if (responseListener != null) {
                    DefaultData defaultData = response.body();
                    if (defaultData != null) {
                        responseListener.onRequestSuccess(defaultData);
                    } else {
                        responseListener.onRequestFail(response.toString());
                    }
                }
            }

            @Override
            public void onFailure(@NotNull Call<DefaultData> call, @NotNull Throwable t) {
                Log.e("Upload error:", t.getMessage());
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });
        return id;
    }

    /**
     * Streams body into a cache file "filetemp_<millis>.zip". The finally block hands the file to
     * responseListener, or reports onRequestFail when the copy failed. The boolean result is
     * ignored by the only caller.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body, OnResponseListener responseListener, OnProgressListener onProgressListener) {
        try {
            String createTime = String.valueOf(System.currentTimeMillis());

            // The temporary file name comes from the current milliseconds, for example
            // "filetemp_1000.zip" if the clock reads 1000.
            File Save = new File(SecureCommApplication.getContext().getCacheDir().toString(), "filetemp_" + createTime + ".zip");
            InputStream inputStream = null;
            OutputStream outputStream = null;
            boolean readFailed = false;
            try {
                byte[] buffer = new byte[4096];
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;
                long lastUpdateTime = System.currentTimeMillis();
                inputStream = body.byteStream();
                outputStream = new FileOutputStream(Save);
                // Copies in 4 KB chunks until read returns -1. The running byte count feeds only
                // the progress branch.
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);

                    fileSizeDownloaded += read;

                    if (onProgressListener != null) {
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - lastUpdateTime > 100 || fileSizeDownloaded == fileSize) {
                            long progress = (long) (10 * fileSizeDownloaded / fileSize);
                            lastUpdateTime = currentTime;
                        }
                    }
                }
                outputStream.flush();

                return true;
            } catch (IOException e) {
                readFailed = true;
                return false;
            } finally {
                // the saved file is reported unless the copy failed
                if (readFailed) {
                    responseListener.onRequestFail("Incomplete download");
                } else {
                    responseListener.onRequestSuccess(Save);
                }

                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes a safebox download to cache, then copies it, after unzipping with keepPassword when
     * one is given, into the main account's private "safebox" directory as "<record
     * id>_<createTime><extension>". The listener gets the final File, or onRequestFail with the
     * exception text.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body, OnResponseListener responseListener, OnProgressListener onProgressListener, String keepPassword, SafeBoxMessageBean safeBoxMessageBean) {
        try {
            String extDir = "filetemp_";
            String createTime = String.valueOf(System.currentTimeMillis());

            File Save = new File(SecureCommApplication.getContext().getCacheDir().toString(), extDir + createTime + ".zip");
            // Without a password the body is stored as is, so the temporary name has no ".zip"
            // ending.
            if (keepPassword == null)
                Save = new File(SecureCommApplication.getContext().getCacheDir().toString(), extDir + createTime);
            InputStream inputStream = null;
            OutputStream outputStream = null;
            boolean readFailed = false;
            try {
                byte[] buffer = new byte[4096];
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;
                long lastUpdateTime = System.currentTimeMillis();
                inputStream = body.byteStream();
                outputStream = new FileOutputStream(Save);
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);

                    fileSizeDownloaded += read;

                    if (onProgressListener != null) {
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - lastUpdateTime > 100 || fileSizeDownloaded == fileSize) {
                            long progress = (long) (10 * fileSizeDownloaded / fileSize);
                            lastUpdateTime = currentTime;
                        }
                    }
                }
                outputStream.flush();

                return true;
            } catch (IOException e) {
                readFailed = true;
                return false;
            } finally {
                Log.d(TAG, "Safebox " + "writeResponseBodyToDisk finished: " + safeBoxMessageBean.getKeepId() + ":" + safeBoxMessageBean.getObjectId());

                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }

                // 解壓縮
                String extractZipFilePath = Save.toString();
                // On the no-password path a failed copy becomes an IOException here, so the
                // listener hears "Incomplete download" through the outer catch instead of
                // receiving a partial file.
                if (keepPassword == null) {
                    if (readFailed) {
                        throw new IOException("Incomplete download");
                    }
                    File keepFile = new File(extractZipFilePath);
                    String filePath = ConstantUtil.getFilePath(PreferenceUtil.getInstance().getMainAccount(), "safebox");
                    File fileDirectory = SecureCommApplication.getContext().getDir(filePath, Context.MODE_PRIVATE);
                    long safeBoxId = safeBoxMessageBean.getId();
                    String msgContent = new MsgContentBean(safeBoxMessageBean.getMsg(), safeBoxMessageBean.getMessageType(), 1).getFile_name();
                    // For example, record id 42, createTime "1000" and an extension ".png" from
                    // Tools.getExtByMessageType give "42_1000.png".
                    String fileName = safeBoxId + "_" + createTime + Tools.getExtByMessageType(safeBoxMessageBean.getMessageType(), msgContent);
                    File newFile = new File(fileDirectory, fileName);
                    Tools.copyFile(keepFile, newFile);
                    responseListener.onRequestSuccess(newFile);

                    if (keepFile.exists()) {
                        keepFile.delete();
                    }
                } else {
                    // Extracts every entry with the password into a sibling folder named "<temp
                    // path>_folder". A wrong password or a damaged archive throws and ends up in
                    // onRequestFail.
                    ZipUtil.extractAll(extractZipFilePath, extractZipFilePath + "_folder", keepPassword);

                    File keepFile = new File(extractZipFilePath + "_folder");
                    String filePath = ConstantUtil.getFilePath(PreferenceUtil.getInstance().getMainAccount(), "safebox");
                    File fileDirectory = SecureCommApplication.getContext().getDir(filePath, Context.MODE_PRIVATE);
                    long safeBoxId = safeBoxMessageBean.getId();
                    // Only the first name returned by list() is used, so the archive is expected
                    // to hold one file. An empty folder makes the [0] access throw, which the
                    // outer catch reports.
                    File resource = new File(keepFile, keepFile.list()[0]);
                    String msgContent = new MsgContentBean(safeBoxMessageBean.getMsg(), safeBoxMessageBean.getMessageType(), 1).getFile_name();
                    String fileName = safeBoxId + "_" + createTime + Tools.getExtByMessageType(safeBoxMessageBean.getMessageType(), msgContent);
                    File newFile = new File(fileDirectory, fileName);
                    Tools.copyFile(resource, newFile);
                    responseListener.onRequestSuccess(newFile);

                    if (resource.exists()) {
                        resource.delete();
                    }
                    // The temporary zip is only marked for deletion when the VM exits; the
                    // extracted copy was already deleted above.
                    new File(extractZipFilePath).deleteOnExit();
                }
            }
        } catch (Exception e) {
            responseListener.onRequestFail(e.toString());
            return false;
        }
    }

    /**
     * Chat-message version of the write step. It saves into the main account's "media" directory
     * under a name from getFileNameByMessage prefixed with SyncTimeUtil.getTime() and "_".
     * baseMessage must be a ChatMessage or a GroupChatMessage; anything else fails the cast and is
     * reported through onRequestFail.
     */
    private boolean writeResponseBodyToDisk(ResponseBody body, OnResponseListener responseListener, OnProgressListener onProgressListener, String chatPassword, Object baseMessage) {
        try {

            String extDir = "filetemp_";
            String createTime = String.valueOf(System.currentTimeMillis());

            // 加密zip存檔
            File Save = new File(SecureCommApplication.getContext().getCacheDir().toString(), extDir + createTime + ".zip");
            if (chatPassword == null)
                Save = new File(SecureCommApplication.getContext().getCacheDir().toString(), extDir + createTime);
            InputStream inputStream = null;
            OutputStream outputStream = null;
            boolean readFailed = false;
            try {
                byte[] buffer = new byte[4096];
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;
                long lastUpdateTime = System.currentTimeMillis();
                inputStream = body.byteStream();
                outputStream = new FileOutputStream(Save);
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);

                    fileSizeDownloaded += read;

                    if (onProgressListener != null) {
                        long currentTime = System.currentTimeMillis();
                        if (currentTime - lastUpdateTime > 100 || fileSizeDownloaded == fileSize) {
                            long progress = (long) (10 * fileSizeDownloaded / fileSize);
                            lastUpdateTime = currentTime;
                        }
                    }
                }
                outputStream.flush();

                return true;
            } catch (IOException e) {
                readFailed = true;
                return false;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }

                // 解壓縮
                String extractZipFilePath = Save.toString();
                if (chatPassword == null) {
                    if (readFailed) {
                        throw new IOException("Incomplete download");
                    }
                    File keepFile = new File(extractZipFilePath);
                    String filePath = ConstantUtil.getFilePath(PreferenceUtil.getInstance().getMainAccount(), "media");
                    File fileDirectory = SecureCommApplication.getContext().getDir(filePath, Context.MODE_PRIVATE);
                    long chatMessageId = 0;
                    if (baseMessage instanceof ChatMessage) {
                        chatMessageId = ((ChatMessage) baseMessage).getId();
                    } else {
                        chatMessageId = ((GroupChatMessage) baseMessage).getId();
                    }
                    // On the no-password path, types 2 and 6 take the temporary file's own name,
                    // for example "filetemp_1000", which has no extension.
                    String fileName = getFileNameByMessage(baseMessage, keepFile);
                    String extractFileName = FilenameUtils.getBaseName(fileName);
                    String extractFileExtension = FilenameUtils.getExtension(fileName);
                    // For example, "report.pdf" becomes base "report" and extension "pdf", saved
                    // as "<time>_report.pdf". A name without an extension gets no trailing dot.
                    fileName = extractFileExtension.isEmpty() ? SyncTimeUtil.getTime() + "_" + extractFileName : SyncTimeUtil.getTime() + "_" + extractFileName + "." + extractFileExtension;
                    File newFile = new File(fileDirectory, fileName);
                    // If that name is taken, the retries drop the time prefix: "report_0.pdf",
                    // then "report_1.pdf", and so on until a free name turns up.
                    int i = 0;
                    // pick a free name when the file already exists
                    while (newFile.exists()) {
                        fileName = extractFileExtension.isEmpty() ? extractFileName + "_" + i : extractFileName + "_" + i + "." + extractFileExtension;
                        newFile = new File(fileDirectory, fileName);
                        i++;
                    }
                    Tools.copyFile(keepFile, newFile);
                    responseListener.onRequestSuccess(newFile);

                    if (keepFile.exists()) {
                        keepFile.delete();
                    }
                } else {
                    ZipUtil.extractAll(extractZipFilePath, extractZipFilePath + "_folder", chatPassword);

                    File keepFile = new File(extractZipFilePath + "_folder");
                    String filePath = ConstantUtil.getFilePath(PreferenceUtil.getInstance().getMainAccount(), "media");
                    File fileDirectory = SecureCommApplication.getContext().getDir(filePath, Context.MODE_PRIVATE);
                    long chatMessageId = 0;
                    if (baseMessage instanceof ChatMessage) {
                        chatMessageId = ((ChatMessage) baseMessage).getId();
                    } else {
                        chatMessageId = ((GroupChatMessage) baseMessage).getId();
                    }
                    // Expects exactly the one entry extracted above; an empty folder makes this
                    // line throw.
                    File resource = new File(keepFile, keepFile.list()[0]);

                    String fileName = getFileNameByMessage(baseMessage, resource);
                    String extractFileName = FilenameUtils.getBaseName(fileName);
                    String extractFileExtension = FilenameUtils.getExtension(fileName);
                    fileName = extractFileExtension.isEmpty() ? SyncTimeUtil.getTime() + "_" + extractFileName : SyncTimeUtil.getTime() + "_" + extractFileName + "." + extractFileExtension;
                    File newFile = new File(fileDirectory, fileName);
                    int i = 0;
                    while (newFile.exists()) {
                        fileName = extractFileExtension.isEmpty() ? extractFileName + "_" + i : extractFileName + "_" + i + "." + extractFileExtension;
                        newFile = new File(fileDirectory, fileName);
                        i++;
                    }
                    Tools.copyFile(resource, newFile);
                    responseListener.onRequestSuccess(newFile);

                    if (resource.exists()) {
                        resource.delete();
                    }
                    new File(extractZipFilePath).deleteOnExit();
                }
            }
        } catch (Exception e) {
            responseListener.onRequestFail(e.toString());
            return false;
        }
    }

    /**
     * Chooses the saved name by message type: types 2 and 6 use the name of the downloaded or
     * extracted file, type 8 uses file_name from the message content, and any other type gets an
     * empty name, which the caller turns into just the time prefix and "_".
     */
    private String getFileNameByMessage(Object baseMessage, File keepFile) {
        String msg = baseMessage instanceof ChatMessage ? ((ChatMessage) baseMessage).getMsg() : ((GroupChatMessage) baseMessage).getMsg();
        int messageType = baseMessage instanceof ChatMessage ? ((ChatMessage) baseMessage).getMsgType() : ((GroupChatMessage) baseMessage).getMsgType();
        MsgContentBean msgContentBean = new MsgContentBean(msg, messageType);
        switch (messageType) {
            case 2:
                return keepFile.getName();
            case 6:
                return keepFile.getName();
            case 8:
                return msgContentBean.getFile_name();
        }
        return "";
    }

    /**
     * Resolves child against baseDir and requires the canonical result to lie strictly below
     * baseDir's canonical path. With base "/d/x", "a/b" passes, while "../y" (canonical "/d/y")
     * and "." (the base itself) throw IOException. The string check adds File.separator so a
     * sibling such as "/d/xy" does not match "/d/x".
     */
    private static File resolveInside(File baseDir, String child) throws IOException {
        File file = new File(baseDir, child);
        String basePath = baseDir.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + child);
        }
        return file;
    }

    /**
     * Downloads a stored file through Retrofit and writes it to a cache zip on a new thread. The
     * returned id can be passed to cancelTask before the response arrives. A non-successful
     * response produces no callback.
     */
    public int getFile(final OnResponseListener responseListener, OnProgressListener onProgressListener, final String key, String ac) {

        final int id = atomID.getAndIncrement();

        // Example: key "abc@v2" gives SERVER_FILE_S3 + "abc", and key "abc" gives the FILE_DOC
        // folder of SERVER_S3 + "abc".
        int index = key.indexOf("@");
        String url;
        if (index != -1) { // v2 key
            url = ServerConstant.SERVER_FILE_S3 + key.substring(0, index);
        } else {
            url = String.format(ServerConstant.SERVER_S3, ServerConstant.FILE_DOC) + key;
        }
        Map<String, String> headers = HeaderUtil.getDefaultHeaders(ac);

        FileUploadService fileUploadService;

        // With a progress listener, a separate client wraps each response in ProgressResponseBody.
        // That client uses OkHttp's default timeouts and has none of the switchLink interceptors.
        if (onProgressListener != null) {

            OkHttpClient client = new OkHttpClient.Builder()
                    .addNetworkInterceptor(chain -> {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), onProgressListener))
                                .build();
                    })
                    .build();

            // Kept in a local so the static retrofit field used by getLongTaskClient() still holds
            // the long-task client.
            Retrofit progressRetrofit = new Retrofit.Builder()
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl(ServerConstant.SERVER_ACCOUNT_SYSTEM)
                    .build();

            fileUploadService = progressRetrofit.create(FileUploadService.class);
        } else {
            fileUploadService = getLongTaskClient().create(FileUploadService.class);
        }


        if (onProgressListener != null) {
            // Sent before the request is queued, so the first update a listener sees carries
            // bytesRead -1 and contentLength 0.
            onProgressListener.update(-1, 0, false);
        }

        Call<ResponseBody> call = fileUploadService.getFile(headers, url);
        // Stored under the int id so downloadSparseArray can return this call later.
        downloadSparseArray.put(id, call);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NotNull Call<ResponseBody> call, @NotNull retrofit2.Response<ResponseBody> response) {

                // The cancellation check happens only when the response arrives. The body is then
                // left unread and the listener gets the failure text.
                if (cancelList.contains(id)) {
                    responseListener.onRequestFail("task is canceled!");
                    return;
                }
                if (response.isSuccessful()) {
                    responseReady = true;
                    // A new thread per response, so several of these downloads can be writing at
                    // the same time, unlike the executor-based overloads.
                    new Thread(() -> {
                        if (response.body() != null) {
                            writeResponseBodyToDisk(response.body(), responseListener, onProgressListener);
                        }
                    }).start();

                }
            }

            @Override
            public void onFailure(@NotNull Call<ResponseBody> call, @NotNull Throwable t) {
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });

        return id;
    }

    /**
     * Same request as the first getFile, but the body goes to the single-thread executor and the
     * safebox variant of writeResponseBodyToDisk, which unzips with keepPassword when given.
     * Non-successful responses are not reported.
     */
    public int getFile(final OnResponseListener responseListener, OnProgressListener onProgressListener, final String key, String ac, String keepPassword, SafeBoxMessageBean safeBoxMessageBean) {

        final int id = atomID.getAndIncrement();

        int index = key.indexOf("@");
        String url;
        if (index != -1) { // v2 key
            url = ServerConstant.SERVER_FILE_S3 + key.substring(0, index);
        } else {
            url = String.format(ServerConstant.SERVER_S3, ServerConstant.FILE_DOC) + key;
        }
        Map<String, String> headers = HeaderUtil.getDefaultHeaders(ac);

        FileUploadService fileUploadService;

        if (onProgressListener != null) {

            OkHttpClient client = new OkHttpClient.Builder()
                    .addNetworkInterceptor(chain -> {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), onProgressListener))
                                .build();
                    })
                    .build();

            Retrofit progressRetrofit = new Retrofit.Builder()
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl(ServerConstant.SERVER_ACCOUNT_SYSTEM)
                    .build();

            fileUploadService = progressRetrofit.create(FileUploadService.class);
        } else {
            fileUploadService = getLongTaskClient().create(FileUploadService.class);
        }


        if (onProgressListener != null) {
            onProgressListener.update(-1, 0, false);
        }

        Call<ResponseBody> call = fileUploadService.getFile(headers, url);
        downloadSparseArray.put(id, call);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NotNull Call<ResponseBody> call, @NotNull retrofit2.Response<ResponseBody> response) {

                if (cancelList.contains(id)) {
                    responseListener.onRequestFail("task is canceled!");
                    return;
                }
                if (response.isSuccessful()) {
                    responseReady = true;
                    mFileManagerExecutor.execute(() -> {
                        if (response.body() != null) {
                            writeResponseBodyToDisk(response.body(), responseListener, onProgressListener, keepPassword, safeBoxMessageBean);
                        }
                    });
                }
            }

            @Override
            public void onFailure(@NotNull Call<ResponseBody> call, @NotNull Throwable t) {
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });

        return id;
    }

    /**
     * Message-file download whose id is the message's global id rather than an atomID value. That
     * id is what cancelCallRequest uses to find this call or to queue its cancellation, and it is
     * 0 for a baseMessage that is neither message type.
     */
    public long getFile(final OnResponseListener responseListener, OnProgressListener onProgressListener, final String key, String ac, String chatPassword, Object baseMessage) {
        final long id = getMessageGlobalId(baseMessage);

        int index = key.indexOf("@");
        String url;
        if (index != -1) { // v2 key
            url = ServerConstant.SERVER_FILE_S3 + key.substring(0, index);
        } else {
            url = String.format(ServerConstant.SERVER_S3, ServerConstant.FILE_DOC) + key;
        }
        Map<String, String> headers = HeaderUtil.getDefaultHeaders(ac);

        FileUploadService fileUploadService;

        if (onProgressListener != null) {

            OkHttpClient client = new OkHttpClient.Builder()
                    .addNetworkInterceptor(chain -> {
                        Response originalResponse = chain.proceed(chain.request());
                        return originalResponse.newBuilder()
                                .body(new ProgressResponseBody(originalResponse.body(), onProgressListener))
                                .build();
                    })
                    .build();

            Retrofit progressRetrofit = new Retrofit.Builder()
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .baseUrl(ServerConstant.SERVER_ACCOUNT_SYSTEM)
                    .build();

            fileUploadService = progressRetrofit.create(FileUploadService.class);
        } else {
            fileUploadService = getLongTaskClient().create(FileUploadService.class);
        }


        if (onProgressListener != null) {
            onProgressListener.update(-1, 0, false);
        }

        Call<ResponseBody> call = fileUploadService.getFile(headers, url);
        // A second download for the same message replaces the earlier call stored under this
        // global id.
        downloadSparseArray.put(id, call);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NotNull Call<ResponseBody> call, @NotNull retrofit2.Response<ResponseBody> response) {

                if (cancelQueueTaskList.contains(id)) {
                    // id is a long, so this resolves to ArrayList.remove(Object) and removes the
                    // boxed value, not an element at that index.
                    cancelQueueTaskList.remove(id);
                    responseListener.onRequestFail("task is canceled!");
                    return;
                }
                if (response.isSuccessful()) {
                    responseReady = true;
                    mFileManagerExecutor.execute(() -> {
                        if (response.body() != null) {
                            writeResponseBodyToDisk(response.body(), responseListener, onProgressListener, chatPassword, baseMessage);
                        }
                    });
                }
            }

            @Override
            public void onFailure(@NotNull Call<ResponseBody> call, @NotNull Throwable t) {
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail(t.getMessage());
                }
            }
        });

        return id;
    }

    /**
     * Reads the global id from either message type. Any other object yields 0.
     */
    private long getMessageGlobalId(Object baseMessage) {
        if (baseMessage instanceof ChatMessage) {
            return ((ChatMessage) baseMessage).getGlobalId();
        } else if (baseMessage instanceof GroupChatMessage) {
            return ((GroupChatMessage) baseMessage).getGlobalId();
        }
        return 0;
    }

    /**
     * Cancels the stored call for this message if it has already executed, which ends it through
     * onFailure with isCanceled and no callback. Otherwise it records the global id so that the
     * response handler reports "task is canceled!". With no stored call, get returns null and the
     * exception is only printed.
     */
    public void cancelCallRequest(Object baseMessage) {
        long globalId = getMessageGlobalId(baseMessage);
        try {
            if (downloadSparseArray.get(globalId).isExecuted()) {
                downloadSparseArray.get(globalId).cancel();
            } else {
                cancelQueueTaskList.add(globalId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends feedback text as a "comment" part plus one part per file, named upload_file0..n with
     * base64 file names. Returns -1 and reports a failure before any request if any file is
     * missing; otherwise returns a fresh task id.
     */
    public int sendFeedback(AccountManager.OnResponseListener responseListener, String ac, String device, String extra, final String content, final MultipartProgressListener multipartProgressListener, ArrayList<File> files) {
        final int id = atomID.getAndIncrement();
        final FileUploadService fileUploadService = createRetrofit(false).create(FileUploadService.class);
        Map<String, String> map = HeaderUtil.getDefaultHeadersContainsJwt(ac);
        map.put("user_name", ac);
        map.put("token", device);
        long totalLength = 0;
        // Each file also adds a header "file_name<i>" with its plain name, and its length goes
        // into the total used for combined progress.
        for (int i = 0; i < files.size(); i++) {
            if (!files.get(i).exists()) {
                Log.d(TAG, "file not exist");
                responseListener.onRequestFail(null);
                return -1;
            }
            map.put("file_name" + i, files.get(i).getName());
            totalLength += files.get(i).length();
        }

        // One ProgressData shared by every part, holding the total byte count and the file count,
        // so the listener sees progress across all files rather than per file.
        ProgressMultiRequestBody.ProgressData progressData = new ProgressMultiRequestBody.ProgressData(totalLength, files.size());

        MultipartBody.Part[] parts = new MultipartBody.Part[files.size()];

        for (int i = 0; i < files.size(); i++) {
            RequestBody requestFile = new ProgressMultiRequestBody(MediaType.parse("application/octet-stream"), files.get(i), multipartProgressListener, progressData);
            SecureKeyUtil secureKeyUtil = SecureKeyUtil.getInstance();
            parts[i] = MultipartBody.Part.createFormData("upload_file" + i, secureKeyUtil.encodeMessageToBase64(files.get(i).getName().getBytes()), requestFile);
        }

        RequestBody content_description = RequestBody.create(MediaType.parse("text/plain"), content);
        // Built with an explicit Content-Disposition so the part is named "comment" and carries no
        // file name.
        MultipartBody.Part extra_description = MultipartBody.Part.create(Headers.of("Content-Disposition", "form-data; name=\"comment\""), content_description);

        Call<FileData> call = fileUploadService.sendFeedback(map, extra_description, parts);
        call.enqueue(new Callback<FileData>() {
            @Override
            public void onResponse(Call<FileData> call, retrofit2.Response<FileData> response) {

                if (responseListener != null) {
                    if (response == null || response.body() == null) {
                        responseListener.onRequestFail(new NullPointerException("response is null"));
                    } else {
                        responseListener.onRequestSuccess(response.body());
                    }
                }

            }

            @Override
            public void onFailure(Call<FileData> call, Throwable t) {
                Log.e("Upload error:", t.getMessage());
                if (call.isCanceled() || responseListener == null) {

                } else {
                    responseListener.onRequestFail((Exception) t);
                }

            }
        });

        return id;
    }

    /**
     * Uploads the user's photo and reports through handler messages. Status 1 sends
     * UPLOAD_PHOTO_SUCCESS with the FileData. Any other status, a null body (its exception is
     * caught) or a transport failure sends UPLOAD_PHOTO_FAIL, and a cancelled call or null handler
     * sends nothing.
     */
    public void uploadUserPhoto(Handler handler, String account, String token, File uploadFile, final MultipartProgressListener listener) {

        final FileUploadService fileUploadService = createRetrofit(false).create(FileUploadService.class);
        Map<String, String> headers = HeaderUtil.getDefaultHeadersContainsJwt(account);
        headers.put("token", token);
        headers.put("user_name", account);
        headers.put("file_type", String.valueOf(1));

        RequestBody requestFile = new ProgressRequestBody(MediaType.parse("application/octet-stream"), uploadFile, listener);
        SecureKeyUtil secureKeyUtil = SecureKeyUtil.getInstance();
        MultipartBody.Part body = MultipartBody.Part.createFormData("upload_file", secureKeyUtil.encodeMessageToBase64(uploadFile.getName().getBytes()), requestFile);

        Call<FileData> call = fileUploadService.uploadUserPhoto(headers, body);
        call.enqueue(new Callback<FileData>() {
            @Override
            public void onResponse(Call<FileData> call, retrofit2.Response<FileData> response) {

                if (handler != null) {
                    try {
                        if (response.body().getStatus() == 1) {
                            handler.obtainMessage(UPLOAD_PHOTO_SUCCESS, response.body()).sendToTarget();
                        } else {
                            handler.obtainMessage(UPLOAD_PHOTO_FAIL, null).sendToTarget();
                        }
                    } catch (Exception e) {
                        handler.obtainMessage(UPLOAD_PHOTO_FAIL, null).sendToTarget();
                    }
                }

            }

            @Override
            public void onFailure(Call<FileData> call, Throwable t) {
                Log.e("Upload error:", t.getMessage());
                if (call.isCanceled() || handler == null) {

                } else {
                    handler.obtainMessage(UPLOAD_PHOTO_FAIL, t).sendToTarget();
                }

            }
        });
    }

    /**
     * Uploads a group photo with a "chatroom" header. Success needs a key and status 1 and sends
     * UPLOAD_GROUP_PHOTO_SUCCESS; a rejected body is sent along with UPLOAD_GROUP_PHOTO_FAIL.
     */
    public void uploadGroupPhoto(final Handler handler, String account, String token, long chatroomId, File uploadFile, final MultipartProgressListener listener) {
        final FileUploadService fileUploadService = createRetrofit(false).create(FileUploadService.class);

        Map<String, String> headers = HeaderUtil.getDefaultHeadersContainsJwt(account);
        headers.put("token", token);
        headers.put("user_name", account);
        headers.put("chatroom", String.valueOf(chatroomId));
        headers.put("file_type", String.valueOf(1));

        RequestBody requestFile = new ProgressRequestBody(MediaType.parse("application/octet-stream"), uploadFile, listener);

        // Unlike uploadUserPhoto, the part's file name is sent as is, not base64 encoded.
        MultipartBody.Part body = MultipartBody.Part.createFormData("upload_file", uploadFile.getName(), requestFile);

        Call<FileData> call = fileUploadService.uploadGroupPhoto(headers, body);
        call.enqueue(new Callback<FileData>() {
            @Override
            public void onResponse(Call<FileData> call, retrofit2.Response<FileData> response) {
                try {
                    FileData fileData = response.body();
                    if (fileData != null && (fileData.getKey() != null) && fileData.getStatus() == 1) {
                        if (handler != null) {
                            handler.obtainMessage(UPLOAD_GROUP_PHOTO_SUCCESS, response.body()).sendToTarget();
                        }
                    } else {
                        if (call.isCanceled() || handler == null) {

                        } else {
                            handler.obtainMessage(UPLOAD_GROUP_PHOTO_FAIL, response.body()).sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    if (call.isCanceled() || handler == null) {

                    } else {
                        handler.obtainMessage(UPLOAD_GROUP_PHOTO_FAIL, null).sendToTarget();
                    }
                }
            }

            @Override
            public void onFailure(Call<FileData> call, Throwable t) {
                Log.e("Upload error:", t.getMessage());
                if (call.isCanceled() || handler == null) {

                } else {
                    handler.obtainMessage(UPLOAD_GROUP_PHOTO_FAIL, t).sendToTarget();
                }
            }
        });
    }

    /**
     * Wraps a download into the account's kanban file for this object id as an Observable. It
     * emits the saved file's absolute path once and completes, or errors with the listener's
     * exception. Nothing runs until subscription.
     */
    public Observable<String> downloadKanbanFile(String objectId, String account) {

        return Observable.create(emitter -> {
            AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object object) {
                    emitter.onNext((String) object);
                    emitter.onComplete();
                }

                @Override
                public void onRequestFail(Exception e) {
                    emitter.onError(e);
                }
            };
            String url = ServerConstant.getServerS3() + objectId;
            int taskID = atomID.incrementAndGet();
            File downloadFile = Tools.getKanbanFileByObjectId(objectId, account);
            // Any earlier copy is deleted first, so a failed download leaves an empty file rather
            // than stale content.
            if (downloadFile.exists())
                downloadFile.delete();

            try {
                downloadFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                listener.onRequestFail(e);
                return;
            }

            downloadFileFromS3(taskID, listener, url, downloadFile, null, account);
        });

    }

    /**
     * Downloads the post file itself as a zip, passing isMoment false.
     */
    public int downloadPostFile(final AccountManager.OnResponseListener responseListener, PostFileBean fileBean, final MultipartProgressListener multipartProgressListener, final String account) {
        return downloadPostObject(responseListener, fileBean, fileBean.getObjectId(), multipartProgressListener, false, account);
    }

    /**
     * isMoment: a moment (social post) file, which is not zipped and is saved under its bare
     * object id.
     */
    public int downloadPostFile(final AccountManager.OnResponseListener responseListener, PostFileBean fileBean, final MultipartProgressListener multipartProgressListener, boolean isMoment, final String account) {
        return downloadPostObject(responseListener, fileBean, fileBean.getObjectId(), multipartProgressListener, isMoment, account);
    }

    /**
     * Same as downloadPostFile for the file's thumbnail (thumbObjId), saved beside it under the
     * thumbnail's object id.
     */
    public int downloadPostThumbFile(final AccountManager.OnResponseListener responseListener, PostFileBean fileBean, final MultipartProgressListener multipartProgressListener, boolean isMoment, final String account) {
        return downloadPostObject(responseListener, fileBean, fileBean.getThumbObjId(), multipartProgressListener, isMoment, account);
    }

    /**
     * Saves a post object as "<objectId>.zip" (a moment's as "<objectId>") under the account's
     * post directory in a folder named after the note id. resolveInside rejects object ids that
     * would leave that folder. It returns 0 when the file cannot be created.
     */
    private int downloadPostObject(final AccountManager.OnResponseListener responseListener, PostFileBean fileBean, String objectId, final MultipartProgressListener multipartProgressListener, boolean isMoment, final String account) {

        // The URL uses the post creator's id, so files are fetched from the creator's storage path
        // whichever account downloads them.
        final String downloadUrl = String.format(POST_URL, fileBean.getCreatorId(), objectId);
        final int taskID = atomID.incrementAndGet();


        File extDir;
        String ext = ConstantUtil.getFilePath(account, "post");
        extDir = secureCommApplication.getDir(ext, Context.MODE_PRIVATE);

        File folder = new File(extDir, String.valueOf(fileBean.getNoteId()));
        // mkdirs is called without checking its result; if the folder is still missing,
        // createNewFile below throws and the call ends with onRequestFail and 0.
        folder.mkdirs();

        final File downloadFile;
        try {
            downloadFile = resolveInside(folder, isMoment ? objectId : objectId + ".zip");
            downloadFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            responseListener.onRequestFail(e);
            return 0;
        }

        return downloadFileFromS3(taskID, responseListener, downloadUrl, downloadFile, multipartProgressListener, account);
    }

    /**
     * True only when an entry exists and holds true; an unknown object id reads as not busy.
     */
    public boolean checkPostDownloadIsBusy(PostFileBean fileBean) {
        return postDownloadMap.get(fileBean.getObjectId()) != null && postDownloadMap.get(fileBean.getObjectId());
    }

    /**
     * Same test as checkPostDownloadIsBusy, for downloadFileByExecutor keys.
     */
    public boolean checkFileDownloadIsBusy(String key) {
        return fileDownloadMap.get(key) != null && fileDownloadMap.get(key);
    }

    /**
     * Downloads a post zip and extracts it with password into a folder named after the object id
     * beside it. Success reports itemPosition rather than a path. Returns 0 at once when the same
     * object is already downloading or the path cannot be made, otherwise the task id.
     */
    public int downloadAndUnZipPostFileFromS3(final AccountManager.OnResponseListener responseListener, final PostFileBean fileBean, final String password, final int itemPosition, final MultipartProgressListener multipartProgressListener, final String account) {
        final String downloadUrl = String.format(POST_URL, fileBean.getCreatorId(), fileBean.getObjectId());

        if (postDownloadMap.get(fileBean.getObjectId()) != null && postDownloadMap.get(fileBean.getObjectId())) {
            return 0;
        }

        // Marked busy before any file work, so every later return path has to clear the flag; the
        // early failure below does that explicitly.
        postDownloadMap.put(fileBean.getObjectId(), true);
        final int taskID = atomID.incrementAndGet();

        File extDir;
        String ext = ConstantUtil.getFilePath(account, "post");
        extDir = secureCommApplication.getDir(ext, Context.MODE_PRIVATE);

        File folder = new File(extDir, String.valueOf(fileBean.getNoteId()));
        folder.mkdirs();

        final File downloadFile;
        try {
            downloadFile = resolveInside(folder, fileBean.getObjectId() + ".zip");
            downloadFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            postDownloadMap.put(fileBean.getObjectId(), false);
            responseListener.onRequestFail(e);
            return 0;
        }

        Log.d(TAG, "download url:" + downloadUrl);

        // Resets the throttle shared with all other AsyncTask downloads, so this task's first
        // progress update is never skipped.
        lastUpdateTime = 0;

        AsyncTask<String, Integer, File> asyncTask = new AsyncTask<String, Integer, File>() {
            @Override
            protected File doInBackground(String... params) {

                int responseCode;
                String responseMessage;
                long contentLength = 0;

                try {
                    // getURLConnection returns null when it fails. The calls on it below then
                    // throw, and the catch turns that into a null result.
                    HttpsURLConnection urlConnection = getURLConnection(params[0], account);
                    downloadMap.put(taskID, urlConnection);
                    urlConnection.setRequestMethod("GET");

                    urlConnection.connect();

                    responseCode = urlConnection.getResponseCode();
                    responseMessage = urlConnection.getResponseMessage();

                    // Any status other than 200 replaces the file with the 12 bytes
                    // "AccessDenied". onPostExecute recognises that marker by size and content.
                    if (responseCode != HttpsURLConnection.HTTP_OK) {
                        // a failed download is marked with an "AccessDenied" file
                        OutputStream outputStream = new FileOutputStream(downloadFile);
                        outputStream.write("AccessDenied".getBytes());
                        outputStream.close();

                        return downloadFile;
                    } else {
                        // The length comes from the server's "file_length" header when present,
                        // else from the standard Content-Length. The two branches differ only in
                        // that source.
                        if (urlConnection.getHeaderField("file_length") != null) {
                            contentLength = Long.parseLong(urlConnection.getHeaderField("file_length"));
                            Log.d(TAG, "content length:" + contentLength);

                            InputStream inputStream = urlConnection.getInputStream();
                            InputStream bufferedInputStream = new BufferedInputStream(inputStream, 8192);

                            OutputStream outputStream = new FileOutputStream(downloadFile);

                            try {
                                int count;
                                byte data[] = new byte[1024];
                                long currentLength = 0;
                                while ((count = bufferedInputStream.read(data)) != -1) {

                                    // Checked between chunks, so a cancel takes effect within one
                                    // 1 KB read. The connection is disconnected, the partial file
                                    // stays, and the task returns null after the loop.
                                    if (cancelList.contains(taskID)) {
                                        downloadMap.get(taskID).disconnect();
                                        Log.d(TAG, "download release");
                                        break;
                                    }

                                    currentLength += count;
                                    // Percent is bytes so far times 100 divided by the length:
                                    // 5120 of 10240 bytes gives 50. Both values are cast to int
                                    // for publishProgress.
                                    publishProgress((int) currentLength, (int) (currentLength * 100 / contentLength));

                                    outputStream.write(data, 0, count);
                                }

                                outputStream.flush();
                            } finally {
                                outputStream.close();
                                bufferedInputStream.close();
                            }
                        } else {
                            contentLength = urlConnection.getContentLength();

                            InputStream inputStream = urlConnection.getInputStream();
                            InputStream bufferedInputStream = new BufferedInputStream(inputStream, 8192);

                            OutputStream outputStream = new FileOutputStream(downloadFile);

                            try {
                                int count;
                                byte data[] = new byte[1024];
                                long currentLength = 0;
                                while ((count = bufferedInputStream.read(data)) != -1) {

                                    if (cancelList.contains(taskID)) {
                                        downloadMap.get(taskID).disconnect();
                                        Log.d(TAG, "download release");
                                        break;
                                    }

                                    currentLength += count;
                                    publishProgress((int) currentLength, (int) (currentLength * 100 / contentLength));

                                    outputStream.write(data, 0, count);
                                }

                                outputStream.flush();
                            } finally {
                                outputStream.close();
                                bufferedInputStream.close();
                            }
                        }
                    }

                    String extractToPath = "";
                    // A 12-byte file is taken to be the marker and is not extracted; any other
                    // size is unzipped into a folder named after the object id, again checked by
                    // resolveInside.
                    if (downloadFile.length() != "AccessDenied".getBytes().length) {
                        extractToPath = resolveInside(downloadFile.getParentFile(), fileBean.getObjectId()).getAbsolutePath();
                        ZipUtil.extractZipFile(downloadFile.getAbsolutePath(), extractToPath, password);


                    }

                } catch (ZipException zipEx) {
                    Log.i(TAG, "data:" + downloadFile + "," + "unzip fail");
                    Log.i(TAG, "extractZipFile error: " + zipEx.toString());
                    fileBean.setUnZipFail(true);
                    zipEx.printStackTrace();
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                // A cancel that arrived during the copy or the extraction still makes the result
                // null, and onPostExecute then stays silent for this id.
                if (cancelList.contains(taskID)) {
                    return null;
                }


                return downloadFile;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {


                // Drops any update less than 500 ms after the last accepted one, measured across
                // all downloads, so the listener sees at most about two updates a second.
                if (System.currentTimeMillis() < lastUpdateTime + 500) {
                    return;
                }

                lastUpdateTime = System.currentTimeMillis();

                if (!cancelList.contains(taskID)) {
                    if (multipartProgressListener != null) {
                        multipartProgressListener.transferred(values[0], values[1]);
                    }
                }
            }

            @Override
            protected void onPostExecute(File aFile) {
                if (aFile != null) {
                    // Only 12-byte files are opened. One whose text lacks "AccessDenied" still
                    // falls through to success.
                    if (aFile.length() == "AccessDenied".getBytes().length) {
                        StringBuilder stringBuilder = new StringBuilder();
                        try {
                            BufferedReader bufferedReader = new BufferedReader(new FileReader(aFile));
                            String line;

                            while ((line = bufferedReader.readLine()) != null) {
                                stringBuilder.append(line).append('\n');
                            }

                            bufferedReader.close();
                            if (stringBuilder.toString().contains("AccessDenied")) {
                                postDownloadMap.put(fileBean.getObjectId(), false);
                                ServerConstant.switchS3(downloadUrl);
                                responseListener.onRequestFail(new FileNotFoundException());
                                return;
                            }

                        } catch (IOException | IllegalStateException e) {
                            e.printStackTrace();
                            postDownloadMap.put(fileBean.getObjectId(), false);
                            responseListener.onRequestFail(new FileNotFoundException());
                            return;
                        }
                    }

                    // Reports the list position given by the caller, not the file, so the caller
                    // can refresh that item.
                    responseListener.onRequestSuccess(itemPosition);
                } else {
                    if (cancelList.contains(taskID)) {

                    } else {
                        ServerConstant.switchS3(downloadUrl);
                        responseListener.onRequestFail(new SocketTimeoutException());
                    }
                }

                // Cleared on every path that reaches here; the early returns above clear it
                // themselves.
                postDownloadMap.put(fileBean.getObjectId(), false);
            }
        };

        // Runs on the shared executor from Executors.getInstance rather than AsyncTask's default
        // serial executor.
        asyncTask.executeOnExecutor(com.cymevia.securecomm.ui2.view.util.Executors.getInstance(), downloadUrl);

        return taskID;
    }

    /**
     * Downloads a storage key into the account's "download" directory on the caller's executor,
     * refusing a key that is already in progress. Success reports the absolute path; a busy key or
     * a bad path returns 0.
     */
    public int downloadFileByExecutor(final AccountManager.OnResponseListener responseListener, final String contact, final String ac, String key, final String entry, final MultipartProgressListener multipartProgressListener, final String account, Executor executor) {

        if (fileDownloadMap.get(key) != null && fileDownloadMap.get(key)) {
            return 0;
        }
        fileDownloadMap.put(key, true);

        String url;
        int index = key.indexOf("@");
        if (index != -1) { // v2 key
            url = ServerConstant.SERVER_FILE_S3 + key.substring(0, index);
        } else {
            url = String.format(ServerConstant.SERVER_S3, ServerConstant.FILE_DOC) + key;
        }

        final int taskID = atomID.incrementAndGet();

        File extDir = null;
        String ext = ConstantUtil.getFilePath(account, "download");
        extDir = secureCommApplication.getDir(ext, Context.MODE_PRIVATE);

        // The saved name is the URL's last path segment: "abc@v2" saves as "abc", and a plain key
        // saves as the key itself.
        String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
        final File downloadFile;
        try {
            downloadFile = resolveInside(extDir, fileName);
            downloadFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            responseListener.onRequestFail(e);
            return 0;
        }

        Log.d(TAG, "download url:" + url);

        lastUpdateTime = 0;

        AsyncTask<String, Integer, File> asyncTask = new AsyncTask<String, Integer, File>() {
            @Override
            protected File doInBackground(String... params) {

                int responseCode;
                String responseMessage;
                long contentLength = 0;

                try {
                    HttpsURLConnection urlConnection = getURLConnection(params[0], account);
                    downloadMap.put(taskID, urlConnection);
                    urlConnection.setRequestMethod("GET");

                    urlConnection.connect();

                    responseCode = urlConnection.getResponseCode();
                    responseMessage = urlConnection.getResponseMessage();

                    if (responseCode != HttpsURLConnection.HTTP_OK) {
                        OutputStream outputStream = new FileOutputStream(downloadFile);
                        outputStream.write("AccessDenied".getBytes());
                        outputStream.close();

                        return downloadFile;
                    } else {
                        if (urlConnection.getHeaderField("file_length") != null) {
                            contentLength = Long.parseLong(urlConnection.getHeaderField("file_length"));
                            Log.d(TAG, "content length:" + contentLength);

                            InputStream inputStream = urlConnection.getInputStream();
                            InputStream bufferedInputStream = new BufferedInputStream(inputStream, 8192);

                            OutputStream outputStream = new FileOutputStream(downloadFile);

                            try {
                                int count;
                                byte data[] = new byte[1024];
                                long currentLength = 0;
                                while ((count = bufferedInputStream.read(data)) != -1) {

                                    if (cancelList.contains(taskID)) {
                                        downloadMap.get(taskID).disconnect();
                                        Log.d(TAG, "download release");
                                        break;
                                    }

                                    currentLength += count;
                                    publishProgress((int) currentLength, (int) (currentLength * 100 / contentLength));

                                    outputStream.write(data, 0, count);
                                }

                                outputStream.flush();
                            } finally {
                                outputStream.close();
                                bufferedInputStream.close();
                            }
                        } else {
                            contentLength = urlConnection.getContentLength();

                            InputStream inputStream = urlConnection.getInputStream();
                            InputStream bufferedInputStream = new BufferedInputStream(inputStream, 8192);

                            OutputStream outputStream = new FileOutputStream(downloadFile);

                            try {
                                int count;
                                byte data[] = new byte[1024];
                                long currentLength = 0;
                                while ((count = bufferedInputStream.read(data)) != -1) {

                                    if (cancelList.contains(taskID)) {
                                        downloadMap.get(taskID).disconnect();
                                        Log.d(TAG, "download release");
                                        break;
                                    }

                                    currentLength += count;
                                    publishProgress((int) currentLength, (int) (currentLength * 100 / contentLength));

                                    outputStream.write(data, 0, count);
                                }

                                outputStream.flush();
                            } finally {
                                outputStream.close();
                                bufferedInputStream.close();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                if (cancelList.contains(taskID)) {
                    return null;
                }


                return downloadFile;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {


                if (System.currentTimeMillis() < lastUpdateTime + 500) {
                    return;
                }

                lastUpdateTime = System.currentTimeMillis();

                if (!cancelList.contains(taskID)) {
                    if (multipartProgressListener != null) {
                        multipartProgressListener.transferred(values[0], values[1]);
                    }
                }
            }

            @Override
            protected void onPostExecute(File aFile) {
                // The busy flag is cleared first, so every outcome, including a cancelled or
                // failed download, frees the key for a retry.
                fileDownloadMap.put(key, false);
                if (aFile != null) {
                    if (aFile.length() == "AccessDenied".getBytes().length) {
                        StringBuilder stringBuilder = new StringBuilder();
                        try {
                            BufferedReader bufferedReader = new BufferedReader(new FileReader(aFile));
                            String line;

                            while ((line = bufferedReader.readLine()) != null) {
                                stringBuilder.append(line).append('\n');
                            }

                            bufferedReader.close();
                            if (stringBuilder.toString().contains("AccessDenied")) {
                                ServerConstant.switchS3(url);
                                responseListener.onRequestFail(new FileNotFoundException());
                                return;
                            }

                        } catch (IOException | IllegalStateException e) {
                            e.printStackTrace();
                            responseListener.onRequestFail(new FileNotFoundException());
                            return;
                        }
                    }

                    responseListener.onRequestSuccess(aFile.getAbsolutePath());
                } else {
                    if (cancelList.contains(taskID)) {

                    } else {
                        ServerConstant.switchS3(url);
                        responseListener.onRequestFail(new SocketTimeoutException());
                    }
                }
            }
        };

        // Uses the executor passed in, so the caller controls how many of these downloads run at
        // once.
        asyncTask.executeOnExecutor(executor, url);
        return taskID;
    }

    /**
     * Maps a key to its storage URL and hands it to the four-argument downloadFileFromS3. contact,
     * ac and entry are not used in the request.
     */
    public int downloadFile(final AccountManager.OnResponseListener responseListener, final String contact, final String ac, final String key, final String entry, final MultipartProgressListener multipartProgressListener, final String account) {
        String url;
        int index = key.indexOf("@");
        if (index != -1) { // v2 key
            url = ServerConstant.SERVER_FILE_S3 + key.substring(0, index);
        } else {
            url = String.format(ServerConstant.SERVER_S3, ServerConstant.FILE_DOC) + key;
        }

        return downloadFileFromS3(responseListener, url, multipartProgressListener, account);
    }


    /**
     * Same key-to-URL mapping and download as downloadFile, without the unused parameters.
     */
    public int downloadFileNew(final AccountManager.OnResponseListener responseListener, final String key, final MultipartProgressListener multipartProgressListener, final String account) {

        String url;
        int index = key.indexOf("@");
        if (index != -1) { // v2 key
            url = ServerConstant.SERVER_FILE_S3 + key.substring(0, index);
        } else {
            url = String.format(ServerConstant.SERVER_S3, ServerConstant.FILE_DOC) + key;
        }

        return downloadFileFromS3(responseListener, url, multipartProgressListener, account);


    }

    /**
     * Downloads a sticker's PNG, and for Lottie stickers its JSON first through a separate task
     * with its own id. Only the PNG task's id is returned, and both tasks report to the same
     * listener, so a Lottie sticker produces two callbacks.
     */
    public int downloadSticker(final AccountManager.OnResponseListener responseListener, final int packageId, final String stickerId, final MultipartProgressListener multipartProgressListener, final String account) {


        int taskID;
        File downloadFile;
        if (Tools.isLottieSticker(stickerId)) {
            taskID = atomID.incrementAndGet();
            downloadFile = new File(GlobalData.getStickerPathByType(packageId, stickerId));
            downloadStickerFromS3(taskID, responseListener, String.format(LOTTIE_STICKER_URL, packageId, stickerId), downloadFile, multipartProgressListener, account);
        }
        taskID = atomID.incrementAndGet();
        downloadFile = new File(GlobalData.getStickerPath(packageId, stickerId));
        return downloadStickerFromS3(taskID, responseListener, String.format(STICKER_URL, packageId, stickerId), downloadFile, multipartProgressListener, account);
    }

    /**
     * Downloads an announcement attachment from the ATTACH_DOC folder into the account's download
     * directory under fileName, replacing any existing file. Returns -1, not 0, when the path
     * check or file creation fails.
     */
    public int downloadAnnounceAttach(final AccountManager.OnResponseListener responseListener, final String contact, final String sender, final String attachKey, final String fileName, final MultipartProgressListener multipartProgressListener, final String account) {

        final int taskID = atomID.incrementAndGet();
        String url = String.format(ServerConstant.SERVER_S3, ServerConstant.ATTACH_DOC) + attachKey;


        File extDir = null;
        String ext = ConstantUtil.getFilePath(account, "download");
        extDir = secureCommApplication.getDir(ext, Context.MODE_PRIVATE);

        File downloadFile;
        try {
            downloadFile = resolveInside(extDir, fileName);
            Log.d(TAG, "downloadVideoFile:" + downloadFile.getAbsolutePath());
            downloadFile.delete();
            downloadFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            responseListener.onRequestFail(e);
            return -1;
        }
        return downloadFileFromS3(taskID, responseListener, url, downloadFile, multipartProgressListener, account);
    }

    /**
     * Sticker variant of downloadFileFromS3. It drops a URL that is already in flight (returning
     * the task id without starting a task), reports progress without throttling, calls
     * switchPersistencFileS3 on failure and runs on the sticker executor.
     */
    private int downloadStickerFromS3(final int taskID, final AccountManager.OnResponseListener responseListener, final String downloadUrl, final File downloadFile, final MultipartProgressListener multipartProgressListener, final String account) {

        Log.d(TAG, "download sticker url:" + downloadUrl);

        // skip urls that are already being downloaded
        synchronized (stickerUrlList) {
            if (stickerUrlList.contains(downloadUrl)) {
                Log.d(TAG, "download sticker duplicate !!");
                return taskID;
            } else {
                stickerUrlList.add(downloadUrl);
            }
        }

        AsyncTask<String, Integer, File> asyncTask = new AsyncTask<String, Integer, File>() {
            @Override
            protected File doInBackground(String... params) {

                int responseCode;
                String responseMessage;
                long contentLength = 0;

                try {
                    HttpsURLConnection urlConnection = getURLConnection(params[0], account);
                    downloadMap.put(taskID, urlConnection);
                    urlConnection.setRequestMethod("GET");

                    urlConnection.connect();

                    responseCode = urlConnection.getResponseCode();
                    responseMessage = urlConnection.getResponseMessage();

                    if (responseCode != HttpsURLConnection.HTTP_OK) {
                        OutputStream outputStream = new FileOutputStream(downloadFile);
                        outputStream.write("AccessDenied".getBytes());
                        outputStream.close();

                        return downloadFile;
                    } else {
                        if (urlConnection.getHeaderField("file_length") != null) {
                            contentLength = Long.parseLong(urlConnection.getHeaderField("file_length"));
                            Log.d(TAG, "content length:" + contentLength);

                            InputStream inputStream = urlConnection.getInputStream();
                            InputStream bufferedInputStream = new BufferedInputStream(inputStream, 8192);

                            OutputStream outputStream = new FileOutputStream(downloadFile);

                            try {
                                int count;
                                byte data[] = new byte[1024];
                                long currentLength = 0;
                                while ((count = bufferedInputStream.read(data)) != -1) {

                                    if (cancelList.contains(taskID)) {
                                        downloadMap.get(taskID).disconnect();
                                        Log.d(TAG, "download release");
                                        break;
                                    }

                                    currentLength += count;
                                    publishProgress((int) currentLength, (int) (currentLength * 100 / contentLength));

                                    outputStream.write(data, 0, count);
                                }

                                outputStream.flush();
                            } finally {
                                outputStream.close();
                                bufferedInputStream.close();
                            }
                        } else {
                            contentLength = urlConnection.getContentLength();

                            InputStream inputStream = urlConnection.getInputStream();
                            InputStream bufferedInputStream = new BufferedInputStream(inputStream, 8192);

                            OutputStream outputStream = new FileOutputStream(downloadFile);

                            try {
                                int count;
                                byte data[] = new byte[1024];
                                long currentLength = 0;
                                while ((count = bufferedInputStream.read(data)) != -1) {

                                    if (cancelList.contains(taskID)) {
                                        downloadMap.get(taskID).disconnect();
                                        Log.d(TAG, "download release");
                                        break;
                                    }

                                    currentLength += count;
                                    publishProgress((int) currentLength, (int) (currentLength * 100 / contentLength));

                                    outputStream.write(data, 0, count);
                                }

                                outputStream.flush();
                            } finally {
                                outputStream.close();
                                bufferedInputStream.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                if (cancelList.contains(taskID)) {
                    return null;
                }

                return downloadFile;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // No 500 ms throttle here, unlike the other downloads, so each chunk's progress
                // reaches the listener.
                if (!cancelList.contains(taskID)) {
                    if (multipartProgressListener != null) {
                        multipartProgressListener.transferred(values[0], values[1]);
                    }
                }
            }

            @Override
            protected void onPostExecute(File aFile) {
                if (aFile != null) {
                    if (aFile.length() == "AccessDenied".getBytes().length) {
                        StringBuilder stringBuilder = new StringBuilder();
                        try {
                            BufferedReader bufferedReader = new BufferedReader(new FileReader(aFile));
                            String line;

                            while ((line = bufferedReader.readLine()) != null) {
                                stringBuilder.append(line).append('\n');
                            }

                            bufferedReader.close();
                            if (stringBuilder.toString().contains("AccessDenied")) {
                                ServerConstant.switchPersistencFileS3(downloadUrl);
                                responseListener.onRequestFail(new FileNotFoundException());
                                stickerUrlList.remove(downloadUrl);
                                return;
                            }

                        } catch (IOException | IllegalStateException e) {
                            e.printStackTrace();
                            responseListener.onRequestFail(new FileNotFoundException());
                            stickerUrlList.remove(downloadUrl);
                            return;
                        }
                    }

                    responseListener.onRequestSuccess(aFile.getAbsolutePath());
                } else {
                    if (cancelList.contains(taskID)) {

                    } else {
                        ServerConstant.switchPersistencFileS3(downloadUrl);
                        responseListener.onRequestFail(new SocketTimeoutException());
                    }
                }

                // Reached after success and after null results, so a failed or cancelled sticker
                // can be requested again.
                stickerUrlList.remove(downloadUrl);
            }
        };

        asyncTask.executeOnExecutor(com.cymevia.securecomm.ui2.view.util.Executors.getStickerInstance(), downloadUrl);
        return taskID;
    }

    /**
     * Downloads a URL into the account's "download" directory under the URL's last path segment.
     * For example, ".../doc/abc" saves as "abc". Returns 0 and reports the IOException when the
     * name escapes the directory or the file cannot be created.
     */
    public int downloadFileFromS3(final AccountManager.OnResponseListener responseListener, final String downloadUrl, final MultipartProgressListener multipartProgressListener, final String account) {

        final int taskID = atomID.incrementAndGet();
        File extDir = null;
        String ext = ConstantUtil.getFilePath(account, "download");
        extDir = secureCommApplication.getDir(ext, Context.MODE_PRIVATE);

        String fileName = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1, downloadUrl.length());
        File downloadFile;
        try {
            downloadFile = resolveInside(extDir, fileName);
            downloadFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            responseListener.onRequestFail(e);
            return 0;
        }
        return downloadFileFromS3(taskID, responseListener, downloadUrl, downloadFile, multipartProgressListener, account);
    }

    /**
     * Core AsyncTask download: connects with getURLConnection, streams into downloadFile in 1 KB
     * chunks, reports throttled progress and returns the absolute path on success. A non-200
     * reply, an exception or a cancel each lead to their own callback path in onPostExecute.
     * Returns taskID at once; the work continues on the shared executor.
     */
    public int downloadFileFromS3(final int taskID, final AccountManager.OnResponseListener responseListener, final String downloadUrl, final File downloadFile, final MultipartProgressListener multipartProgressListener, final String account) {
        Log.d(TAG, "download url:" + downloadUrl);

        lastUpdateTime = 0;

        AsyncTask<String, Integer, File> asyncTask = new AsyncTask<String, Integer, File>() {
            @Override
            protected File doInBackground(String... params) {

                int responseCode;
                String responseMessage;
                long contentLength = 0;

                try {
                    HttpsURLConnection urlConnection = getURLConnection(params[0], account);
                    downloadMap.put(taskID, urlConnection);
                    urlConnection.setRequestMethod("GET");

                    urlConnection.connect();

                    responseCode = urlConnection.getResponseCode();
                    responseMessage = urlConnection.getResponseMessage();

                    // The marker overwrites whatever the file held, so onPostExecute can tell a
                    // refused request from a real download by its 12-byte size and text.
                    if (responseCode != HttpsURLConnection.HTTP_OK) {
                        OutputStream outputStream = new FileOutputStream(downloadFile);
                        outputStream.write("AccessDenied".getBytes());
                        outputStream.close();

                        return downloadFile;
                    } else {
                        if (urlConnection.getHeaderField("file_length") != null) {
                            contentLength = Long.parseLong(urlConnection.getHeaderField("file_length"));
                            Log.d(TAG, "content length:" + contentLength);

                            InputStream inputStream = urlConnection.getInputStream();
                            InputStream bufferedInputStream = new BufferedInputStream(inputStream, 8192);

                            OutputStream outputStream = new FileOutputStream(downloadFile);

                            try {
                                int count;
                                byte data[] = new byte[1024];
                                long currentLength = 0;
                                while ((count = bufferedInputStream.read(data)) != -1) {

                                    // The cancel check comes before the write, so the chunk just
                                    // read is not written.
                                    if (cancelList.contains(taskID)) {
                                        downloadMap.get(taskID).disconnect();
                                        Log.d(TAG, "download release");
                                        break;
                                    }

                                    currentLength += count;
                                    // For example, 2048 bytes of an 8192-byte file publish (2048,
                                    // 25).
                                    publishProgress((int) currentLength, (int) (currentLength * 100 / contentLength));

                                    outputStream.write(data, 0, count);
                                }

                                outputStream.flush();
                            } finally {
                                outputStream.close();
                                bufferedInputStream.close();
                            }
                        } else {
                            contentLength = urlConnection.getContentLength();

                            InputStream inputStream = urlConnection.getInputStream();
                            InputStream bufferedInputStream = new BufferedInputStream(inputStream, 8192);

                            OutputStream outputStream = new FileOutputStream(downloadFile);

                            try {
                                int count;
                                byte data[] = new byte[1024];
                                long currentLength = 0;
                                while ((count = bufferedInputStream.read(data)) != -1) {

                                    if (cancelList.contains(taskID)) {
                                        downloadMap.get(taskID).disconnect();
                                        Log.d(TAG, "download release");
                                        break;
                                    }

                                    currentLength += count;
                                    publishProgress((int) currentLength, (int) (currentLength * 100 / contentLength));

                                    outputStream.write(data, 0, count);
                                }

                                outputStream.flush();
                            } finally {
                                outputStream.close();
                                bufferedInputStream.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                // A cancel that comes after the last chunk was read still yields null, so a
                // cancelled task never reports success.
                if (cancelList.contains(taskID)) {
                    return null;
                }

                return downloadFile;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {

                // For example, if the last update was accepted at t=1000 ms, updates at 1200 and
                // 1499 are skipped and the one at 1500 or later passes.
                if (System.currentTimeMillis() < lastUpdateTime + 500) {
                    return;
                }

                lastUpdateTime = System.currentTimeMillis();

                if (!cancelList.contains(taskID)) {
                    if (multipartProgressListener != null) {
                        multipartProgressListener.transferred(values[0], values[1]);
                    }
                }
            }

            @Override
            protected void onPostExecute(File aFile) {
                if (aFile != null) {
                    // "AccessDenied" is 12 bytes, so only files of exactly that size are read back
                    // and checked for the text.
                    if (aFile.length() == "AccessDenied".getBytes().length) {
                        StringBuilder stringBuilder = new StringBuilder();
                        try {
                            BufferedReader bufferedReader = new BufferedReader(new FileReader(aFile));
                            String line;

                            while ((line = bufferedReader.readLine()) != null) {
                                stringBuilder.append(line).append('\n');
                            }

                            bufferedReader.close();
                            if (stringBuilder.toString().contains("AccessDenied")) {
                                ServerConstant.switchS3(downloadUrl);
                                responseListener.onRequestFail(new FileNotFoundException());
                                return;
                            }

                        } catch (IOException | IllegalStateException e) {
                            e.printStackTrace();
                            responseListener.onRequestFail(new FileNotFoundException());
                            return;
                        }
                    }

                    responseListener.onRequestSuccess(aFile.getAbsolutePath());
                } else {
                    // Null with a cancelled id means a deliberate stop, so nothing is reported.
                    // Any other null result switches the S3 host for this URL and reports
                    // SocketTimeoutException, whatever the actual error was.
                    if (cancelList.contains(taskID)) {

                    } else {
                        ServerConstant.switchS3(downloadUrl);
                        responseListener.onRequestFail(new SocketTimeoutException());
                    }
                }
            }
        };

        // All these downloads share the Executors.getInstance pool, which bounds how many run at
        // once.
        asyncTask.executeOnExecutor(com.cymevia.securecomm.ui2.view.util.Executors.getInstance(), downloadUrl);
        return taskID;
    }

    /**
     * Two-step photo fetch. First the account server's photo_download answer is saved as
     * "<contact>/thumb.png"; a reply under 1 KB is read as JSON holding the photo's storage key.
     * The key is then stored or passed on, and the same file is refilled from the PHOTO_DOC
     * storage folder by downloadFileFromS3 under the same task id.
     */
    public int downloadPhoto(final AccountManager.OnResponseListener responseListener, final String user_name, final String token, final String contact, final MultipartProgressListener multipartProgressListener, final SeccomImageRequest.OnHeaderResponseListener onHeaderResponseListener, String account) {

        final int taskID = atomID.incrementAndGet();

        AsyncTask<String, Integer, File> asyncTask = new AsyncTask<String, Integer, File>() {
            @Override
            protected File doInBackground(String... params) {

                File sendFile;
                int responseCode;
                long contentLength = 0;

                File extDir;
                String ext = ConstantUtil.getFilePath(account, "download");
                extDir = secureCommApplication.getDir(ext, Context.MODE_PRIVATE);

                File folder;
                try {
                    // contact becomes a folder name, so resolveInside keeps it inside the download
                    // directory, and a rejected name ends the task with onRequestFail and a null
                    // result.
                    folder = resolveInside(extDir, contact);
                } catch (IOException e) {
                    e.printStackTrace();
                    responseListener.onRequestFail(e);
                    return null;
                }
                if (!folder.exists()) {
                    folder.mkdirs();
                } else if (!folder.isDirectory()) {
                    if (folder.canWrite()) {
                        folder.delete();
                        folder.mkdirs();
                    }
                }
                sendFile = new File(folder, "thumb.png");

                Log.d(TAG, "downloadPhoto:" + sendFile.getAbsolutePath());
                try {
                    sendFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    responseListener.onRequestFail(e);
                    return null;
                }

                try {
                    HttpsURLConnection urlConnection = getURLConnection(params[0], user_name);
                    downloadMap.put(taskID, urlConnection);
                    // These headers tell the account server whose photo is asked for and
                    // authenticate the request with the token, plus a JWT bearer token on JWT
                    // servers.
                    urlConnection.setRequestProperty("user_name", user_name);
                    urlConnection.setRequestProperty("token", token);
                    if (Tools.isJwtUrl(ServerConstant.SERVER_ACCOUNT_SYSTEM))
                        urlConnection.setRequestProperty("Authorization", "Bearer " + getJwtToken(user_name));
                    urlConnection.setRequestProperty("contact", contact);
                    urlConnection.setRequestProperty("file_type", String.valueOf(1));

                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();

                    responseCode = urlConnection.getResponseCode();

                    // A non-200 reply is only logged, leaving thumb.png empty. onPostExecute then
                    // reads it as an under-1 KB reply with no key.
                    if (responseCode != HttpsURLConnection.HTTP_OK) {
                        InputStream inputStream = urlConnection.getErrorStream();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        String line = "";
                        while ((line = bufferedReader.readLine()) != null) {
                            Log.d(TAG, line);
                        }
                        bufferedReader.close();
                    } else {
                        Log.d(TAG, "file length:" + urlConnection.getHeaderField("file_length"));
                        if (urlConnection.getHeaderField("file_length") != null) {
                            contentLength = Long.parseLong(urlConnection.getHeaderField("file_length"));
                            Log.d(TAG, "content length:" + contentLength);

                            InputStream inputStream = urlConnection.getInputStream();
                            InputStream bufferedInputStream = new BufferedInputStream(inputStream, 8192);

                            OutputStream outputStream = new FileOutputStream(sendFile);

                            try {
                                int count;
                                byte[] data = new byte[1024];
                                while ((count = bufferedInputStream.read(data)) != -1) {

                                    if (cancelList.contains(taskID)) {
                                        downloadMap.get(taskID).disconnect();
                                        Log.d(TAG, "download release");
                                        break;
                                    }

                                    outputStream.write(data, 0, count);
                                }

                                outputStream.flush();
                            } finally {
                                outputStream.close();
                                bufferedInputStream.close();
                            }
                        } else {

                            InputStream inputStream = urlConnection.getInputStream();
                            InputStream bufferedInputStream = new BufferedInputStream(inputStream, 8192);

                            OutputStream outputStream = new FileOutputStream(sendFile);

                            try {
                                int count;
                                byte data[] = new byte[1024];
                                while ((count = bufferedInputStream.read(data)) != -1) {

                                    if (cancelList.contains(taskID)) {
                                        downloadMap.get(taskID).disconnect();
                                        Log.d(TAG, "download release");
                                        break;
                                    }

                                    outputStream.write(data, 0, count);
                                }

                                outputStream.flush();
                            } finally {
                                outputStream.close();
                                bufferedInputStream.close();
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                if (cancelList.contains(taskID)) {
                    return null;
                }


                return sendFile;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            @Override
            protected void onPostExecute(File aFile) {

                if (aFile != null) {
                    // a small response holds the JSON with the storage key of the photo
                    if (aFile.length() < 1024) {
                        StringBuilder stringBuilder = new StringBuilder();
                        try {
                            BufferedReader bufferedReader = new BufferedReader(new FileReader(aFile));
                            String line;

                            while ((line = bufferedReader.readLine()) != null) {
                                stringBuilder.append(line).append('\n');
                            }

                            bufferedReader.close();
                            try {
                                // If no storage key comes out, the listener gets a
                                // FileNotFoundException; if parsing throws, it gets that
                                // exception.
                                AWSFileData fileData = DataManager.fromJson(new Gson(), stringBuilder.toString(), AWSFileData.class);
                                if (fileData != null && fileData.getAWSKey() != null) {

                                    // When the user asks for their own photo, the key is saved as
                                    // the account's thumb key; for a contact it goes to
                                    // onHeaderResponseListener.
                                    if (user_name.equals(contact)) {
                                        PreferenceUtil.getInstance().setThumbKey(account, fileData.getAWSKey());
                                    } else {
                                        if (onHeaderResponseListener != null) {
                                            onHeaderResponseListener.onKeyResponse(fileData.getAWSKey());
                                        }
                                    }

                                    String awsUrl = String.format(ServerConstant.SERVER_S3, ServerConstant.PHOTO_DOC) + fileData.getAWSKey();
                                    // The JSON reply is replaced by an empty file so the second
                                    // download writes the photo into the same thumb.png path.
                                    aFile.delete();
                                    aFile.createNewFile();
                                    downloadFileFromS3(taskID, responseListener, awsUrl, aFile, multipartProgressListener, account);
                                } else {
                                    responseListener.onRequestFail(new FileNotFoundException());
                                }
                                return;
                            } catch (Exception e) {
                                e.printStackTrace();
                                responseListener.onRequestFail(e);
                                return;
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            responseListener.onRequestFail(new FileNotFoundException());
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            responseListener.onRequestFail(new FileNotFoundException());
                            return;
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            responseListener.onRequestFail(new FileNotFoundException());
                            return;
                        }
                    }

                } else {
                    if (cancelList.contains(taskID)) {

                    } else {
                        responseListener.onRequestFail(new SocketTimeoutException());
                    }
                }
            }
        };

        // The first request goes to the account server, not to storage. Its URL is built only
        // here, after the task object.
        final String downloadUrl = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_PHOTO_DOWNLOAD;
        asyncTask.executeOnExecutor(com.cymevia.securecomm.ui2.view.util.Executors.getInstance(), downloadUrl);
        return taskID;
    }

    /**
     * Fetches a contact's photo by key from the PHOTO_DOC folder into "<contact>/temp.png" as an
     * Observable that emits the saved path. A contact name rejected by resolveInside throws inside
     * create and becomes onError.
     */
    public Observable<String> downloadPhotoByPhotoKey(String contact, String photoKey, String account) {
        return Observable.create(emitter -> {
            int taskID = atomID.incrementAndGet();
            String ext = ConstantUtil.getFilePath(account, "download");
            File extDir = secureCommApplication.getDir(ext, Context.MODE_PRIVATE);

            File folder = resolveInside(extDir, contact);
            if (!folder.exists()) {
                folder.mkdirs();
            } else if (!folder.isDirectory()) {
                if (folder.canWrite()) {
                    folder.delete();
                    folder.mkdirs();
                }
            }

            File downloadFile = new File(folder, "temp.png");

            AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object object) {
                    emitter.onNext((String) object);
                    emitter.onComplete();
                }

                @Override
                public void onRequestFail(Exception e) {
                    emitter.onError(e);
                }
            };

            String downloadUrl = String.format(ServerConstant.SERVER_S3, ServerConstant.PHOTO_DOC) + photoKey;
            // The old temp file is deleted and recreated empty before the download starts, so the
            // emitted path never points at an earlier photo.
            downloadFile.delete();
            downloadFile.createNewFile();
            downloadFileFromS3(taskID, listener, downloadUrl, downloadFile, null, account);
        });
    }

    /**
     * Same as downloadPhotoByPhotoKey for a group photo, using the group room id as the folder
     * name and the GROUP_PHOTO_DOC folder.
     */
    public Observable<String> downloadGroupPhotoByPhotoKey(long groupRoomId, String photoKey, String account) {
        return Observable.create(emitter -> {
            int taskID = atomID.incrementAndGet();
            String ext = ConstantUtil.getFilePath(account, "download");
            File extDir = secureCommApplication.getDir(ext, Context.MODE_PRIVATE);

            File folder = new File(extDir, String.valueOf(groupRoomId));
            if (!folder.exists()) {
                folder.mkdirs();
            } else if (!folder.isDirectory()) {
                if (folder.canWrite()) {
                    folder.delete();
                    folder.mkdirs();
                }
            }

            File downloadFile = new File(folder, "temp.png");

            AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object object) {
                    emitter.onNext((String) object);
                    emitter.onComplete();
                }

                @Override
                public void onRequestFail(Exception e) {
                    emitter.onError(e);
                }
            };

            String downloadUrl = String.format(ServerConstant.SERVER_S3, ServerConstant.GROUP_PHOTO_DOC) + photoKey;
            downloadFile.delete();
            downloadFile.createNewFile();
            downloadFileFromS3(taskID, listener, downloadUrl, downloadFile, null, account);
        });
    }

    /**
     * Downloads a group background from GROUP_PHOTO_DOC into the group's temp.png, the same path
     * downloadGroupPhotoByPhotoKey writes, so the two overwrite each other's file.
     */
    public Observable<String> downloadGroupBackgroundByKey(long groupRoomId, String backgroundKey, String account) {
        return Observable.create(emitter -> {
            int taskID = atomID.incrementAndGet();
            String ext = ConstantUtil.getFilePath(account, "download");
            File extDir = secureCommApplication.getDir(ext, Context.MODE_PRIVATE);

            File folder = new File(extDir, String.valueOf(groupRoomId));
            if (!folder.exists()) {
                folder.mkdirs();
            } else if (!folder.isDirectory()) {
                if (folder.canWrite()) {
                    folder.delete();
                    folder.mkdirs();
                }
            }

            File downloadFile = new File(folder, "temp.png");

            AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object object) {
                    emitter.onNext((String) object);
                    emitter.onComplete();
                }

                @Override
                public void onRequestFail(Exception e) {
                    emitter.onError(e);
                }
            };

            String downloadUrl = String.format(ServerConstant.SERVER_S3, ServerConstant.GROUP_PHOTO_DOC) + backgroundKey;
            downloadFile.delete();
            downloadFile.createNewFile();
            downloadFileFromS3(taskID, listener, downloadUrl, downloadFile, null, account);
        });
    }

    /**
     * Asks the account server to remove a group's photo, identified by the "chatroom" header. A
     * null body is reported as a NullPointerException named "response is null".
     */
    public void deleteGroupPhoto(AccountManager.OnResponseListener responseListener, String account, String device, long chatRoomId) {
        final FileUploadService fileUploadService = createRetrofit(false).create(FileUploadService.class);
        Map<String, String> header = HeaderUtil.getDefaultHeadersContainsJwt(account);
        header.put("token", device);
        header.put("user_name", account);
        header.put("chatroom", String.valueOf(chatRoomId));

        Call<DefaultData> call = fileUploadService.deleteGroupPhoto(header);
        call.enqueue(new Callback<DefaultData>() {
            @Override
            public void onResponse(Call<DefaultData> call, retrofit2.Response<DefaultData> response) {
                Log.d(TAG, "uploadFile:" + response.body());
                if (responseListener != null) {
                    if (response.body() != null) {
                        responseListener.onRequestSuccess(response.body());
                    } else {
                        responseListener.onRequestFail(new NullPointerException("response is null"));
                    }
                }
            }

            @Override
            public void onFailure(Call<DefaultData> call, Throwable t) {
                Log.e("Upload error:", t.getMessage());
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail((Exception) t);
                }
            }
        });
    }

    /**
     * Removes the user's photo with hand-built headers. The device header is "adphone" for
     * sub-accounts and "android" otherwise, and a JWT bearer token is added on JWT servers.
     */
    public void deletePhoto(AccountManager.OnResponseListener responseListener, String account, String device) {
        final FileUploadService fileUploadService = createRetrofit(false).create(FileUploadService.class);
        Map<String, String> map = new HashMap<>();
        map.put("client_ver", "2.9.11");
        map.put("auth_ver", ApiConstant.AUTH_VERSION);
        map.put("os_ver", VersionUtil.getBuildRelease());
        if (Tools.isSubAccount(account)) {
            map.put("device", "adphone");
        } else {
            map.put("device", "android");
        }
        map.put("device_model", "android");
        map.put("token", device);
        if(Tools.isJwtUrl(ServerConstant.SERVER_ACCOUNT_SYSTEM))
            map.put("Authorization", "Bearer " + getJwtToken(account));
        map.put("user_name", account);

        Call<DefaultData> call = fileUploadService.deletePhoto(map);
        call.enqueue(new Callback<DefaultData>() {
            @Override
            public void onResponse(Call<DefaultData> call, retrofit2.Response<DefaultData> response) {
                Log.d(TAG, "uploadFile:" + response.body().toString());
                if (responseListener != null) {
                    responseListener.onRequestSuccess(response.body());
                }
            }

            @Override
            public void onFailure(Call<DefaultData> call, Throwable t) {
                Log.e("Upload error:", t.getMessage());
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail((Exception) t);
                }
            }
        });
    }

    /**
     * Opens an HTTPS connection with a TLS context built on ApiTrustManager, a hostname check that
     * defers to the platform default and logs its result, Firebase instrumentation and the
     * standard client headers. Returns null on any exception, which the callers' own catch blocks
     * turn into a failed download.
     */
    private HttpsURLConnection getURLConnection(String url, Object account) {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{new ApiTrustManager(secureCommApplication)}, new SecureRandom());
            SSLSocketFactory NoSSLv3Factory = sc.getSocketFactory();


            HostnameVerifier hostnameVerifier = (hostname, sslSession) -> {
                HostnameVerifier hv =
                        HttpsURLConnection.getDefaultHostnameVerifier();
                boolean res = hv.verify(hostname, sslSession);
                Log.d(TAG, "host result:" + res);
                return res;
            };

            URL urlServer = new URL(url);

            // setDefaultSSLSocketFactory is process-wide, so each call also changes the factory
            // for HttpsURLConnections opened elsewhere afterwards.
            HttpsURLConnection.setDefaultSSLSocketFactory(NoSSLv3Factory);
            HttpsURLConnection urlConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(urlServer.openConnection());
            urlConnection.setHostnameVerifier(hostnameVerifier);

            // client_ver is the installed package's versionName; if the package lookup fails, the
            // header is sent empty.
            try {
                PackageManager packageManager = secureCommApplication.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(secureCommApplication.getPackageName(), 0);
                urlConnection.setRequestProperty("client_ver", packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                urlConnection.setRequestProperty("client_ver", "");
                e.printStackTrace();
            }
            urlConnection.setRequestProperty("auth_ver", ApiConstant.AUTH_VERSION);
            urlConnection.setRequestProperty("os_ver", VersionUtil.getBuildRelease());
            // Tools.isSubAccount decides the device header, as in deletePhoto.
            if (Tools.isSubAccount(account)) {
                urlConnection.setRequestProperty("device", "adphone");
            } else {
                urlConnection.setRequestProperty("device", "android");
            }
            urlConnection.setRequestProperty("device_model", "android");

            return urlConnection;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Times a full GET of url, from connect to the end of the body, with 5 s connect and read
     * timeouts. It emits exactly one SpentTimeBean and completes, never onError, so a caller can
     * compare several hosts by time.
     */
    public Observable<SpentTimeBean> s3SpeedTest(String url, String account) {

        return Observable.create(emitter -> {
            HttpsURLConnection connection = null;
            try {
                connection = getURLConnection(url, account);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestMethod("GET");

                // Timing starts before connect, so the handshake and connection setup count toward
                // the measured time.
                long start = System.currentTimeMillis();
                connection.connect();
                long spentTime;
                // a failed request counts as one year
                if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                    spentTime = 365 * 24 * 60 * 60 * 1000L;
                } else {
                    ByteStreams.toByteArray(connection.getInputStream());
                    long end = System.currentTimeMillis();
                    spentTime = end - start;
                }

                emitter.onNext(new SpentTimeBean(spentTime, url));
                emitter.onComplete();

            } catch (Exception e) {
                // An exception gets the same penalty as a non-200 reply: 365 × 24 × 60 × 60 × 1000
                // = 31,536,000,000 ms, which ranks the host last in any comparison by time.
                emitter.onNext(new SpentTimeBean(365 * 24 * 60 * 60 * 1000L, url));
                emitter.onComplete();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }

        });
    }

    /**
     * Tags each Volley request with TAG, so the queue can find all of this class's requests by
     * that tag.
     */
    private <T> void addToRequestQueue(com.android.volley.Request<T> req) {
        req.setTag(TAG);
        mRequestQueue.add(req);
    }

    /**
     * Uploads a group wallpaper with a "chatroom" header. Success passes only the returned key
     * string, not the whole FileData, and requires a key and status 1.
     */
    public void uploadGroupWallpaper(AccountManager.OnResponseListener responseListener, String account, String token, long chatRoomId, File uploadFile, MultipartProgressListener listener) {
        final FileUploadService fileUploadService = createRetrofit(false).create(FileUploadService.class);

        Map<String, String> headers = HeaderUtil.getDefaultHeadersContainsJwt(account);
        headers.put("token", token);
        headers.put("user_name", account);
        headers.put("chatroom", String.valueOf(chatRoomId));
        headers.put("file_type", String.valueOf(1));

        RequestBody requestFile = new ProgressRequestBody(MediaType.parse("application/octet-stream"), uploadFile, listener);

        MultipartBody.Part body = MultipartBody.Part.createFormData("upload_file", uploadFile.getName(), requestFile);

        Call<FileData> call = fileUploadService.uploadGroupWallpaper(headers, body);
        call.enqueue(new Callback<FileData>() {
            @Override
            public void onResponse(Call<FileData> call, retrofit2.Response<FileData> response) {
                Log.d(TAG, "uploadGroupWallpaper:" + response.body());
                try {
                    FileData fileData = response.body();
                    if (fileData != null && (fileData.getKey() != null) && fileData.getStatus() == 1) {
                        if (responseListener != null) {
                            responseListener.onRequestSuccess(fileData.getKey());
                        }
                    } else {
                        if (call.isCanceled() || responseListener == null) {

                        } else {
                            responseListener.onRequestFail(null);
                        }
                    }
                } catch (Exception e) {
                    // errors are reported to the listener
                    if (responseListener != null) {
                        responseListener.onRequestFail(e);
                    }
                }
            }

            @Override
            public void onFailure(Call<FileData> call, Throwable t) {
                Log.d("uploadGroupWallpaper error:", t.getMessage());
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail((Exception) t);
                }
            }
        });
    }

    /**
     * Deletes a group wallpaper through the deleteGroupPhoto service method, the same request
     * deleteGroupPhoto sends.
     */
    public void deleteGroupWallpaper(AccountManager.OnResponseListener responseListener, String account, String device, long chatRoomId) {
        final FileUploadService fileUploadService = createRetrofit(false).create(FileUploadService.class);
        Map<String, String> header = HeaderUtil.getDefaultHeadersContainsJwt(account);
        header.put("token", device);
        header.put("user_name", account);
        header.put("chatroom", String.valueOf(chatRoomId));

        Call<DefaultData> call = fileUploadService.deleteGroupPhoto(header);
        call.enqueue(new Callback<DefaultData>() {
            @Override
            public void onResponse(Call<DefaultData> call, retrofit2.Response<DefaultData> response) {
                Log.d(TAG, "deleteGroupWallpaper:" + response.body().toString());
                if (responseListener != null) {
                    responseListener.onRequestSuccess(response.body());
                }
            }

            @Override
            public void onFailure(Call<DefaultData> call, Throwable t) {
                Log.d("deleteGroupWallpaper error:", t.getMessage());
                if (call.isCanceled() || responseListener == null) {
                } else {
                    responseListener.onRequestFail((Exception) t);
                }
            }
        });
    }

    /**
     * Picks the bearer value for the v2 endpoints. On a JWT server a String account returns its
     * stored JWT, and a Long account id first maps to an account name through GlobalData. In every
     * other case, including an id with no known name, the base64 of device is returned.
     */
    public String getToken(Object account, String device) {
        // JWT servers use the stored JWT, others the base64 encoded token
        if (Tools.isJwtUrl(ServerConstant.SERVER_ACCOUNT_SYSTEM)) {
            if (account instanceof String) {
                return PreferenceUtil.getInstance().getJwtToken((String) account);
            }
            if (account instanceof Long) {
                String accountName = GlobalData.getAccountNameByAccountId((Long) account);
                if (!accountName.isEmpty()) {
                    return PreferenceUtil.getInstance().getJwtToken(accountName);
                }
                Log.d(TAG, "account name not found!!");
            }
        }
        // NO_WRAP keeps the result on one line for the header; for example, device "abc" gives
        // "YWJj".
        return Base64.encodeToString(device.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Same JWT lookup as getToken, without the server check or the device fallback. It returns an
     * empty string for other types or unknown ids.
     */
    public String getJwtToken(Object account) {
        if (account instanceof String) {
            return PreferenceUtil.getInstance().getJwtToken((String) account);
        }
        if (account instanceof Long) {
            String accountName = GlobalData.getAccountNameByAccountId((Long) account);
            if (!accountName.isEmpty()) {
                return PreferenceUtil.getInstance().getJwtToken(accountName);
            }
            Log.d(TAG, "account name not found!!");
        }
        return "";
    }

    /**
     * Response body that passes every read through a counting source, so the OnProgressListener
     * hears the running byte total, the content length and whether the end was reached.
     */
    private static class ProgressResponseBody extends ResponseBody {

        private final ResponseBody responseBody;
        private final OnProgressListener progressListener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody responseBody, OnProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }


        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The wrapped source is created once and reused, so repeated source() calls share one
            // running total.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        /**
         * Example: reads of 8192, 8192 and 1000 bytes of a 17384-byte body, then -1, give updates
         * (8192, 17384, false), (16384, 17384, false), (17384, 17384, false) and (17384, 17384,
         * true).
         */
        private Source source(Source source) {
            return new ForwardingSource(source) {
                long totalBytesRead = 0L;

                @Override
                public long read(@NotNull Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    if (progressListener != null) {
                        progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    }
                    return bytesRead;

                }
            };
        }
    }

    /**
     * Download progress callback used by getFile. It receives (-1, 0, false) before the request,
     * then running totals from ProgressResponseBody, with done true after the final read.
     */
    public interface OnProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Transfer progress: the download tasks pass bytes so far and an integer percent, while upload
     * bodies call it from ProgressRequestBody and ProgressMultiRequestBody.
     */
    public interface MultipartProgressListener {
        void transferred(long size, int process);
    }

    /**
     * Result callback for the safebox, note and getFile methods. Unlike
     * AccountManager.OnResponseListener, its failure carries a String, usually the response's
     * toString or the exception message.
     */
    public interface OnResponseListener {
        void onRequestSuccess(Object s);

        void onRequestFail(String error);
    }

}
