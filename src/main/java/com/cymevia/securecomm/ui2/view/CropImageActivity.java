/*
 * Loads a picture, cuts a centred square no larger than MAX_SIZE and, when the user taps Done,
 * either returns it as a file or uploads it as a profile or group photo. onCreate reads the intent
 * extras into fields, crops once and keeps the bitmap in croppedBitmap, which done, saveBitmap and
 * the group upload all use afterwards. done picks the path: a returned cache file,
 * uploadGroupPhoto through FileManager and a main-looper handler, or uploadProfilePhoto, which
 * chains presigned link, file upload and updateProfilePhoto. Every failing step hides the progress
 * dialog and leaves the activity open, so Done can be tapped again.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.FileData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Crops the picture at PARAM_PATH to a centred square for a photo. With
 * PARAM_ONLY_GET_CROP_IMAGE_PATH or PARAM_SAFEBOX the cropped file is only returned in the
 * "imagePath" extra (under the action ACTION_ADD_SAFEBOX_MESSAGE for PARAM_SAFEBOX); with
 * PARAM_GROUP (a group id) it is uploaded as that group's photo; otherwise it is uploaded as the
 * user's own profile photo. RESULT_OK means done, RESULT_CANCELED that the user backed out.
 */
public class CropImageActivity extends BaseActivity {
    private static final String TAG = CropImageActivity.class.getSimpleName();
    /**
     * Longest side of the cropped photo, in pixels.
     */
    private static final int MAX_SIZE = 640;

    /**
     * Empty until read from PARAM_PATH; getStringExtra can give null, which onCreate treats as a
     * failed crop.
     */
    private String path = "";
    private boolean onlyGetCropImagePath = false;
    private boolean isSafeBox = false;
    /**
     * -1 means no group; done uploads a group photo only for a positive id.
     */
    private long groupId = -1L;
    /**
     * Made once in onCreate and not null once onCreate gets past the crop check; saved to disk
     * and, for groups, also written as the local thumb.
     */
    private Bitmap croppedBitmap;

    Toolbar toolbar;
    ImageView imgCrop;
    Button btnDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        if (getIntent().getExtras() != null) {
            path = getIntent().getStringExtra("PARAM_PATH");
            onlyGetCropImagePath = getIntent().getBooleanExtra("PARAM_ONLY_GET_CROP_IMAGE_PATH", false);
            isSafeBox = getIntent().getBooleanExtra("PARAM_SAFEBOX", false);
            groupId = getIntent().getLongExtra("PARAM_GROUP", -1L);
        }

        toolbar = findViewById(R.id.toolbar);
        imgCrop = findViewById(R.id.imgCrop);
        btnDone = findViewById(R.id.btnDone);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // An unreadable or missing picture closes the screen at once with RESULT_CANCELED, before
        // any click listener is set.
        croppedBitmap = path == null ? null : cropCenterSquare(path);
        if (croppedBitmap == null) {
            showErrorToast();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        imgCrop.setImageBitmap(croppedBitmap);
        btnDone.setOnClickListener(v -> done());
    }

