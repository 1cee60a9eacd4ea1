/*
 * Hosts one Keep list fragment and acts as its listener for opening images, videos and files and
 * for forwarding. On a fresh start, isLocked decides between showing the list at once and first
 * opening the app lock with request 51. When the lock returns, the same check runs again, so the
 * list shows only if the stored safe box unlock time now falls within the window. On recreation
 * from saved state neither path runs, and the fragment manager restores the fragment. Forwarding
 * builds share extras from the first selected item, and images open in a full-screen viewer whose
 * overlay keeps only a back button.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.SafeBoxImageOverlayView;
import com.stfalcon.imageviewer.StfalconImageViewer;

import java.io.File;
import java.util.ArrayList;

/**
 * The Keep (safe box) opened from a chat room, behind the app lock as the Me tab's safe box is.
 * Items open in place; forwarding an item goes through the share screen, where the target chat is
 * picked.
 */
public class SafeboxActivity extends BaseActivity implements SafeBoxTabContentFragment.OnSafeBoxFragmentInteractionListener {
    private static final String TAG = SafeboxActivity.class.getSimpleName();

    /**
     * Held so the overlay's back button can dismiss its viewer; replaced each time a new image is
     * opened.
     */
    private StfalconImageViewer<String> mStfalconImageViewer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safebox);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.safebox_title);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            if (isLocked()) {
                // The app lock holds here as on the Me tab's safe box: its PIN first (request 51).
                Intent intent = new Intent(this, AppLockActivity.class);
                intent.putExtra("PARAM_FIRST_LAUNCH", false);
                intent.putExtra("PARAM_LOCK_TYPE", PreferenceUtil.getInstance().getAppLockType());
                intent.putExtra(AppLockActivity.PARAM_SAFEBOX_MODE, true);
                startActivityForResult(intent, 51);
            } else {
                showItems();
            }
        }
    }

    /**
     * As SafeBoxFragment's lock: an app lock is set and the safe box was not unlocked in the last
     * five minutes.
     */
    private boolean isLocked() {
        // Both conditions must hold. With any lock type set and the last unlock 6 minutes ago,
        // 360000 ms is at least 300000 ms, so the safe box is locked; at 4 minutes it is open.
        return PreferenceUtil.getInstance().getAppLockType() != AppLockActivity.LockType.None.ordinal()
                && System.currentTimeMillis() - PreferenceUtil.getInstance().getSafeBoxUnLockTimeStamp(account) >= 300000L;
    }

    private void showItems() {
        // replace, rather than add, swaps in a fresh fragment if this runs again, so a second list
        // is never stacked on the first.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.safeboxFrame, SafeBoxTabContentFragment.getNewInstance(0, true), SafeBoxTabContentFragment.class.getName())
                .commit();
    }

    /**
     * Back from the lock: the items show once it is unlocked; otherwise the safe box closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 51) {
            if (isLocked()) {
                // The result code is not checked; the lock counts as passed only if the stored
                // unlock time now clears isLocked.
                finish();
            } else {
                showItems();
            }
        }
    }

    @Override
    public void forwardSafeBoxMessage(ArrayList<SafeBoxMessageBean> msgList) {
        // Only the first item of the list is forwarded; a null or empty list does nothing.
        if (msgList == null || msgList.isEmpty()) {
            return;
        }
        SafeBoxMessageBean first = msgList.get(0);
        // Parses the item's stored message into a content bean typed by its message type, and the
        // path getter for that type is used below.
        MsgContentBean contentBean = new MsgContentBean(first.getMsg(), first.getMessageType(), 1);
        Bundle bundle = new Bundle();
        // Type codes: 0 text, 2 image, 3 voice, 6 video, 8 file.
        switch (first.getMessageType()) {
            case 0:
                bundle.putString("PARAM_SHARE_TEXT", contentBean.getMsg());
                break;
            case 2:
                bundle.putString("PARAM_SHARE_IMAGE_URI", contentBean.getImage_path());
                break;
            case 3:
                bundle.putString("PARAM_SHARE_VOICE_URI", contentBean.getVoice_path());
                break;
            case 6:
                bundle.putString("PARAM_SHARE_VIDEO_URI", contentBean.getVideo_path());
                break;
            case 8:
                bundle.putString("PARAM_SHARE_FILE_URI", contentBean.getFile_path());
                break;
            default:
                // Any other type code returns without opening the share screen.
                return;
        }
        goActivity(ProcessShareDataActivity.class, bundle);
    }

    @Override
    public void onPlayVideoUri(Uri uri, SafeBoxMessageBean sfModel) {
        // Marks the video player as an outside app before it opens.
        useOutsideApp = true;
        VideoDownloader.playVideoUri(uri, this, sfModel);
    }

    @Override
    public void onShowImageDetail(SafeBoxMessageBean sfModel) {
        runOnUiThread(() -> {
            // Reads the item's message as an image (type 2) to get the file path the viewer shows.
            MsgContentBean input = new MsgContentBean(sfModel.getMsg(), 2, 1);
            View overlayView = new SafeBoxImageOverlayView(this);
            overlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener(v -> {
                if (mStfalconImageViewer != null) {
                    mStfalconImageViewer.dismiss();
                }
            });
            // Download, share and overflow are hidden, so the image can only be viewed and closed
            // here.
            overlayView.findViewById(R.id.posterOverlayDownloadButton).setVisibility(View.GONE);
            overlayView.findViewById(R.id.posterOverlayShareButton).setVisibility(View.GONE);
            overlayView.findViewById(R.id.posterOverlayOverflowButton).setVisibility(View.GONE);
            ArrayList<String> images = new ArrayList<>();
            images.add(input.getImage_path());
            // The viewer gets a one-item list and calls loadImage to fill its view from that file
            // path.
            mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, images, this::loadImage)
                    .withOverlayView(overlayView)
                    .allowSwipeToDismiss(true)
                    .show();
        });
    }

    private void loadImage(ImageView view, String imagePath) {
        Tools.displayImageFromFilePathFull(this, view, imagePath);
    }

    @Override
    public void onOpenFile(File file, String fileName) {
        // Marks the file chooser as an outside app before it opens.
        useOutsideApp = true;
        FileDownloader.openFileWhitChooser(this, file, fileName);
    }
}
