/*
 * Collects a feedback report made of a required comment, up to three screenshots and one video,
 * and uploads it through FileManager while a progress dialog is shown. Tapping a frame either
 * starts a picker, after a storage permission check, or removes the item already shown there.
 * Picker results come back in onActivityResult and are turned into files on background threads.
 * Those threads post back through mHandler, so the image lists change on the main thread before
 * refreshImage or refreshVideo redraws the slots. Sending keeps the upload's task ID for the
 * dialog's cancel button and then zips and uploads the log.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.FileData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import com.cymevia.securecomm.ui2.view.util.Executors;

import java.io.File;
import java.util.ArrayList;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = FeedbackActivity.class.getSimpleName();

	private Toolbar toolbar;
	private RelativeLayout imageFrame1, imageFrame2, imageFrame3, videoFrame;
	private EditText editComment;
	private ImageView imgScreen1, imgScreen2, imgScreen3, imgVideo1;
	private ImageView imgScreenStatus1, imgScreenStatus2, imgScreenStatus3, imgVideoStatus1;
    private TextView btnSend;
    private DonutProgress progressBar; // Progress bar
    private Button btnCancel;
    private TextView textSending;
    /**
     * Progress dialog built anew by each showProgressDialog call; it is dismissed by the send
     * callbacks or by the cancel button, and it stays null until the first send.
     */
    Dialog dialog;

    /**
     * Built in initView so listeners and refreshImage can handle the three screenshot slots by
     * index; position i in each array is the same slot.
     */
    private RelativeLayout[] imgFrame;
	private ImageView[] imgScreens;
	private ImageView[] imgScreensStatus;

	/**
	 * Set from a worker thread in handleSelectVideo; removal clears only selectVideo, which is
	 * enough because refreshVideo needs both to be non-null.
	 */
	private File selectVideo, selectVideoThumb;
	/**
	 * Kept parallel: index i in both lists comes from one handled image, with the thumbnail in
	 * selectImageThumbs and the full file in selectImages, and doDeleteImage removes both
	 * together.
	 */
	private ArrayList<File> selectImages, selectImageThumbs;
    /**
     * Created while the activity is constructed on the main thread, so its posts run there, in the
     * order they were posted.
     */
    private Handler mHandler = new Handler();
    /**
     * Stays -1 until sendFeedback returns; handleCancleTask passes it to cancelTask.
     */
    private int taskID = -1;
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback2);
		changeFontSize = false;
		initView();
		setEvent();

		// The lists can be created after the listeners are set because no click is delivered
		// before onCreate returns.
		selectImages = new ArrayList<File>();
		selectImageThumbs = new ArrayList<File>();
    }

	private void setEvent() {
		imageFrame1.setOnClickListener(this);
		imageFrame2.setOnClickListener(this);
		imageFrame3.setOnClickListener(this);
		videoFrame.setOnClickListener(this);
		editComment.setOnClickListener(this);
		btnSend.setOnClickListener(this);
	}

	private void initView() {
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		imageFrame1 = findViewById(R.id.imageFrame1);
		imageFrame2 = findViewById(R.id.imageFrame2);
		imageFrame3 = findViewById(R.id.imageFrame3);
		imgFrame = new RelativeLayout[] {imageFrame1, imageFrame2, imageFrame3};
		videoFrame = findViewById(R.id.videoFrame1);
		editComment = findViewById(R.id.editComment);

		imgScreen1 = findViewById(R.id.screenShot1);
		imgScreen2 = findViewById(R.id.screenShot2);
		imgScreen3 = findViewById(R.id.screenShot3);
		imgScreens = new ImageView[] {imgScreen1, imgScreen2, imgScreen3};
		imgVideo1 = findViewById(R.id.video1);

		imgScreenStatus1 = findViewById(R.id.imgStatus1);
		imgScreenStatus2 = findViewById(R.id.imgStatus2);
		imgScreenStatus3 = findViewById(R.id.imgStatus3);
		imgScreensStatus = new ImageView[] {imgScreenStatus1, imgScreenStatus2, imgScreenStatus3};
		imgVideoStatus1 = findViewById(R.id.imgVideoStatus1);
		btnSend = findViewById(R.id.btnSend);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imageFrame1:
				preHandleSelectImage(0);
				break;
			case R.id.imageFrame2:
				preHandleSelectImage(1);
				break;
			case R.id.imageFrame3:
				preHandleSelectImage(2);
				break;
			case R.id.videoFrame1:
				preHandleSelectVideo();
				break;
			case R.id.btnSend:
				// A comment that is blank after trimming only shows a prompt; otherwise the log
				// upload runs after doSubmit, even when doSubmit stopped at the length check.
				if (checkContent()) {
					doSubmit();
					doUploadLog();
				} else {
					new AlertDialog.Builder(this).setTitle("")
							.setMessage(getString(R.string.text_input_comment))
							.setPositiveButton(getString(R.string.btn_ok), null)
							.show();
				}
				break;
            // The cancel button lives in the progress dialog; initDialogView registers this
            // activity as its listener.
            case R.id.btnCancel:
                handleCancleTask();
                break;
		}
	}

    private void doUploadLog() {
        // upload log to server
        Log.zipLog(this, account);
        Log.uploadLog((SecureCommApplication) getApplication());
    }

    private void handleCancleTask() {
        // taskID is already set when Cancel can be tapped, because showProgressDialog and the
        // sendFeedback assignment run in the same main-thread call to doSubmit.
        dialog.dismiss();
        FileManager.getInstance().cancelTask(taskID);
    }

	/**
	 * Gửi nội dung
	 */
	private void doSubmit() {
        // Length counts UTF-16 chars, so an 801-char comment shows the toast and sends nothing,
        // with no dialog.
        if (editComment.getText().toString().length() > 800) {
            showTextLimitToast();
            return;
        }

        // show dialog
        showProgressDialog();

        // Arguments in order are the listener, the account, its token, an empty string, the
        // comment, the progress callback and the files; the returned ID is what cancel uses.
        taskID = FileManager.getInstance().sendFeedback(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                runOnUiThread(() -> {
                    // A status of 1 counts as success and any other value as failure.
                    FileData fd = (FileData) data;
                    dialog.dismiss();
                    if (NotifyUtil.isInApp(FeedbackActivity.this)) {
                        if (fd.getStatus() == 1) {
                            new AlertDialog.Builder(FeedbackActivity.this)
                                    .setTitle("")
                                    .setMessage(getString(R.string.info_feedback_success))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Result code 0 marks success confirmed inside the
                                            // app; the other branch sets 1 whatever the status.
                                            setResult(0);
                                            finishWithAnimate();
                                        }
                                    }).show();
                        } else {
                            new AlertDialog.Builder(FeedbackActivity.this)
                                    .setTitle("")
                                    .setMessage(getString(R.string.info_feedback_fail))
                                    .setPositiveButton(getString(R.string.btn_ok), null)
                                    .show();
                        }
                    } else {
                        if (fd.getStatus() == 1) {
                            NotifyUtil.showFeedbackNotify(FeedbackActivity.this,
                                    getString(R.string.info_feedback_success), account);
                        } else {
                            NotifyUtil.showFeedbackNotify(FeedbackActivity.this,
                                    getString(R.string.info_feedback_fail), account);
                        }
                        // When the app is not in front, the activity closes after the notification
                        // for both outcomes.
                        setResult(1);
                        finishWithAnimate();
                    }
                });
            }

            @Override
            public void onRequestFail (Exception exception){
                // On failure the activity stays open with its inputs kept, so the user can send
                // again.
                runOnUiThread(() -> {
                    dialog.dismiss();
                    if (NotifyUtil.isInApp(FeedbackActivity.this)) {
                        new AlertDialog.Builder(FeedbackActivity.this)
                                .setTitle("")
                                .setMessage(getString(R.string.info_feedback_fail))
                                .setPositiveButton(getString(R.string.btn_ok), null)
                                .show();
                    } else {
                        NotifyUtil.showFeedbackNotify(FeedbackActivity.this,
                                getString(R.string.info_feedback_fail), account);
                    }
                });
            }
        }, account,
        PreferenceUtil.getInstance().getToken(account),
                "",
                editComment.getText().toString(), (sent, total) -> runOnUiThread(() -> {
                    // The second callback value is shown directly as a percentage in both the
                    // donut and the text.
                    if(progressBar != null) {
                        progressBar.setProgress(total);
                    }
                    if (textSending != null) {
                        textSending.setText(total + " % ");
                    }
                }), getFeedbackFiles());
	}

    private ArrayList<File> getFeedbackFiles() {
		// Shallow clone, so appending the video does not add it to selectImages; thumbnails are
		// never sent. Two images plus a video give [img1, img2, video].
		ArrayList<File> clone = (ArrayList<File>)selectImages.clone();
		if(selectVideo != null) {
			clone.add(selectVideo);
		}
		return clone;
    }

    /**
     * Hiển thị dialog tiến trình gửi
     */
	@Override
	public void showProgressDialog() {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_feedback2, null);
		initDialogView(view);
		// Not cancelable, so back presses and outside taps cannot hide it; only the cancel button
		// or a send callback dismisses it.
		dialog = new Dialog(this);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		// Dialog width is set to the full display width in pixels, and the transparent background
		// lets the inflated layout supply its own look.
		dialog.getWindow().getAttributes().width = (size.x);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();
	}

    private void initDialogView(View view) {
        // Re-pointed on every call so progress updates reach the views of the current dialog.
        btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        progressBar = view.findViewById(R.id.uploadProgress);
        textSending = view.findViewById(R.id.textSending);
    }


	private void handleSelectVideo(Intent data) {
		new Thread(() -> {
			// The "data" extra carries the chosen video's file path; the thumbnail is made on this
			// worker thread.
			String path = data.getStringExtra("data");
			// An empty path shows an error toast and enables the video frame again.
			if (path.isEmpty()) {
				mHandler.post(() -> {
					Toast.makeText(FeedbackActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
					videoFrame.setEnabled(true);
				});
				return;
			}
			String[] spl = path.split("\\.");
			File videoFeedback = new File(path);
			File downloadFolder = getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
			// The extension after the last dot becomes "_thumb.jpg", so "clip.mp4" yields
			// "clip_thumb.jpg" in the account's private download folder.
			File thumbPreview = new File(downloadFolder, videoFeedback.getName().replace("."+spl[spl.length-1], "_thumb.jpg"));
			VideoRecordUtil.processThumbFile(videoFeedback, thumbPreview);

			// Both fields are set here on the worker thread and the redraw is posted to the main
			// thread.
			selectVideo = videoFeedback;
			selectVideoThumb = thumbPreview;
			mHandler.post(() -> refreshVideo());
		}).start();
	}

	/**
	 * Pre-handle Select video cho feedback
	 */
	private void preHandleSelectVideo() {
		// Disabled until refreshVideo runs, until a cancelled pick re-enables it in
		// onActivityResult, or until a permission request is made.
		videoFrame.setEnabled(false);
		// A tap opens the picker only when no video is chosen; otherwise it removes the current
		// one.
		if (selectVideo == null) {
            // check permission

            if (!PermissionUtil.checkPermission(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                useOutsideApp = true;
                PermissionUtil.askPermission(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0);
                // No picker starts, so the frame is enabled again right away and the user must tap
                // again after granting.
                videoFrame.setEnabled(true);
                return;
            }
			useOutsideApp = true;
            VideoRecordUtil.launchVideoGalleryActivity(this, 121000L);
        } else {
			//delete selected video
			selectVideo = null;
			// The thumbnail file is left on disk; with selectVideo null, refreshVideo shows the
			// empty placeholder.
			refreshVideo();
		}
	}

	private void refreshVideo() {
		// Loads the thumbnail asynchronously on the shared executor and switches the status icon
		// to the remove mark; otherwise it clears the preview back to the plus placeholder.
		if (selectVideo != null && selectVideoThumb != null) {
			ImageCache.getInstance().newOriginalTask(imgVideo1)
					.executeOnExecutor(Executors.getInstance(), selectVideoThumb.getAbsolutePath(), String.valueOf(100));
			imgVideoStatus1.setImageResource(R.drawable.x);
			imgVideoStatus1.setBackgroundResource(R.drawable.feedback_card_background_with_mask);
		} else {
			imgVideo1.setImageBitmap(null);
			imgVideoStatus1.setImageResource(R.drawable.bar_plus_24);
			imgVideoStatus1.setBackgroundResource(R.drawable.background_feedback_card);
		}
		videoFrame.setEnabled(true);
	}

	private void refreshImage() {
		//refresh all image content
		for (int i = 0; i < imgScreens.length; i++) {
			if (selectImages.size() > i) {
				ImageCache.getInstance().newOriginalTask(imgScreens[i])
						.executeOnExecutor(Executors.getInstance(), selectImages.get(i).getAbsolutePath(), String.valueOf(80));
				imgScreensStatus[i].setImageResource(R.drawable.x);
				imgScreensStatus[i].setBackgroundResource(R.drawable.feedback_card_background_with_mask);
			} else {
				// Only the first empty slot stays visible as the add button. With one image, slot
				// 0 shows it, slot 1 is a visible plus and slot 2 is hidden; with two, slot 2
				// shows the plus.
				if (i > selectImages.size()) {
					imgFrame[i].setVisibility(View.INVISIBLE);
				} else {
					imgFrame[i].setVisibility(View.VISIBLE);
				}
				imgScreens[i].setImageBitmap(null);
				imgScreensStatus[i].setImageResource(R.drawable.bar_plus_24);
				imgScreensStatus[i].setBackgroundResource(R.drawable.background_feedback_card);
			}
		}
		// Re-enables the frames that preHandleSelectImage disabled, for both additions and
		// removals.
		for (RelativeLayout image : imgFrame) {
			image.setEnabled(true);
		}
	}

	private void preHandleSelectImage(final int index) {
		// Disabling all three frames keeps a second tap from starting another pick or removal
		// before the slots are redrawn.
		for (RelativeLayout image : imgFrame) {
			image.setEnabled(false);
		}
		// Any index below the list size holds an image and is removed. Since refreshImage hides
		// slots past the first empty one, an add tap normally comes from that slot.
		if (index < selectImages.size()) {
			//delete selected image
			doDeleteImage(index);
		} else {
			doAddImage();
		}
	}

	private void doDeleteImage(final int index) {
		// Later images shift down one slot: removing index 0 from [a, b] leaves [b] in slot 0.
		selectImages.remove(index);
		selectImageThumbs.remove(index);
		refreshImage();
	}

	private void doAddImage() {
		// check permission
        if (!PermissionUtil.checkPermission(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
            // Redrawing re-enables the frames because no picker was started; the user taps again
            // after granting.
            refreshImage();
            return;
        }
		useOutsideApp = true;
        // The frames stay disabled until onActivityResult handles the result or the cancellation.
        PictureUtil.launchImageApp(this, 1, 1);
	}

	private void handleSelectImage(Intent data) {
		new Thread(() -> {
			final String mImageUri = data.getStringExtra("data");
			// The "data" extra can hold several URIs joined by "|"; "u1|u2" gives two images, and
			// an item for which handleImage returns null is skipped.
			final String[] spl = mImageUri.split("\\|");
			for (final String _mImageUri : spl) {
				Log.d(TAG, "choose image:" + _mImageUri);
				if (_mImageUri != null) {
					File[] files = PictureUtil.handleImage(this, _mImageUri, account);
					if (files != null) {
						// The adds are posted rather than made here so the lists change only on
						// the main thread, where onClick and refreshImage read them.
						mHandler.post(() -> {
							selectImageThumbs.add(files[0]);
							selectImages.add(files[1]);
						});
					}

				} else {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(FeedbackActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
			// Posted after all the adds, so in-order handling makes the redraw see every added
			// image.
			mHandler.post(() -> refreshImage());
		}).start();
	}

    private void handleSelectEditImage(String imagePath) {
        new Thread(() -> {
            // A single file from the "imagePath" extra, paired the same way as in
            // handleSelectImage: files[0] is the thumbnail and files[1] the full image.
            File[] files = PictureUtil.handleImage(imagePath, new Point(0, 0), account);
            if (files != null) {
                mHandler.post(() -> {
                    selectImageThumbs.add(files[0]);
                    selectImages.add(files[1]);
                });
            }
            mHandler.post(() -> refreshImage());
        }).start();
    }

    private boolean checkContent() {
		// A comment of only whitespace, such as "   ", counts as empty.
		return !editComment.getText().toString().trim().isEmpty();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with this action are matched by action, not request code, and return here even
		// when imagePath is empty, which skips the request-code handling below.
		if(data != null && data.getAction() != null) {
            switch (data.getAction()) {
                case "ACTION_ADD_POST_IMAGE":
                    String keyExtra = data.getStringExtra("imagePath");
                    if (keyExtra != null && !keyExtra.isEmpty()) {
                        handleReqSelectPicture(resultCode, data);
                    }
                    return;
            }
        }
		switch (requestCode) {
			case 3:
				// A null intent on request 3 means nothing was picked, so the frames are enabled
				// again.
				if (data == null) {
					for (RelativeLayout image : imgFrame) {
						image.setEnabled(true);
					}
					return;
				}
                handleReqSelectPicture(resultCode, data);
				break;
			case 5:
				//select Video
                if (resultCode == RESULT_OK) {
                    handleSelectVideo(data);
                } else {
                    videoFrame.setEnabled(true);
                }
				break;
		}
	}

    private void handleReqSelectPicture(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String imagePath = data.getStringExtra("imagePath");
            // A non-empty "imagePath" means one edited image; otherwise the "data" extra list is
            // handled.
            if(imagePath != null && !imagePath.isEmpty()) {
                Log.d(TAG, "imagePath: " + imagePath);
                handleSelectEditImage(imagePath);
            } else {
                handleSelectImage(data);
            }
        } else {
            // Cancelled or failed picks re-enable the frames without changing any slot.
            for (RelativeLayout image : imgFrame) {
                image.setEnabled(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closes with the same animation as the other exits, without setting a result.
        finishWithAnimate();
    }
}
