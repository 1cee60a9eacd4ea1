package com.cymevia.securecomm.api.account;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cymevia.securecomm.api.net.AccountManagerRequest;
import com.cymevia.securecomm.api.net.DownloadFileRequest;
import com.cymevia.securecomm.api.net.MultipartRequest;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;

import io.reactivex.rxjava3.core.Observable;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONObject;

/**
 * Builds the marketing, KYC, mission and upload calls as cold Observables. Each subscription
 * creates and queues a new Volley request. On success it emits exactly one JSONObject and then
 * completes; on failure it emits the Volley error instead.
 */
public class AccountManager {
    private static final String TAG;

    //point
    private static String URL_MARKETING_POINT_TRANSACTION;
    private static String URL_MARKETING_CREDIT_INFORMATION;
    private static String URL_MARKETING_CREDIT_LOG;
    //KYC
    private static String URL_MARKETING_CREDIT_EXPORT;
    private static String URL_MARKETING_CREDIT_EXPORT_DETAIL;
    private static String URL_MARKETING_USER_AUTH;
    //share
    private static String URL_MARKETING_ACTIVITY_SHARE;
    private static String URL_MARKETING_MARK_VOUCHER_STATUS;
    //upload
    private static String URL_MARKETING_FILE_UPLOAD_PRESIGNED_LINK;
    private static String URL_MARKETING_ACTIVITY_I18N;

    private static String URL_MARKETING_MISSION_TODAY;

    private static String URL_MARKETING_MISSION_LOG;
    private static String URL_MARKETING_MISSION_COMPLETE;
    private static String URL_MARKETING_COUPON_EXCHANGE;


    private static String URL_KANBAN_FILE_UPLOAD_PRESIGNED_LINK;

    /**
     * 发起积分转账
     */

