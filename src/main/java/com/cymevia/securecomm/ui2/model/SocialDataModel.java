/*
 * Loads pages of social posts through AccountManager and sends like and unlike requests for a
 * post. Each fetch runs on the io scheduler and is observed on the Android main thread. The JSON
 * response is turned into PostBean objects by a fresh PostDataModel. The postBeanList field is
 * shared across calls: a failed fetch returns the last successfully converted list, or null if no
 * fetch has succeeded yet. Like and unlike requests are sent without waiting: their responses are
 * read and then dropped.
 */
package com.cymevia.securecomm.ui2.model;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.viewmodel.FindPeopleNearbyViewModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class SocialDataModel {
    private final static String TAG = FindPeopleNearbyViewModel.class.getSimpleName();
    private PostDataModel postDataModel;
    /**
     * Holds the result of the latest successful fetch on this instance; the error handlers deliver
     * it as their fallback.
     */
    private ArrayList<PostBean> postBeanList;

    public interface onDataReadyCallback {
        void onDataReady(ArrayList<PostBean> postBeanList, int status);
    }

    public interface onMarkLikeCallback {
        void onMarkIsLikeSuccess();
        void onMarkUnLikeSuccess();
    }

    /**
     * Requests posts for postId, using the token and account id stored for fromAccount. Only a
     * response with status 1 or an error reaches the callback.
     */
    public void getSocialPostAction(String fromAccount, long postId, onDataReadyCallback cb) {
        Log.d(TAG, "getSocialPostAction");

        // The counter starts at 0 and nothing here changes it, so every callback from this method
        // receives status 0.
        AtomicInteger state = new AtomicInteger();
        AccountManager.getInstance().getSocialPostList(
                fromAccount,
                PreferenceUtil.getInstance().getToken(fromAccount),
                PreferenceUtil.getInstance().getAccountId(fromAccount),
                postId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resultJson -> {
                    // Gson is used only to read the status field; the body is parsed again below
                    // with org.json for the converter.
                    JsonObject jsonObject = new JsonParser().parse(resultJson.toString()).getAsJsonObject();

                    // For any status other than 1, nothing is delivered: neither onDataReady nor
                    // the error handler runs, so the caller waits with no result.
                    if (jsonObject.get("status").getAsInt() == 1) {
                        String body = resultJson.toString();
                        // If org.json cannot parse the body, jsonObj stays null and null is passed
                        // to transferSocialData.
                        JSONObject jsonObj = null;
                        try {
                            jsonObj = new JSONObject(body);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A new converter is created for each successful response, and its list
                        // replaces the shared field before the callback runs.
                        postDataModel = new PostDataModel(fromAccount);
                        postBeanList = postDataModel.transferSocialData(jsonObj);

                        cb.onDataReady(postBeanList, state.get());
                    }

                }, throwable -> {
                    // The failure is printed and sent to Crashlytics. The caller then gets the
                    // previous list, which may be stale or null, still with status 0.
                    throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                    cb.onDataReady(postBeanList, state.get());
                });
    }

    /**
     * Same flow as getSocialPostAction, but the request is limited to the posts of userId.
     */
    public void getSocialUserPostAction(String fromAccount, long userId, long postId, onDataReadyCallback cb) {
        Log.d(TAG, "getSocialUserPostAction");

        AtomicInteger state = new AtomicInteger();
        AccountManager.getInstance().getSocialUserPostList(
                fromAccount,
                userId,
                PreferenceUtil.getInstance().getToken(fromAccount),
                PreferenceUtil.getInstance().getAccountId(fromAccount),
                postId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(resultJson -> {
                    JsonObject jsonObject = new JsonParser().parse(resultJson.toString()).getAsJsonObject();

                    if (jsonObject.get("status").getAsInt() == 1) {
                        String body = resultJson.toString();
                        JSONObject jsonObj = null;
                        try {
                            jsonObj = new JSONObject(body);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        postDataModel = new PostDataModel(fromAccount);
                        postBeanList = postDataModel.transferSocialData(jsonObj);

                        cb.onDataReady(postBeanList, state.get());
                    }

                }, throwable -> {
                    throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                    cb.onDataReady(postBeanList, state.get());
                });
    }

    /**
     * Sends a delete-like request for the post's note id; a note id of 0 returns at once with no
     * request. The accountId argument is used as the key to look up both the stored account id and
     * the token.
     */
    public void markUnLike(PostBean unreactedPostBean, String accountId) {
        if (unreactedPostBean.getNoteId() == 0) {
            return;
        }

        AccountManager.OnResponseListener OnResponseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object obj) {
                // The status is read and then discarded, and a missing key is swallowed, so the
                // caller is never told whether the unlike took effect.
                JSONObject jsonObj = (JSONObject)obj;
                try {
                    jsonObj.getInt("status");
                } catch (Exception e) {

                }
            }

            @Override
            public void onRequestFail(Exception e) {

            }
        };

        AccountManager.getInstance().deleteLike(
                OnResponseListener, PreferenceUtil.getInstance().getAccountId(accountId),
                PreferenceUtil.getInstance().getToken(accountId),
                unreactedPostBean.getNoteId());
    }

    /**
     * Mirror of markUnLike that calls postLike. A note id of 0 is skipped in the same way, and
     * both the response and any failure are ignored.
     */
    public void markIsLike(PostBean reactedPostBean, String accountId) {
        if (reactedPostBean.getNoteId() == 0) {
            return;
        }

        AccountManager.OnResponseListener OnResponseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object obj) {
                JSONObject jsonObj = (JSONObject)obj;
                try {
                    jsonObj.getInt("status");
                } catch (Exception e) {

                }
            }

            @Override
            public void onRequestFail(Exception e) {

            }
        };

        AccountManager.getInstance().postLike(
                OnResponseListener, PreferenceUtil.getInstance().getAccountId(accountId),
                PreferenceUtil.getInstance().getToken(accountId),
                reactedPostBean.getNoteId());

    }
}
