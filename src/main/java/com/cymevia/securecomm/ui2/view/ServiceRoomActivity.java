/*
 * Hosts the reminder list fragment and serves as its listener: the fragment calls back here to
 * play a video, show a full-size image, open a file or a friend's chat, or report that a message
 * is gone. The static instance field points at the live room. onDestroy clears it only while it
 * still points at this object, so a newer room that has already replaced it keeps its entry.
 * Before any call that hands the screen to another app, the activity sets useOutsideApp.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.SafeBoxImageOverlayView;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnDismissListener;

import java.io.File;
import java.util.ArrayList;

/**
 * The reminder service room: hosts the reminder list and opens the images, videos, files and
 * contacts its cards point to.
 */
public class ServiceRoomActivity extends BaseActivity implements ReminderFragment.OnReminderFragmentInteractionListener {
    private static final String TAG = ServiceRoomActivity.class.getSimpleName();

    /**
     * The open room, or null. The main screen closes it before opening another room.
     */
    public static ServiceRoomActivity instance;

    private StfalconImageViewer<String> mStfalconImageViewer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_room);
        // Set after the layout is in place. A room created later overwrites this field, which is
        // why onDestroy compares before clearing it.
        instance = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.btn_reminder);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores the existing ReminderFragment, and replacing it again would throw away its
        // state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.serviceRoomFrame, ReminderFragment.getNewInstance(), ReminderFragment.class.getName())
                    .commit();
        }
    }

    public void closeRoom() {
        finish();
    }

    @Override
    public void showMessageNotExists() {
        // The fragment may report from a background thread, and the dialog has to be built and
        // shown on the UI thread.
        runOnUiThread(() -> new AlertDialog.Builder(this)
                .setMessage(R.string.remind_message_disappeared)
                .setPositiveButton(R.string.btn_ok, null)
                .show());
    }

    @Override
    public void onPlayVideoUri(String filePath) {
        // The flag is set before the video player from another app comes to the front.
        useOutsideApp = true;
        // Other apps get a content URI rather than a raw path. The authority is the package name
        // plus ".fileprovider", and it has to match a provider declared for this app.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(filePath));
        VideoDownloader.playVideoUri(uri, this, null);
    }

    @Override
    public void onShowFullImage(String filePath) {
        runOnUiThread(() -> {
            View overlayView = new SafeBoxImageOverlayView(this);
            // mStfalconImageViewer is assigned only at the end of this runnable, so the back
            // button dismisses whichever viewer was built last.
            overlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener(v -> {
                if (mStfalconImageViewer != null) {
                    mStfalconImageViewer.dismiss();
                }
            });
            // Download, share and overflow are hidden, so the viewer only displays the file.
            overlayView.findViewById(R.id.posterOverlayDownloadButton).setVisibility(View.GONE);
            overlayView.findViewById(R.id.posterOverlayShareButton).setVisibility(View.GONE);
            overlayView.findViewById(R.id.posterOverlayOverflowButton).setVisibility(View.GONE);

            // When the viewer closes, the status bar style is set back to the one that fits the
            // dark-mode preference.
            OnDismissListener onDismissListener = () -> {
                if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                    Tools.setDarkStatusBar(this);
                } else {
                    Tools.setLightStatusBar(this);
                }
            };
            // The viewer is given a one-item list, so there is nothing to swipe between.
            ArrayList<String> images = new ArrayList<>();
            images.add(filePath);
            mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, images, this::loadImage)
                    .withOverlayView(overlayView)
                    .withDismissListener(onDismissListener)
                    .allowSwipeToDismiss(true)
                    .show();
        });
    }

    /**
     * The viewer calls this for the image it is about to show and loads the file at full size into
     * that view.
     */
    private void loadImage(ImageView view, String imagePath) {
        Tools.displayImageFromFilePathFull(this, view, imagePath);
    }

    @Override
    public void onShowContactCard(Contact contact) {
        // Only friends have a chat to open.
        if (contact == null || contact.getAccountName().equals(account) || !contact.isFriend()) {
            return;
        }
        Intent intent = new Intent(this, DefaultChatRoomActivity.class);
        intent.putExtra("KEY_CONTACT", contact);
        goActivity(intent);
    }

    @Override
    public void onOpenFile(File file, String fileName) {
        // The flag is set before the system chooser passes the file to another app.
        useOutsideApp = true;
        FileDownloader.openFileWhitChooser(this, file, fileName);
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