    public Observable<JSONObject> marketingDoPointTransaction(String userId, String token, String receiver, long amount) {
        // The URL is built inside create, so ServerConstant.SERVER_ACCOUNT_SYSTEM is read at
        // subscribe time, not when the Observable is made. Resubscribing picks up any change to
        // it.
        return Observable.create(observable -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_POINT_TRANSACTION;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingDoPointTransaction:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "marketingDoPointTransaction error:" + error.toString());
                observable.onError(error);
            };
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("receiver", receiver);
                jsonObject.put("amount", amount);
                // The uuid is looked up per userId from PreferenceUtil, so different accounts on
                // one device send different values.
                jsonObject.put("uuid", PreferenceUtil.getInstance().getUUID(userId));
            } catch (Exception e) {

            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url,
                        jsonObject, listener,
                        errorListener, null, userId, token);
                // Volley's DefaultRetryPolicy adds timeout times multiplier after each timeout.
                // With a multiplier of 1 the timeout doubles: 5000, 10000, 20000 and 40000 ms, so
                // up to 4 attempts. A retry resends this same POST body.
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 获取积分余额
     */

    public Observable<JSONObject> marketingGetCreditBalance(String userId, String token) {
        return Observable.create(observable -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_CREDIT_INFORMATION;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingGetCreditBalance:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "marketingGetCreditBalance error:" + error.toString());
                observable.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url,
                        null, listener,
                        errorListener, null, userId, token);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 查询积分日志
     * 负数 id 时不带 id 参数
     */
    public Observable<JSONObject> marketingGetCreditLog(String userId, String token, long id) {
        return Observable.create(observable -> {
            String url;
            // Any negative id, for example -1, asks for the log with no id parameter. Zero and
            // positive ids are appended as "?id=".
            if (id < 0) {
                url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_CREDIT_LOG;
            } else {
                url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_CREDIT_LOG + "?id=" + id;
            }

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingGetCreditLog:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "marketingGetCreditLog error:" + error.toString());
                observable.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url,
                        null, listener,
                        errorListener, null, userId, token);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 申请兑换
     */
    public Observable<JSONObject> marketingDoCreditExport(String userId, String token, long amount, long authId, String uuid) {
        return Observable.create(observable -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_CREDIT_EXPORT;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingDoCreditExport:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "marketingDoCreditExport error:" + error.toString());
                observable.onError(error);
            };
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("amount", amount);
                // Unlike the transfer, share and mission calls, the uuid here comes from the
                // caller rather than from PreferenceUtil.
                jsonObject.put("uuid", uuid);
                jsonObject.put("authId", authId);
            } catch (Exception e) {

            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url,
                        jsonObject, listener,
                        errorListener, null, userId, token);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 获取兑换详情
     */
    public Observable<JSONObject> marketingGetExportDetail(String userId, String token, long applyId) {
        return Observable.create(observable -> {
            // applyId is always appended, with no check for negative values, unlike the credit log
            // call.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_CREDIT_EXPORT_DETAIL + "?applyId=" + applyId;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingGetExportDetail:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "marketingGetExportDetail:" + error.toString());
                observable.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url,
                        null, listener,
                        errorListener, null, userId, token);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * KYC认证申请
     */
    public Observable<JSONObject> marketingInsertUserAuth(String userId, String token, String realName,
                                                          String bankCode,
                                                          String bankAccount,
                                                          String bankDep,
                                                          String idFront,
                                                          String idBack,
                                                          String idNumber,
                                                          String address,
                                                          String birthday) {
        return Observable.create(observable -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_USER_AUTH;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingInsertUserAuth:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "marketingInsertUserAuth error:" + error.toString());
                observable.onError(error);
            };

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("realName", realName);
                jsonObject.put("bankCode", bankCode);
                jsonObject.put("bankAccount", bankAccount);
                jsonObject.put("bankDep", bankDep);
                jsonObject.put("idFront", idFront);
                jsonObject.put("idBack", idBack);
                jsonObject.put("idNumber", idNumber);
                jsonObject.put("address", address);
                jsonObject.put("birthday", birthday);
            } catch (Exception e) {

            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url,
                        jsonObject, listener,
                        errorListener, null, userId, token);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 获取KYC认证记录
     */
    public Observable<JSONObject> marketingGetUserAuth(String userId, String token) {
        return Observable.create(observable -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_USER_AUTH;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingGetUserAuth:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "marketingGetUserAuth error:" + error.toString());
                observable.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url,
                        null, listener,
                        errorListener, null, userId, token);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 分享活动
     */
    public Observable<JSONObject> marketingShareActivity(String userId, String token, String referralCode) {
        return Observable.create(observable -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_ACTIVITY_SHARE;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingShareActivity:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "marketingShareActivity error:" + error.toString());
                observable.onError(error);
            };
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("referralCode", referralCode);
                jsonObject.put("uuid", PreferenceUtil.getInstance().getUUID(userId));
            } catch (Exception e) {

            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url,
                        jsonObject, listener,
                        errorListener, null, userId, token);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 标记兑换券使用状态
     */
    public Observable<JSONObject> marketingMarkVoucherStatus(String userId, String token, long prizeStoreId, long status) {
        return Observable.create(observable -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_MARK_VOUCHER_STATUS;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingMarkVoucherStatus:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "marketingMarkVoucherStatus error:" + error.toString());
                observable.onError(error);
            };

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("prizeStoreId", prizeStoreId);
                // status is sent as a long, exactly as passed, with no range check on this side.
                jsonObject.put("status", status);
            } catch (Exception e) {

            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url,
                        jsonObject, listener,
                        errorListener, null, userId, token);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> getIdCardPresignedLink(long id, String token, int type, String fileName) {
        return Observable.create(observable -> {
            // The format arguments are id, type, fileName in that order, so the pattern's
            // placeholders must take them in that order. fileName is inserted exactly as given.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_MARKETING_FILE_UPLOAD_PRESIGNED_LINK, id, type, fileName);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getIdCardPresignedLink:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "getIdCardPresignedLink error:" + error.toString());
                observable.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url,
                        null, listener, errorListener, token, Long.valueOf(id));
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> getKanbanFilePresignedLink(long id, String token, int type) {
        return Observable.create(observable -> {
            // The pattern takes only id and type, in that order. No file name is sent.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_FILE_UPLOAD_PRESIGNED_LINK, id, type);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getKanbanFilePresignedLink:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "getKanbanFilePresignedLink error:" + error.toString());
                observable.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url,
                        null, listener, errorListener, token, Long.valueOf(id));
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    public Observable<JSONObject> marketingMissionToday(String userId, String token) {
        return Observable.create(observable -> {
            // The URL is built at subscribe time. switchLink is later given this exact string, not
            // a freshly read base address.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_MISSION_TODAY;
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingMissionToday response:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                // networkResponse is null when no HTTP response arrived, for example after a
                // timeout or a failed connection. In that case the status is logged as the text
                // "null".
                String status = "null";
                if (error.networkResponse != null) {
                    status = String.valueOf(error.networkResponse.statusCode);
                }
                Log.d(TAG, "marketingMissionToday error:" + error.toString() + ", statusCode:" + status);
                // switchLink runs on every error, including ones that carry an HTTP status, and
                // always before subscribers receive onError. It receives the full URL this request
                // used.
                ServerConstant.switchLink(url);
                observable.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url,
                        null, listener, errorListener, null, userId, token);
                // The request is logged after construction but before the retry policy is set and
                // before it is queued.
                Log.d(TAG, "marketingMissionToday request:" + request.toString());
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> marketingMissionLog(String userId, String token, long missionId) {
        return Observable.create(observable -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_MISSION_LOG;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingMissionLog response:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                String status = "null";
                if (error.networkResponse != null) {
                    status = String.valueOf(error.networkResponse.statusCode);
                }
                Log.d(TAG, "marketingMissionLog error:" + error.toString() + ", statusCode:" + status);
                // Same ordering as the other mission calls: switchLink runs first with this
                // request's URL, then the error is passed on.
                ServerConstant.switchLink(url);
                observable.onError(error);
            };

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("missionId", missionId);
                jsonObject.put("uuid", PreferenceUtil.getInstance().getUUID(userId));
            } catch (Exception e) {

            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url,
                        jsonObject, listener,
                        errorListener, null, userId, token);
                Log.d(TAG, "marketingMissionLog request:" + request.toString());

                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> marketingMissionComplete(String userId, String token, long taskId) {
        return Observable.create(observable -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_MISSION_COMPLETE;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingMissionComplete response:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                String status = "null";
                if (error.networkResponse != null) {
                    status = String.valueOf(error.networkResponse.statusCode);
                }
                Log.d(TAG, "marketingMissionComplete error:" + error.toString() + ", statusCode:" + status);
                // Same ordering as the other mission calls: switchLink runs first with this
                // request's URL, then the error is passed on.
                ServerConstant.switchLink(url);
                observable.onError(error);
            };

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("taskId", taskId);
                jsonObject.put("uuid", PreferenceUtil.getInstance().getUUID(userId));
            } catch (Exception e) {

            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url,
                        jsonObject, listener,
                        errorListener, null, userId, token);
                Log.d(TAG, "marketingMissionComplete request:" + request.toString());

                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> marketingCouponExchange(String userName, String token, String code) {
        return Observable.create(observable -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_COUPON_EXCHANGE;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingCouponExchange response:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                String status = "null";
                if (error.networkResponse != null) {
                    status = String.valueOf(error.networkResponse.statusCode);
                }
                Log.d(TAG, "marketingCouponExchange error:" + error.toString() + ", statusCode:" + status);
                // Same ordering as the other mission calls: switchLink runs first with this
                // request's URL, then the error is passed on.
                ServerConstant.switchLink(url);
                observable.onError(error);
            };

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("code", code);
                // userName does three jobs here. It is a body field, the key for the uuid lookup,
                // and the identity handed to the request.
                jsonObject.put("userName", userName);
                jsonObject.put("uuid", PreferenceUtil.getInstance().getUUID(userName));
            } catch (Exception e) {

            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url,
                        jsonObject, listener,
                        errorListener, null, userName, token);
                Log.d(TAG, "marketingCouponExchange request:" + request.toString());

                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * 通过预签名链接以 multipart 表单上传文件
     */
    public Observable<JSONObject> uploadFileByPresignedLink(String url, JSONObject urlFields, String uploadFilePath) {
        // The url comes from the caller and is used unchanged. SERVER_ACCOUNT_SYSTEM is not
        // prefixed here.
        return Observable.create(observable -> {

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "uploadFileByPresignedLink:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "uploadFileByPresignedLink error:" + error.toString());
                observable.onError(error);
            };

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // BROWSER_COMPATIBLE writes each part the way an HTML form post does, with just
            // Content-Disposition and Content-Type headers.
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // Only "acl" is optional. The other fields are read with getString, which throws when
            // a key is absent. Observable.create passes that exception to onError, so no request
            // is sent.
            if (urlFields.has("acl")) {
                builder.addTextBody("acl", urlFields.getString("acl"));
            }
            builder.addTextBody("key", urlFields.getString("key"));
            builder.addTextBody("bucket", urlFields.getString("bucket"));
            builder.addTextBody("X-Amz-Algorithm", urlFields.getString("X-Amz-Algorithm"));
            builder.addTextBody("X-Amz-Credential", urlFields.getString("X-Amz-Credential"));
            builder.addTextBody("X-Amz-Date", urlFields.getString("X-Amz-Date"));
            builder.addTextBody("Policy", urlFields.getString("Policy"));
            builder.addTextBody("X-Amz-Signature", urlFields.getString("X-Amz-Signature"));
            // The file part is added after every text field. Amazon S3 POST uploads ignore form
            // fields that come after the file, so any new field must be added above this line.
            builder.addBinaryBody("file", new File(uploadFilePath));
            HttpEntity multiPartEntity = builder.build();
            // Only the request construction and queueing are inside this try. A missing form field
            // has already failed in the lines above it.
            try {
                MultipartRequest request = new MultipartRequest(url, listener,
                        errorListener, multiPartEntity, urlFields.getString("key"));
                // The upload waits longer than the JSON calls. Attempts time out at 30000, 60000
                // and 120000 ms, which is 3 attempts in total.
                request.setRetryPolicy(new DefaultRetryPolicy(30000, 2, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<byte[]> downloadFile(String url) {
        return Observable.create(observable -> {
            Response.Listener<byte[]> listener = response -> {
                Log.d(TAG, "downloadFile:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "downloadFile error:" + error.toString());
                observable.onError(error);
            };

            try {
                // No retry policy is set here, so whatever default DownloadFileRequest has
                // applies. The whole body is emitted as a single byte array.
                DownloadFileRequest fileRequest = new DownloadFileRequest(Request.Method.GET, url, listener, errorListener, null);
                addToRequestQueue(fileRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> getLinkByI18n() {
        return Observable.create(observable -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_ACTIVITY_I18N;

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "getLinkByI18n:" + response);
                observable.onNext(response);
                observable.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "getLinkByI18n error:" + error.toString());
                observable.onError(error);
            };

            try {
                // This is a plain JsonObjectRequest, so it carries no userId or token. It is the
                // only JSON call in this class that does not go through AccountManagerRequest.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url,
                        null, listener,
                        errorListener);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
