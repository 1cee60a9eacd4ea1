/*
 * Runs one ID-card photo step. On first creation it points the camera app at a new file through a
 * FileProvider URI. When the camera returns, it checks that the file exists and opens
 * ConfirmPhotoActivity with the path and both flags. A confirm result of RESULT_OK finishes with
 * RESULT_OK, and any other result from the confirm screen starts the camera again. photoPath is
 * kept in the saved instance state so the pending camera result can still be checked after the
 * activity is recreated.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.cymevia.securecomm.R;

import java.io.File;

/**
 * Takes one ID card photo with the camera (the front one, or the back one when
 * PARAM_IS_FIRST_PHOTO is false) and hands it to the confirm screen, which stores the path and
 * goes on to the back photo. RESULT_OK once the photos are confirmed; RESULT_CANCELED when the
 * user backs out.
 */
public class TakePhotoActivity extends BaseActivity {
    private static final String TAG = TakePhotoActivity.class.getSimpleName();
    private static final int REQ_CAMERA = 1;
    private static final int REQ_CONFIRM = 2;
    private static final String STATE_PHOTO_PATH = "STATE_PHOTO_PATH";

    /**
     * These flags come from the intent and are passed on unchanged to the confirm screen.
     */
    private boolean isFirstPhoto = true;
    private boolean isReshot = false;
    private String photoPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changeFontSize = false;
        isFirstPhoto = getIntent().getBooleanExtra(ConfirmPhotoActivity.PARAM_IS_FIRST_PHOTO, true);
        isReshot = getIntent().getBooleanExtra(ConfirmPhotoActivity.PARAM_IS_RESHOT, false);

        // On recreation the saved path is restored and the camera is not launched a second time.
        // The result from the first launch is still on its way.
        if (savedInstanceState != null) {
            photoPath = savedInstanceState.getString(STATE_PHOTO_PATH, "");
        } else {
            takePhoto();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PHOTO_PATH, photoPath);
    }

    private void takePhoto() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Each shot gets a new file named id_front_ or id_back_ plus the current milliseconds, so
        // retakes don't overwrite each other's files.
        File file = new File(dir, (isFirstPhoto ? "id_front_" : "id_back_") + System.currentTimeMillis() + ".jpg");
        photoPath = file.getAbsolutePath();
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // The camera app gets write access to the URI so it can save the picture into this app's
        // file.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        useOutsideApp = true;
        try {
            startActivityForResult(intent, REQ_CAMERA);
        } catch (ActivityNotFoundException e) {
            showToast(R.string.info_service_error);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CAMERA) {
            // Both RESULT_OK and an existing file at photoPath are required. Anything else ends
            // the step as canceled.
            if (resultCode == RESULT_OK && new File(photoPath).exists()) {
                Intent intent = new Intent(this, ConfirmPhotoActivity.class);
                intent.putExtra("PARAM_PHOTO_PATH", photoPath);
                intent.putExtra(ConfirmPhotoActivity.PARAM_IS_FIRST_PHOTO, isFirstPhoto);
                intent.putExtra(ConfirmPhotoActivity.PARAM_IS_RESHOT, isReshot);
                goActivityForResult(intent, REQ_CONFIRM);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (requestCode == REQ_CONFIRM) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else {
                // Back from the confirm screen takes the photo again.
                takePhoto();
            }
        }
    }
}
