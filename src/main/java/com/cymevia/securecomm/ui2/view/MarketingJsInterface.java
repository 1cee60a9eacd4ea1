/*
 * Lets a game web page drive the app. Each exposed method takes a JSON string, or nothing, from
 * the page and then shows a dialog, closes the host screen with a result, opens a rules page, or
 * schedules a reminder. The four redirect methods differ only in the "PARAM_GO_PAGE" code, 0 to 3,
 * that they hand back to the caller before finishing. remindMe stores the requested time for each
 * account and schedules a notification only when that time changes and is still in the future.
 * When parsing fails, the methods do nothing visible, except showAlert, which then shows an empty
 * message.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.worker.RemindWorker;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Methods exposed to page JavaScript. The WebView calls them on a background thread, not the UI
 * thread, so the dialogs are shown through runOnUiThread. The context is cast to PlayGameActivity
 * or BaseActivity, so it must be one of those.
 */
public class MarketingJsInterface {
    /**
     * Keys the stored reminder time and is passed to the reminder worker.
     */
    private String account;
    private Context context;

    public MarketingJsInterface(Context context, String account) {
        this.context = context;
        this.account = account;
    }

    @JavascriptInterface
    public void closePage() {
        ((PlayGameActivity)context).finishWithAnimate();
    }

    @JavascriptInterface
    public void showAlert(String s) {
        // Stays empty if the argument is not JSON or has no "msg", so the dialog then has no text.
        String msg = "";

        try{
            JSONObject json = new JSONObject(s);
            msg = json.getString("msg");

        }catch (Exception e){

        }
        final String message = msg;
        ((Activity)context).runOnUiThread(() -> {
            AlertDialog.Builder builder= new AlertDialog.Builder(context);
            builder.setTitle("")
                    .setMessage(message)
                    .setPositiveButton(context.getResources().getString(R.string.btn_ok),null)
                    .show();
        });
    }

    @JavascriptInterface
    public void redirectToShare(String param) {
        Intent intent = new Intent();
        // Page code 0; the calling activity reads "PARAM_GO_PAGE" from the result intent to decide
        // where to go.
        intent.putExtra("PARAM_GO_PAGE", 0);
        ((BaseActivity)context).setResult(Activity.RESULT_OK, intent);
        ((BaseActivity)context).finish();
    }

    @JavascriptInterface
    public void redirectToMyPrize(String param) {
        Intent intent = new Intent();
        // Page code 1.
        intent.putExtra("PARAM_GO_PAGE", 1);
        ((BaseActivity)context).setResult(Activity.RESULT_OK, intent);
        ((BaseActivity)context).finish();
    }

    @JavascriptInterface
    public void redirectToMyCredit(String param) {
        Intent intent = new Intent();
        // Page code 2.
        intent.putExtra("PARAM_GO_PAGE", 2);
        ((BaseActivity)context).setResult(Activity.RESULT_OK, intent);
        ((BaseActivity)context).finish();
    }

    @JavascriptInterface
    public void redirectToMyPoint(String param) {
        Intent intent = new Intent();
        // Page code 3.
        intent.putExtra("PARAM_GO_PAGE", 3);
        ((BaseActivity)context).setResult(Activity.RESULT_OK, intent);
        ((BaseActivity)context).finish();
    }

    /**
     * Expects {"url": ...} and opens GameRulesActivity with that URL; if the JSON is invalid or
     * has no "url", nothing opens.
     */
    @JavascriptInterface
    public void redirectToInfo(String param) {
        try{
            JSONObject json = new JSONObject(param);
            String url = json.getString("url");

            Intent intent = new Intent(context, GameRulesActivity.class);
            intent.putExtra("PARAM_WEB_URL", url);
            ((BaseActivity)context).goActivity(intent);
        }catch (Exception e){
        }
    }

    /**
     * Has the same behaviour as redirectToInfo.
     */
    @JavascriptInterface
    public void openInfo(String param) {
        try{
            JSONObject json = new JSONObject(param);
            String url = json.getString("url");

            Intent intent = new Intent(context, GameRulesActivity.class);
            intent.putExtra("PARAM_WEB_URL", url);
            ((BaseActivity)context).goActivity(intent);
        }catch (Exception e){
        }
    }

    @JavascriptInterface
    public void remindMe(String s) {

        try{
            JSONObject json = new JSONObject(s);
            // An epoch time in milliseconds, since it is subtracted from System.currentTimeMillis
            // below.
            long time = json.getLong("time");

            //  check if the remind time is already set
            if(PreferenceUtil.getInstance().getLastGameRemind(account) != time){

                //  set the new remind time (remind must be future, else drop)
                PreferenceUtil.getInstance().setLastGameRemind(account, time);
                // Example: a time 60000 ms from now schedules the notification 60000 ms ahead. A
                // past time gives diffMs <= 0, so no work is queued, yet the time is still stored,
                // and repeating the same call will not retry.
                long diffMs = time - System.currentTimeMillis();

                if(diffMs > 0){
                    String dataType = "marketing_game_notification";
                    String msg = Tools.getMarketingDrawText(dataType);
                    // Input for RemindWorker. The sender is fixed, and both ids are -1 because no
                    // chat message is involved.
                    Data.Builder bdr = new Data.Builder();
                    bdr.putString("account", account);
                    bdr.putString("title", context.getString(R.string.app_name));
                    bdr.putString("text", msg);
                    bdr.putString("sender", "marketingService");
                    bdr.putLong("msgId", -1);
                    bdr.putLong("id", -1);
                    Data data = bdr.build();

                    OneTimeWorkRequest notification = new OneTimeWorkRequest.Builder(RemindWorker.class)
                            .setInputData(data)
                            .setInitialDelay(diffMs, TimeUnit.MILLISECONDS)
                            .build();

                    WorkManager.getInstance().enqueue(notification);
                }
            }

            // The confirmation dialog appears whenever "time" was parsed, even if the time was
            // unchanged or already past and no reminder was scheduled.
            String dataType = "marketing_game_notification_set";
            String msg = Tools.getMarketingDrawText(dataType);
            ((Activity)context).runOnUiThread(() -> {
                AlertDialog.Builder builder= new AlertDialog.Builder(context);
                builder.setTitle("")
                        .setMessage(msg)
                        .setPositiveButton(context.getResources().getString(R.string.btn_ok), null)
                        .show();
            });
        }catch (Exception e){

        }
    }
}
