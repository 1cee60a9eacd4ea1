/*
 * Fetches sticker data for an account through AccountManager and stores it: per-language keyword
 * lists and versions in PreferenceUtil, the catalogue and owned stickers in GlobalData. Keyword
 * and owned-sticker requests are RxJava streams run on the io scheduler, with results handled on
 * the single scheduler. The catalogue request uses Volley listeners and parses each response on a
 * new thread. It uses isBusy and needUpdate so that calls made during a request collapse into one
 * follow-up request. Handlers act only when the response status is 1.
 */
package com.cymevia.securecomm.api.account;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.VolleyErrorListener;
import com.cymevia.securecomm.db.data.StickerInfoBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickerManager {
    private static final String TAG = StickerManager.class.getName();
    private static StickerManager instance = null;

    /**
     * Each call constructs a new manager with both flags false and replaces the stored instance.
     */
    public static StickerManager getInstance(SecureCommApplication secureCommApplication) {
        instance = new StickerManager(secureCommApplication);
        return instance;
    }
    private SecureCommApplication secureCommApplication = null;
    /**
     * True from the start of a catalogue request until its response is handled or its error is
     * reported.
     */
    private boolean isBusy = false;
    /**
     * Set by calls that arrive during a request; however many arrive, the response thread runs
     * just one follow-up.
     */
    private boolean needUpdate = false;

    private StickerManager(SecureCommApplication secureCommApplication) {
        this.secureCommApplication = secureCommApplication;
        this.needUpdate = false;
        this.isBusy = false;
    }

    /**
     * When Tools.getStickerKeywordLanguage returns something other than STICKER_LANGUAGE_EN, both
     * languages are requested; otherwise only one request is sent.
     */
    public void getStickerKeywords(String account) {
        String languageArray = Tools.getStickerKeywordLanguage();
        getStickerKeywords(account, languageArray);
        if (!languageArray.equals(Tools.STICKER_LANGUAGE_EN))
            getStickerKeywords(account,  Tools.STICKER_LANGUAGE_EN);
    }
    public void getStickerKeywords(String account, String languageArray) {
        // The stored version for this language is sent; 0 means no list is cached.
        long keywordVersion = PreferenceUtil.getInstance().getStickerKeywordVersion(languageArray);
        AccountManager.getInstance()
                .getStickerKeywords(account, PreferenceUtil.getInstance().getToken(account),
                        keywordVersion, languageArray)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(response -> {
                    try {
                        int status = response.getInt("status");
                        // Other statuses, a missing package key or an empty package leave the
                        // cache and the version unchanged.
                        if (status == 1) {
                            if (response.has("package")) {
                                JSONArray package_sticker = response.getJSONArray("package");
                                long keyword_version = response.getLong("lastVersion");
                                if(package_sticker.length() > 0){
                                    // With no cached list, the package is stored whole along with
                                    // lastVersion. With a cached list, any non-empty package
                                    // triggers a full reload. Example: the stored version is 5 and
                                    // the server returns two entries with lastVersion 7; the
                                    // version becomes 0, the repeat request sends 0, and its
                                    // package is cached with version 7.
                                    if(keywordVersion == 0){
                                        PreferenceUtil.getInstance().setCacheStickerKeyword(languageArray, package_sticker.toString());
                                        Log.d(TAG, languageArray + " keywordVersion:" + keyword_version);
                                        PreferenceUtil.getInstance().setStickerKeywordVersion(languageArray, keyword_version);
                                    }else{
                                        // Reset the cached version and fetch the full keyword list again
                                        Log.d(TAG, languageArray + " Replace Sticker Keyword");
                                        PreferenceUtil.getInstance().setStickerKeywordVersion(languageArray, 0);
                                        // If the repeat request gets an empty package, the stored
                                        // version stays 0.
                                        getStickerKeywords(account, languageArray);
                                    }
                                }
                            }
                        }

                    } catch (JSONException e) {
                        Log.d(TAG, "getStickerKeywords response json error :" + e);
                    }
                }, Throwable::printStackTrace);
    }


    public void getStickersInfo() {
        if(isBusy) {
            needUpdate = true;
            return;
        }
        String account = PreferenceUtil.getInstance().getMainAccount();
        // With no application, or with a main account id of 0, nothing is sent and isBusy stays
        // false.
        if (secureCommApplication != null && PreferenceUtil.getInstance().getAccountId(account) != 0) {
            isBusy = true;
            needUpdate = false;
            Response.Listener<JSONObject> reseponseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    new Thread(() -> {
                        Log.d(TAG, "getStickersInfo:" + response);
                        try {
                            int status = response.getInt("status");
                            if (status == 1) {
                                // A missing products or order array throws and skips the rest of
                                // this branch; the flags below are still reset.
                                String products = response.getJSONArray("products").toString();
                                String order = response.getJSONArray("order").toString();
                                StickerInfoBean stickerInfoBean = new StickerInfoBean(products, order);
                                if (secureCommApplication != null) {
                                    GlobalData.updateStickerInfo(secureCommApplication, stickerInfoBean);
                                }
                                // Default products become the user's order only when the order
                                // list is empty, but the account is marked initialised whenever
                                // defaultProducts is present. Without it the flag stays false and
                                // a later response tries again.
                                if (!PreferenceUtil.getInstance().getHasInitSticker(account)) {
                                    if (response.has("defaultProducts")) {
                                        if (GlobalData.getInstance(account).getMyOrderList().size() == 0) {
                                            String defaultProducts = response.getJSONArray("defaultProducts").toString();
                                            PreferenceUtil.getInstance().setMyStickerOrder(account, defaultProducts);
                                            GlobalData.getInstance(account).loadMyOrderList();
                                        }
                                        PreferenceUtil.getInstance().setHasInitSticker(account, true);
                                    }


                                }
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "getStickersInfo response json error :" + e);
                        }

                        // The busy flag is cleared. A call made during the request also clears
                        // needUpdate and starts one fresh request with the current state.
                        isBusy = false;
                        if (needUpdate) {
                            needUpdate = false;
                            getStickersInfo();
                        }
                    }).start();


                }
            };

            VolleyErrorListener volleyErrorListener = new VolleyErrorListener(secureCommApplication) {
                @Override
                public void receiveErrorResponse(VolleyError volleyError) {
                    Log.d(TAG, "getStickersInfo receiveErrorResponse");
                    // Only isBusy is cleared here; a pending needUpdate is cleared by the next
                    // call when its request starts.
                    isBusy = false;
                }

                @Override
                public void noNetworkHandle() {

                }
            };
            // Passes the last version from the stored StickerInfoBean along with the account id
            // and token.
            AccountManager.getInstance().getStickersInfo(PreferenceUtil.getInstance().getAccountId(account),
                    PreferenceUtil.getInstance().getToken(account),
                    GlobalData.getStickerInfoBean(secureCommApplication).getLastVersion(),
                    reseponseListener, volleyErrorListener);
        }
    }
    // Loads the stickers the user owns
    public void getStickerMine(String account) {
        // On status 1 the products array goes to GlobalData for the account; other statuses are
        // ignored and JSON errors are only logged.
        AccountManager.getInstance()
                .getStickerMine(account, PreferenceUtil.getInstance().getToken(account))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(response -> {
                    try {
                        int status = response.getInt("status");
                        if (status == 1) {
                            JSONArray products = response.getJSONArray("products");
                            GlobalData.getInstance(account).saveStickerMine(products);
                        }

                    } catch (JSONException e) {
                        Log.d(TAG, "getStickerKeywords response json error :" + e);
                    }
                }, Throwable::printStackTrace);
    }

    /**
     * Callback pair that takes the response as a plain Object on success or the Exception on
     * failure.
     */
    public interface OnResponseListener {
        void onRequestSuccess(Object response);

        void onRequestFail(Exception e);
    }

}
