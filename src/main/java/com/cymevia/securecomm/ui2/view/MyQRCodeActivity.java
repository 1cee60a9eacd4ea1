/*
 * Shows the account's invite QR code and a share button. Each resume first draws the code from the
 * token saved in preferences, then asks the server for the current token on an IO thread; if the
 * server's token differs, it is saved and the code is redrawn on the main thread. The request is
 * held in qrTokenDisposable and disposed on pause, so a reply arriving after the screen leaves is
 * dropped. getContent builds the same text for the QR image and for the shared link, so both carry
 * the stored token.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.QRCodeUtil;

import org.json.JSONObject;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The user's own add-contact QR code. The code is drawn from the stored token at once and again
 * when the server holds a newer token; it can be shared as a link.
 */
public class MyQRCodeActivity extends BaseActivity {
    private static final String TAG = MyQRCodeActivity.class.getSimpleName();

    Toolbar toolbar;
    ImageView imageQRCodeGen;
    TextView textAccountName;
    private Disposable qrTokenDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_qrcode);

        toolbar = findViewById(R.id.toolbar);
        imageQRCodeGen = findViewById(R.id.imageQRCodeGen);
        textAccountName = findViewById(R.id.textAccountName);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.item_invite_by_link_qrcode);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String nickName = PreferenceUtil.getInstance().getNickName(account);
        // Falls back to the account itself when the stored nickname is empty.
        textAccountName.setText(nickName.isEmpty() ? account : nickName);
        findViewById(R.id.btnShare).setOnClickListener(v -> shareLink());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drawing before the request lets the stored code appear at once, even when the network
        // call is slow or fails.
        genCode();
        getQRCodeToken();
    }

    @Override
    protected void onPause() {
        if (qrTokenDisposable != null) {
            qrTokenDisposable.dispose();
            // Nulled after disposing so a later pause does not dispose the same subscription
            // again.
            qrTokenDisposable = null;
        }
        super.onPause();
    }

    private String getContent() {
        return QRCodeUtil.getFinalContent(QRCodeUtil.getSelfInviteContent(
                String.valueOf(PreferenceUtil.getInstance().getAccountId(account)),
                PreferenceUtil.getInstance().getQRCodeToken(account),
                getString(R.string.download_letstalk), getString(R.string.open_and_join_letstalk)));
    }

    private void genCode() {
        try {
            // 280 dp converted to pixels; at a density of 3.0 this gives an 840 by 840 bitmap.
            int size = (int) (280 * getResources().getDisplayMetrics().density);
            Bitmap bitmap = new BarcodeEncoder().encodeBitmap(getContent(), BarcodeFormat.QR_CODE, size, size);
            imageQRCodeGen.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the code when the server's token differs from the stored one.
     */
    private void getQRCodeToken() {
        qrTokenDisposable = AccountManager.getInstance().getQrcodeFriend(
                        PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    int status = jsonObject.getInt("status");
                    // Status 1 counts as success, and any other status is passed to
                    // showErrorToast. A JSONException from a missing key inside this consumer
                    // reaches the error consumer, which hands it to handleErrorLog.
                    if (status == 1) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String token = data.getString("token");
                        // Redrawing only when the token changed avoids re-encoding the same bitmap
                        // on every resume.
                        if (!token.equals(PreferenceUtil.getInstance().getQRCodeToken(account))) {
                            PreferenceUtil.getInstance().setQRCodeToken(account, token);
                            genCode();
                        }
                    } else {
                        showErrorToast(status);
                    }
                }, throwable -> handleErrorLog(throwable));
    }

    private void shareLink() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getContent());
        // Marks the chooser as an outside app before it starts.
        useOutsideApp = true;
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }
}