    /**
     * Decodes the picture scaled down near MAX_SIZE and cuts the largest centred square.
     */
    private Bitmap cropCenterSquare(String filePath) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This first pass reads only the size, so no pixels are allocated for a picture that may
        // be huge.
        BitmapFactory.decodeFile(filePath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        int shortSide = Math.min(bounds.outWidth, bounds.outHeight);
        options.inSampleSize = 1;
        // Doubles the sample size while the next halving still keeps the short side at or above
        // MAX_SIZE. For 3000x4000: 3000/2 and 3000/4 pass, 3000/8=375 does not, so inSampleSize is
        // 4 and decoding gives about 750x1000.
        while (shortSide / (options.inSampleSize * 2) >= MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        if (bitmap == null) {
            return null;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // The offsets centre the square: at 750x1000 the side is 750 and the cut starts at
        // (0,125).
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        // Only shrinks: the 750 side above becomes 640, while a 500x500 picture stays 500.
        if (side > MAX_SIZE) {
            square = Bitmap.createScaledBitmap(square, MAX_SIZE, MAX_SIZE, true);
        }
        return square;
    }

    private boolean saveBitmap(File file) {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG ignores the quality argument, so the file is lossless; false from compress or
            // any exception means the file is not used.
            return croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void done() {
        if (onlyGetCropImagePath || isSafeBox) {
            // A timestamped name gives each returned picture its own file, while the two upload
            // paths below reuse fixed names and overwrite them.
            File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".png");
            if (!saveBitmap(file)) {
                showErrorToast();
                return;
            }
            Intent intent = new Intent();
            intent.putExtra("imagePath", file.getAbsolutePath());
            if (isSafeBox) {
                // MainActivity saves the photo to the safe box (addNewSafeboxMessage) by this action.
                intent.setAction("ACTION_ADD_SAFEBOX_MESSAGE");
            }
            setResult(RESULT_OK, intent);
            finishWithAnimate();
        } else if (groupId > 0) {
            File file = new File(getCacheDir(), "group_crop.png");
            if (!saveBitmap(file)) {
                showErrorToast();
                return;
            }
            uploadGroupPhoto(file);
        } else {
            File file = new File(getCacheDir(), "thumb_crop.png");
            if (!saveBitmap(file)) {
                showErrorToast();
                return;
            }
            uploadProfilePhoto(file);
        }
    }

    /**
     * Uploads the photo through a presigned link and then sets its key on the profile. The local
     * thumb is replaced only after the server took the new key.
     */
    private void uploadProfilePhoto(File file) {
        showProgressDialog();
        long accountId = PreferenceUtil.getInstance().getAccountId(account);
        String token = PreferenceUtil.getInstance().getToken(account);
        // Three steps run in turn: fetch a presigned link, upload the file to it, then set the
        // returned key on the profile; these callbacks run on Schedulers.single(), not the UI
        // thread.
        AccountManager.getInstance().getFileServerPresignedLink(accountId, token, 1)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(s -> {
                    int status = s.getInt("status");
                    if (status != 1) {
                        hideProgressDialog();
                        handleErrorLog(status);
                        return;
                    }
                    // Only the first link is used; its url goes through Tools.getPresignedLinkUrl
                    // and its fields are sent with the file.
                    JSONObject object = s.getJSONArray("data").getJSONObject(0);
                    AccountManager.getInstance().uploadFileByPresignedLink(
                                    Tools.getPresignedLinkUrl(object.getString("url")),
                                    object.getJSONObject("fields"),
                                    file.getAbsolutePath())
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.single())
                            .subscribe(result -> {
                                // 204 (No Content) is the only upload reply taken as success; its
                                // key is what the profile is then set to.
                                if (result.getInt("statusCode") == 204) {
                                    updateProfilePhoto(file, result.getString("key"), accountId, token);
                                } else {
                                    hideProgressDialog();
                                    handleErrorLog(result.getInt("statusCode"));
                                }
                            }, error -> {
                                hideProgressDialog();
                                handleErrorLog(error);
                            });
                }, error -> {
                    hideProgressDialog();
                    handleErrorLog(error);
                });
    }

    /**
     * Uploads the photo as the group's photo and stores the key the server returns. The group's
     * local thumb is replaced only after the server took the photo.
     */
    private void uploadGroupPhoto(File file) {
        showProgressDialog();
        // The handler runs on the main looper, so the database write, thumb update and finish
        // below run on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            FileData data = msg.obj instanceof FileData ? (FileData) msg.obj : null;
            // Any other message kind, a missing FileData or a status other than 1 is a failure;
            // the log then gets the status when there is one, else the raw message object.
            if (msg.what != FileManager.UPLOAD_GROUP_PHOTO_SUCCESS || data == null || data.getStatus() != 1) {
                hideProgressDialog();
                handleErrorLog(data != null ? (Object) data.getStatus() : msg.obj);
                return true;
            }
            hideProgressDialog();
            SecureCommDBManager.getInstance(account).updateGroupPhotoKey(groupId, data.getKey());
            // The local thumb is rebuilt from croppedBitmap, not from the uploaded file, and the
            // cached thumb is dropped so the next load reads the new one.
            PictureUtil.createOrCopyBitmap(this, String.valueOf(groupId), croppedBitmap, 450, "thumb_l.png", true, account);
            ImageCache.getInstance().removeGroupThumb(this, String.valueOf(groupId), account);
            setResult(RESULT_OK, new Intent().putExtra("imagePath",
                    PictureUtil.getGroupThumbPath(this, String.valueOf(groupId), "l", account)));
            finishWithAnimate();
            return true;
        });
        FileManager.getInstance().uploadGroupPhoto(handler, account, PreferenceUtil.getInstance().getToken(account),
                groupId, file, null);
    }

    private void updateProfilePhoto(File file, String photoKey, long accountId, String token) {
        AccountManager.getInstance().updateProfile(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                hideProgressDialog();
                try {
                    JSONObject jsonObject = (JSONObject) response;
                    int status = jsonObject.getInt("status");
                    if (status != 1) {
                        handleErrorLog(status);
                        return;
                    }
                    // Takes the key the server echoes back when present, otherwise the key from
                    // the upload.
                    String key = jsonObject.optString("photoKey", photoKey);
                    File large = new File(PictureUtil.getMyThumbPath("l", account));
                    if (large.getParentFile() != null) {
                        large.getParentFile().mkdirs();
                    }
                    // The old large thumb is removed and the cropped file moved into its path,
                    // which is also the imagePath returned below.
                    large.delete();
                    file.renameTo(large);
                    // The thumb key and cache change only after the server accepted the photo, so
                    // a failure earlier leaves the old photo in place.
                    PreferenceUtil.getInstance().setThumbKey(account, key);
                    ImageCache.getInstance().removeThumb(account);
                    Tools.setMarketingMissionLog(26L, account);
                    // Setting the result and finishing are posted to the UI thread.
                    runOnUiThread(() -> {
                        setResult(RESULT_OK, new Intent().putExtra("imagePath", large.getAbsolutePath()));
                        finishWithAnimate();
                    });
                } catch (Exception e) {
                    handleErrorLog(e);
                }
            }

            @Override
            public void onRequestFail(Exception error) {
                hideProgressDialog();
                handleErrorLog(error);
            }
        }, accountId, token, null, null, photoKey);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
