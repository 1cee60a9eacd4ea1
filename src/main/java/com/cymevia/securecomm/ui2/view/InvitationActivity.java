/*
 * Shows a QR code that encodes a download address and lets the user share it as a PNG, either
 * through any app via a chooser or through the default SMS app. Each resume starts a worker thread
 * that encodes the address into the bitmap field and then posts it to the ImageView on the UI
 * thread. Both share paths compress that same bitmap into a file under external storage and hand
 * it out as a FileProvider content URI. The general path checks the storage permissions first,
 * while the SMS path targets one matching activity of the default SMS package.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.FontSizeUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InvitationActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "InvitationActivity";
    /**
     * Written by genCode on a worker thread and read on the UI thread by both share methods; it
     * stays null until the first encode finishes.
     */
    private Bitmap bitmap;
    ImageView imageQRCodeGen;

    private Button btnShare, btnSMS;
    private Toolbar toolbar;

    private int type = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invitation2);
        changeFontSize = false;

        // Must run before setEvent, which dereferences the buttons that initView looks up.
        initView();

        setEvent();
    }

    private void setEvent() {
        btnShare.setOnClickListener(this);
        btnSMS.setOnClickListener(this);
    }

    private void initView() {
        imageQRCodeGen = findViewById(R.id.imageQRCodeGen);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the toolbar's up arrow without the app icon; the press arrives in
        // onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnShare = findViewById(R.id.btnShare);
        btnSMS = findViewById(R.id.btnSMS);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btnSMS:
                shareWithSms();
                break;
            case R.id.btnShare:
                // shareTo writes the PNG to external storage, so both storage permissions are
                // needed; when either is missing, this tap only requests them with request code 0
                // and shares nothing.
                if (!PermissionUtil.checkPermission(InvitationActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE})) {
                    useOutsideApp = true;
                    PermissionUtil.askPermission(InvitationActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                } else {
                    shareTo();
                }
                break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow closes the screen the same way as the back key.
                finishWithAnimate();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Applies the stored font size preference to the menu items before the menu is built.
        FontSizeUtil.setTextSize(this, menu, PreferenceUtil.getInstance().getFontSize());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Encoding runs off the UI thread, and every resume encodes again and replaces the bitmap,
        // including a return from the share chooser.
        new Thread(this::genCode).start();
    }

    public void genCode() {
        File dir = this.getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
        if (!dir.exists()) {
            dir.mkdir();
        }
        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
        try {
            // 280 dp is scaled to pixels, so density 2.0 gives a 560 by 560 bitmap; the int cast
            // drops fractions, and density 1.5 gives 420.
            float with = 280;
            int w = (int) (with * getResources().getDisplayMetrics().density);
            int h = (int) (with * getResources().getDisplayMetrics().density);
            // The encoded content is the official web domain derived from the download link
            // resource, followed by the update path.
            bitmap = barcodeEncoder.encodeBitmap(ServerConstant.getOfficialWebDomain(getString(R.string.download_link)) + getString(R.string.update_path),
                    BarcodeFormat.QR_CODE, w, h);

            // The view may only be changed on the UI thread; the lambda reads the field when it
            // runs.
            runOnUiThread(() -> imageQRCodeGen.setImageBitmap(bitmap));
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    private void shareTo() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.info_invitation_1));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invotation_content));

        // The file is deleted first so that the shared PNG always shows the current bitmap; if the
        // delete fails, the old file is shared unchanged.
        File _root = Environment.getExternalStorageDirectory();
        File file = new File(_root, getString(R.string.link_qr_path));
        if (file.exists()) {
            file.delete();
        }
        if (!file.exists()) {
            FileOutputStream out = null;
            boolean written = false;
            try {
                out = new FileOutputStream(file);
                // PNG is lossless, so the quality argument has no effect. If bitmap is still null,
                // the NullPointerException is caught below and written stays false.
                written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Without a complete PNG, no share is started.
            if (!written) {
                return;
            }
        }

        // The authority must match a FileProvider declared for this package, and the file must lie
        // within that provider's configured paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(InvitationActivity.this, getPackageName() + ".fileprovider", file);
        // Lets the receiving app open the content URI without storage permission of its own.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_with)));
    }

    /**
     * share with sms
     */
    private void shareWithSms() {
        // Used only as a query template to list the activities that accept an image/png
        // ACTION_SEND.
        Intent intent_share = new Intent(Intent.ACTION_SEND);
        intent_share.setType("image/png");
        // Null when the device has no default SMS setting; then nothing is shared.
        String smsApp = getDefaultSmsPackage(this);
        if (smsApp == null)
            return;
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent_share, 0);
        if (resInfoList.isEmpty())
            return;

        List<Intent> targetSharedIntents = new ArrayList<>();
        Intent intent;
        for (ResolveInfo resInfo : resInfoList) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");

            ActivityInfo info = resInfo.activityInfo;
            // The match is a substring test on the package name, so any package whose name
            // contains smsApp also qualifies.
            if (!info.packageName.contains(smsApp)) {
                continue;
            }
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.info_invitation_1));
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invotation_content));

            File _root = Environment.getExternalStorageDirectory();
            File file = new File(_root, getString(R.string.link_qr_path));
            // Unlike shareTo, an existing file is reused as it is, so it may hold the image
            // written by an earlier share.
            if (!file.exists()) {
                FileOutputStream out = null;
                boolean written = false;
                try {
                    out = new FileOutputStream(file);
                    written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (!written) {
                    return;
                }
            }
            Uri uri = FileProvider.getUriForFile(InvitationActivity.this, getPackageName() + ".fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
            // Restricts the intent to this one package.
            intent.setPackage(info.packageName);
            targetSharedIntents.add(intent);
            // The loop stops at the first match, so the list holds at most one intent.
            break;
        }

        if (targetSharedIntents.isEmpty()) {
            return;
        }
        // The single intent becomes the chooser's target. After the remove the list is empty, so
        // the initial intents extra gets an empty array.
        Intent chooserIntent = Intent.createChooser(targetSharedIntents.remove(0), "Select app to share");
        if (chooserIntent == null) {
            return;
        }
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetSharedIntents.toArray(new Parcelable[]{}));
        try {
            goActivity(chooserIntent);
        } catch (ActivityNotFoundException ex) {
            // no activity can handle the chooser; nothing to share with
        }
    }

    /**
     * Reads the secure setting "sms_default_application" and returns null when it is absent. If
     * that package has a launch intent that resolves to an activity, the activity's package name
     * is returned; otherwise the raw setting value is returned, as in the case of a package with
     * no launcher activity.
     */
    public static final String getDefaultSmsPackage(Context paramContext) {
        final String smsApp = Settings.Secure.getString(paramContext.getContentResolver(), "sms_default_application");
        if (smsApp == null) {
            return null;
        }
        PackageManager packageManagerLaunchIntentForPackage = paramContext.getApplicationContext().getPackageManager();
        Intent launchIntent = packageManagerLaunchIntentForPackage.getLaunchIntentForPackage(smsApp);
        if (launchIntent == null) {
            return smsApp;
        }
        ResolveInfo resolveInfo = packageManagerLaunchIntentForPackage.resolveActivity(launchIntent, 0);
        return resolveInfo == null ? smsApp : resolveInfo.activityInfo.packageName;
    }

}
