/*
 * Shows a group's invite QR code beside the group photo, lets any member save it to the photo
 * album, and lets admins request a new invite token. onCreate reads the group from the intent
 * extras and wires the two buttons. onResume then encodes the code on a worker thread through
 * genCode. refreshQRCodeToken posts to the server, stores the returned token in the database and
 * in the group object, and re-encodes. Saving writes the bitmap to a private temp directory,
 * copies it to the album and broadcasts a media scan.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.view.util.QRCodeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GroupQRCodeActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "GroupQRCodeActivity";
    private Context mContext;
    Toolbar toolbar;
    ImageView imageQRCodeGen, imageQRCodeProfile;
    /**
     * Stays null when the intent has no extras, yet genCode and refreshQRCodeToken dereference it,
     * so callers must pass the "PARAM_GROUP_INFO" extra.
     */
    private GroupInfo groupInfo = null;
    /**
     * Last encoded code, written by genCode on whatever thread calls it and read by onClick; it is
     * null until the first encode finishes.
     */
    private Bitmap mQrCodeBitmap;
    private ViewGroup frameSaveQRCode, frameUpdateQRCode;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_qrcode);
        mContext = this;

        toolbar = findViewById(R.id.toolbar);
        imageQRCodeGen = findViewById(R.id.imageQRCodeGen);
        imageQRCodeProfile = findViewById(R.id.imageQRCodeProfile);

        if (getIntent().getExtras() != null)
            groupInfo = getIntent().getExtras().getParcelable("PARAM_GROUP_INFO");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        frameSaveQRCode =  findViewById(R.id.frameSaveQRCode);
        frameSaveQRCode.setOnClickListener(this);

        frameUpdateQRCode =  findViewById(R.id.frameUpdateQRCode);
        frameUpdateQRCode.setOnClickListener(this);
        // The refresh button is shown only when Tools.isAdmin accepts this group for the inherited
        // account field.
        frameUpdateQRCode.setVisibility(Tools.isAdmin(groupInfo, account) ? View.VISIBLE : View.GONE);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Encoding runs off the main thread; doing it on each resume redraws the code from the
        // group's current token.
        new Thread(this::genCode).start();
    }


    /**
     * Asks the server for a new group invite token with the stored account id and session token,
     * and shows a progress dialog until a reply or error arrives.
     */
    private void refreshQRCodeToken(){
        showProgressDialog();
        AccountManager.getInstance().postQrcodeChatroom(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), groupInfo.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // A status of 1 means success; any other status is passed to showErrorToast.
                    if (result.getInt("status") == 1) {
                        String token = result.getJSONObject("data").getString("token");
                        // The token goes to the database and to the in-memory group, so both a
                        // reopened screen and the immediate re-encode use it.
                        SecureCommDBManager.getInstance(account).updateGroupQRCodeToken(groupInfo.getId(), token);
                        groupInfo.setQRCodeToken(token);
                        // Here genCode runs on the main thread because results are observed there,
                        // so its runOnUiThread block executes at once.
                        genCode();
                    } else {
                        showErrorToast(result.getInt("status"));
                    }

                    hideProgressDialog();
                },
                e -> {
                    // Network or JSON parsing failures hide the dialog, show a generic error and
                    // are reported to Crashlytics.
                    hideProgressDialog();
                    showErrorToast();
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                });
    }

    /**
     * Encodes the invite content into a square QR bitmap, stores it in mQrCodeBitmap, then shows
     * it with the group photo overlay on the UI thread.
     */
    public void genCode() {
        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
        try {
            // The 280 dp side is converted to pixels and truncated; at density 2.625 this gives
            // 735 px, at density 2.0 it gives 560 px.
            int width = (int) (280 * getResources().getDisplayMetrics().density);
            int height = (int) (280 * getResources().getDisplayMetrics().density);

            // The content is built from the group's token plus two localized strings, then passed
            // through QRCodeUtil.getFinalContent before encoding.
            mQrCodeBitmap = barcodeEncoder.encodeBitmap(QRCodeUtil.getFinalContent(QRCodeUtil.getGroupInviteContent(groupInfo.getQRCodeToken(), getString(R.string.download_letstalk), getString(R.string.open_and_join_letstalk_group))), BarcodeFormat.QR_CODE, width, height);
            runOnUiThread(() -> {
                imageQRCodeGen.setImageBitmap(mQrCodeBitmap);

                // The cached medium thumbnail is used only when the group has a non-empty photo
                // key and the thumbnail file exists on disk; otherwise the generated photo built
                // from the group id and title is shown.
                if(groupInfo.getPhotoKey() != null && !groupInfo.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getGroupThumbPath(this, String.valueOf(groupInfo.getId()), "m", account))){
                    Bitmap mainPhoto = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(this, String.valueOf(groupInfo.getId()), "m", account), String.valueOf(46));
                    // A cache miss also falls back to the generated group photo.
                    if(mainPhoto != null) imageQRCodeProfile.setImageBitmap(mainPhoto);
                    else {
                        Bitmap bitmap = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
                        imageQRCodeProfile.setImageBitmap(bitmap);
                    }
                }
                else {
                    Bitmap bitmap = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
                    imageQRCodeProfile.setImageBitmap(bitmap);
                }

                imageQRCodeProfile.setVisibility(View.VISIBLE);
            });
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bitmap to a temp file, copies it under a fixed name in the files directory, and
     * opens a send chooser through the FileProvider.
     */
    public void shareImage(final Bitmap finalBitmap) {
        // Without both storage permissions it sets the inherited useOutsideApp flag, requests them
        // and returns, so the user has to trigger the action again after granting.
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        } else {
            new Thread(() -> {

                if (VideoDownloader.isExternalStorageWritable()) {
                    // The temp file name is prefixed with the bitmap's toString text, and the file
                    // sits in a private app directory named for this account.
                    File imagePath = new File(getDir(ConstantUtil.getFilePath(account, "temp"), Context.MODE_PRIVATE), finalBitmap.toString() + "my_qrcode_image.png");

                    try (FileOutputStream fos = new FileOutputStream(imagePath)) {
                        // The bitmap is written at quality 85, and the stream is closed by
                        // try-with-resources even when a later step throws.
                        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);

                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        try {
                            // Shared through the FileProvider from the app's files directory
                            File dest = new File(getFilesDir(), "my_qrcode_image.png");
                            DataGenerator.copyFilePath(imagePath, dest);
                            // The authority must match the provider declared as the package name
                            // plus ".fileprovider", or getUriForFile throws and the failure is
                            // only recorded.
                            Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", dest);
                            intent.setDataAndType(contentUri, "image/*");
                            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                            startActivity(intent);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    runOnUiThread(() -> Toast.makeText(this, "External Storage is Not Available", Toast.LENGTH_SHORT).show());
                }
            }).start();
        }
    }

    /**
     * Saves the bitmap through a private temp file into the app-named album directory and makes it
     * visible to gallery apps.
     */
    private void saveImage(final Bitmap finalBitmap) {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        } else {
            new Thread(() -> {

                if (VideoDownloader.isExternalStorageWritable()) {

                    File imagePath = new File(getDir(ConstantUtil.getFilePath(account, "temp"), Context.MODE_PRIVATE), finalBitmap.toString() + "my_group_qrcode_image.png");
                    // Both paths share the same bitmap-derived name, so saving the same bitmap
                    // object twice targets the same album file.
                    File destinationPath = new File(Tools.getAlbumStorageDir(getString(R.string.app_name)), finalBitmap.toString() + "my_group_qrcode_image.png");

                    try (FileOutputStream fos = new FileOutputStream(imagePath)) {
                        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);

                        DataGenerator.copyFilePath(imagePath, destinationPath);

                        // The scan broadcast asks the media scanner to index the copied file so it
                        // appears in gallery apps.
                        galleryAddPic(destinationPath);

                        showSavedSuccessfullyToast();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    runOnUiThread(() -> Toast.makeText(this, "External Storage is Not Available", Toast.LENGTH_SHORT).show());
                }
            }).start();
        }
    }

    /**
     * Sends a media scanner broadcast carrying a file URI for the given path.
     */
    private void galleryAddPic(File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.frameSaveQRCode) {
            // Clicks on save do nothing until genCode has produced a bitmap.
            if (mQrCodeBitmap != null) saveImage(mQrCodeBitmap);
        } else if (id == R.id.frameUpdateQRCode) {
            refreshQRCodeToken();
        }
    }
}
