package com.cymevia.securecomm.ui2.view;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.cymevia.securecomm.ui.util.PictureUtil;

import java.util.ArrayList;

/**
 * The in-app picker behind PictureUtil's gallery launches (written by this project). It opens the
 * system picker, copies each picked item to a file as PictureUtil.getPathFromInputStreamUri does
 * and answers in the shape the callers read: one picture in "imagePath" (with an empty
 * "imageMessage"), several in "data" joined by "|", one video's path in "data" with "isVideo".
 * A safe-box pick carries the action ACTION_ADD_SAFEBOX_MESSAGE, which MainActivity hands to
 * addNewSafeboxMessage. Nothing picked: RESULT_CANCELED.
 */
public class GalleryPickActivity extends BaseActivity {
    /** How many items are taken at most (1 when absent). */
    public static final String PARAM_MAX_COUNT = "PARAM_MAX_COUNT";
    /** Videos may be picked too. */
    public static final String PARAM_WITH_VIDEO = "PARAM_WITH_VIDEO";
    /** The pick is saved to the safe box. */
    public static final String PARAM_SAFEBOX = "PARAM_SAFEBOX";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
            if (getIntent().getBooleanExtra(PARAM_WITH_VIDEO, false)) {
                pick.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
            }
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getIntExtra(PARAM_MAX_COUNT, 1) > 1);
            useOutsideApp = true;
            startActivityForResult(pick, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<Uri> picked = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
                picked.add(clip.getItemAt(i).getUri());
            }
            if (clip == null && data.getData() != null) {
                picked.add(data.getData());
            }
        }
        int maxCount = getIntent().getIntExtra(PARAM_MAX_COUNT, 1);
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < picked.size() && paths.size() < maxCount; i++) {
            String path = PictureUtil.getPathFromInputStreamUri(this, picked.get(i));
            if (!path.isEmpty()) {
                paths.add(path);
            }
        }
        if (paths.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        String type = getContentResolver().getType(picked.get(0));
        if (paths.size() == 1 && type != null && type.startsWith("video/")) {
            result.putExtra("data", paths.get(0)).putExtra("isVideo", true);
        } else if (paths.size() == 1) {
            result.putExtra("imagePath", paths.get(0)).putExtra("imageMessage", "");
        } else {
            result.putExtra("data", TextUtils.join("|", paths));
        }
        if (getIntent().getBooleanExtra(PARAM_SAFEBOX, false)) {
            result.setAction("ACTION_ADD_SAFEBOX_MESSAGE");
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
