package com.cymevia.securecomm.ui2.view.adapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.RegexUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;

/**
 * Binds shared-post message rows: methods ending in Own fill the right-hand frame, the others fill
 * the left-hand frame.
 */
public class ShareOldMessageAdapter extends BaseMessageAdapter {
	private String account;
	private BaseActivity context;
	private Handler mHandler;
	private SecureCommDBManager mDBManager;
	private ImageCache imageCache;
	private boolean highLight;
	private long targetGlobalId;
	/**
	 * True while one delayed list refresh is already queued on mHandler, so any number of sending
	 * rows share a single pending redraw.
	 */
	private boolean fNeedRefresh = false;

	private void handleMsgTypeSharePostOwn(ChatMessageHolder holder, ChatMessage message,
										   MsgContentBean msgContent) {
		showContentFrameByType(holder, holder.sharePostFrameRight);

		enableDialogRightFrame(holder, holder.sharePostFrameRight);
		handlePostTextOwn(holder, msgContent);
		handlePreviewImageOwn(holder, msgContent);
		setThumbViewOwn(holder, msgContent);
		handleLikeCountOwn(holder, msgContent);
		String shareFrom = context.getString(R.string.msg_share_post_from,msgContent.getNoteCreatorName());

		holder.sharePostForwardFromRight.setText(shareFrom);
		holder.sharePostForwardFrameRight.setVisibility(View.VISIBLE);
		holder.sharePostFrameRight.setPadding(0, 0, 0, 0);
		// Rows with fromDevice 3 always show the schedule icon and hide the read text, whatever
		// their status.
		if (message.getFromDevice() == 3) {
			holder.textRead.setVisibility(View.INVISIBLE);
			holder.textRead.setText("");
			holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
			holder.imgProgress.setVisibility(View.VISIBLE);

		} else {
			switch (message.getStatus()) {
				case 1:
				case 2:
					holder.imgProgress.setVisibility(View.GONE);
					if (message.isReadToDeleteMsg()) {
						holder.textRead.setVisibility(View.VISIBLE);
						holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
						// The countdown text is computed from the synced time at bind time, so it
						// changes only when the row is rebound.
						holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
					} else {
						holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						holder.textRead.setVisibility(View.INVISIBLE);
					}
					break;
				// Status 3 shows the read icon, or the fire icon with a countdown for
				// read-to-delete messages.
				case 3:
					holder.imgProgress.setVisibility(View.GONE);
					holder.textRead.setVisibility(View.VISIBLE);
					if (message.isReadToDeleteMsg()) {
						holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
						holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
					} else {
						holder.textRead.setText("");
						holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
					}
					break;
				case 0:
					holder.textRead.setVisibility(View.INVISIBLE);
					holder.imgProgress.setVisibility(View.VISIBLE);
					// still unsent after 15 minutes counts as failed
					if((SyncTimeUtil.getTime() - message.getTrTime()) > 900000L) {
						holder.imgProgress.setImageResource(R.drawable.chta_failure);
					} else {
						// Only the first sending row bound queues a redraw; the flag is cleared
						// before notifyDataSetChanged so a row still sending after the rebind can
						// queue the next one, giving at most one redraw every 10 s.
						if (!fNeedRefresh) {
							fNeedRefresh = true;
							mHandler.postDelayed(() -> {
								fNeedRefresh = false;
								notifyDataSetChanged();
							}, 10000);
						}
						holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
					}
					break;
				// Any other status only clears the read text and leaves the icons as they were.
				default:
					holder.textRead.setText("");
			}
		}
	}

	private void handleMsgTypeSharePost(ChatMessageHolder holder, ChatMessage message,
										MsgContentBean msgContent) {
		showContentFrameByType(holder, holder.sharePostFrameLeft);
		enableDialogLeftFrame(holder, holder.sharePostFrameLeft);
		msgContent.getNoteMsg();
		handlePostText(holder, msgContent);
		handlePreviewImage(holder, msgContent);
		setThumbView(holder, msgContent);
		handleLikeCount(holder, msgContent);
		String shareFrom = context.getString(R.string.msg_share_post_from,msgContent.getNoteCreatorName());

		holder.sharePostForwardFromLeft.setText(shareFrom);
		holder.sharePostForwardFrameLeft.setVisibility(View.VISIBLE);
		String parseMode = msgContent.getParseMode();
		// The HTML mode uses FROM_HTML_MODE_COMPACT where available and the single-argument
		// fromHtml before API 24.
		switch(parseMode) {
			case "HTML":
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					holder.textMessageLeft.setText(Html.fromHtml(msgContent.getMsg(),Html.FROM_HTML_MODE_COMPACT));
				} else {
					holder.textMessageLeft.setText(Html.fromHtml(msgContent.getMsg()));
				}
				break;
			case "CUSTOM_STYLE":
				holder.textMessageLeft.setText(msgContent.getMsg());
				holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, msgContent.getCustomFontSize());
				break;
			default:
				holder.textMessageLeft.setText(msgContent.getMsg());
				break;
		}
		String content = msgContent.getMsg();
		// a message of exactly one emoji (two chars) is shown enlarged
		if (content.length() > 0 && RegexUtil.isEmojiCharacter(content.charAt(0))) {
			int count = 0;
			// Each char must be OTHER_SYMBOL or SURROGATE; any other char forces count to 3, and
			// the loop stops once count passes 2. One emoji outside the BMP is two surrogate chars
			// and gives 2, while two such emoji give 4 chars and stop at 3.
			for (int index = 0; index < content.length(); index++) {
				int type = Character.getType(content.charAt(index));
				if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
					++count;
					if (count > 2) {
						break;
					}
				} else {
					count = 3;
					break;
				}
			}
			if (count == 2) {
				// getTextSize returns pixels, so the new size must be set in PX, not SP; 16sp at
				// density 3 is 48px and becomes 96px.
				float fontSize = holder.textMessageLeft.getTextSize();
				holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * 2f);
				// The bubble background is kept when this row is the highlighted target, is
				// forwarded, or quotes another message; it is dropped only when none of these
				// hold.
				if ((!highLight || holder.message.getGlobalId() != targetGlobalId)
						&& msgContent.getForwardFrom().isEmpty() && !msgContent.isQuoteMsg()) {
					holder.textMessageFrameLeft.setBackground(null);
				}
			}
		}
		holder.sharePostFrameLeft.setPadding(0,0,0,0);
	}

	private void handlePostText(ChatMessageHolder holder, MsgContentBean msgContent) {
		if(!msgContent.getNoteMsg().isEmpty()) {
			// A text-only note uses the menu text colour; a note that also carries a file or an
			// image uses the post text colour.
			if(!msgContent.isNoteHaveFile() && !msgContent.isNoteHaveImage()) {
				holder.sharePostContentTxtLeft.setTextColor(Tools.getAttrColor(context, R.attr.color_text_menu));
			} else {
				holder.sharePostContentTxtLeft.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));
			}
			holder.sharePostContentTxtLeft.setText(msgContent.getNoteMsg());
		} else if(msgContent.isNoteHaveFile()) {
			holder.sharePostContentTxtLeft.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));
			// With no note text, the trimmed, lower-cased file name is shown, followed by a fixed
			// symbol.
			String filename = msgContent.getNoteFileName().trim().toLowerCase();
			if(filename.contains(".")) {
				filename.substring(filename.lastIndexOf("."));
			}
			holder.sharePostContentTxtLeft.setText(filename + "\uD83D\uDCCE");
		} else {
			holder.sharePostContentTxtLeft.setText("");
		}
	}

	private void handlePreviewImage(ChatMessageHolder holder, MsgContentBean msgContent) {
		if (msgContent.isNoteHaveImage()) {
			String filename = msgContent.getNoteImageName();
			if(filename.contains(".")) {
				filename = filename.substring(filename.lastIndexOf("."));
			}
			holder.sharePostDocumentImgLeft.setVisibility(View.GONE);
			holder.sharePostImgLeft.setImageDrawable(new ColorDrawable(Tools.getAttrColor(context, R.attr.color_bg_black_0D)));
			holder.sharePostProgressBarLeft.setVisibility(View.VISIBLE);
			// The mask over the image is shown only when note text or a nonzero like count is
			// drawn over it.
			if (!TextUtils.isEmpty(msgContent.getNoteMsg()) || msgContent.getNoteLikeCount() != 0) {
				holder.sharePostImgMaskLeft.setVisibility(View.VISIBLE);
			} else {
				holder.sharePostImgMaskLeft.setVisibility(View.GONE);
			}
			holder.sharePostImgLeft.setVisibility(View.VISIBLE);
			getPostPreviewImage(holder, msgContent);
		} else {
			if(msgContent.isNoteHaveFile()) {
				String filename = msgContent.getNoteFileName();
				String ext = "";
				// The extension includes the dot and is matched case-sensitively, so "Report.PDF"
				// gets the generic file icon. A name without a dot also gets the generic icon.
				if(filename.contains(".")) {
					ext = filename.substring(filename.lastIndexOf("."));
				}
				int resImage;
				switch (ext) {
					case ".docx":
					case ".doc":
						resImage = R.drawable.ic_files_doc;
						break;
					case ".xlsx":
					case ".xls":
					case ".csv":
						resImage = R.drawable.ic_files_xls;
						break;
					case ".ppt":
					case ".pptx":
						resImage = R.drawable.ic_files_ppt;
						break;
					case ".zip":
						resImage = R.drawable.ic_files_zip;
						break;
					case ".txt":
						resImage = R.drawable.ic_files_txt;
						break;
					case ".rec":
						resImage = R.drawable.ic_files_rec;
						break;
					case ".pdf":
						resImage = R.drawable.ic_files_pdf;
						break;
					default:
						resImage = R.drawable.ic_files_file;
						break;
				}
				holder.sharePostDocumentImgLeft.setVisibility(View.VISIBLE);
				holder.sharePostDocumentImgLeft.setImageResource(resImage);
				holder.sharePostProgressBarLeft.setVisibility(View.GONE);
				holder.sharePostImgMaskLeft.setVisibility(View.VISIBLE);
				holder.sharePostImgLeft.setImageResource(R.drawable.share_post_msg_file_background);
				holder.sharePostImgLeft.setVisibility(View.VISIBLE);
			} else {
				holder.sharePostDocumentImgLeft.setVisibility(View.GONE);
				holder.sharePostImgLeft.setVisibility(View.VISIBLE);
				holder.sharePostProgressBarLeft.setVisibility(View.GONE);
				holder.sharePostImgMaskLeft.setVisibility(View.GONE);
				holder.sharePostImgLeft.setImageResource(Tools.getResourceId(context, R.attr.drawable_bg_post_forward));
			}
		}
	}

	private void getPostPreviewImage(ChatMessageHolder holder, MsgContentBean msgContent) {
		AccountManager.OnResponseListener response = new AccountManager.OnResponseListener() {
			@Override
			public void onRequestSuccess(Object result) {
				// A successful download redraws the list, and the next bind finds the file on
				// disk. A failure is ignored and leaves the placeholder and progress bar showing.
				notifyDataSetChanged();
			}

			@Override
			public void onRequestFail(Exception ex) {
			}
		};
		// Context.getDir creates the per-account post directory if it is absent.
		File storagePath = context.getDir(ConstantUtil.getFilePath(account, "post"), Context.MODE_PRIVATE);
		File postStoragePath = new File(storagePath, String.valueOf(msgContent.getNoteId()));
		PostFileBean postFileInfo = new PostFileBean(msgContent.getNoteId(),
				msgContent.getNoteImageObjectId(), msgContent.getNoteImageCreatorId(),
				msgContent.getNoteImageName(), msgContent.getNoteImageSize(), 0L);
		// On-disk layout is <post dir>/<noteId>/<imageObjectId>/<image file>. If any level is
		// missing or is not the expected kind, control falls through to the download below.
		if (postStoragePath.exists() && postStoragePath.isDirectory()) {

			File photoPath = new File(postStoragePath, msgContent.getNoteImageObjectId());

			if (photoPath.exists() && photoPath.isDirectory()) {
				// An empty object directory is removed and the image is downloaded again.
				if (photoPath.listFiles().length == 0) {
					photoPath.delete();
				} else {
					File photo = photoPath.listFiles()[0];

					if (photo.exists() && photo.isFile()) {
						// While this file is still downloading, the method returns without
						// starting a second download; the placeholder and progress bar stay as set
						// by the caller.
						if (FileManager.getInstance().checkPostDownloadIsBusy(postFileInfo)) {
							return;
						} else {
							// The cache key is the Base64 of the absolute path plus "_share".
							// Bitmaps for the same file stored under other keys are not reused
							// here.
							String key = SecureKeyUtil.getInstance().encodeStringToBase64(photo.getAbsolutePath() + "_share");
							Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(key);
							if (bitmap != null) {
								holder.sharePostImgLeft.setImageBitmap(bitmap);
								// The tag is reset to empty because the bitmap is already in place
								// and no load for a path is pending on this view.
								holder.sharePostImgLeft.setTag("");
								holder.sharePostProgressBarLeft.setVisibility(View.GONE);
								return;
							} else {
								int w = holder.sharePostImgLeft.getLayoutParams().width;
								int h = holder.sharePostImgLeft.getLayoutParams().height;
								// The progress bar's current visibility and the image path are
								// stored as tags before the load task starts.
								holder.sharePostProgressBarLeft.setTag(holder.sharePostProgressBarLeft.getVisibility());
								holder.sharePostImgLeft.setTag(photo.getAbsolutePath());
								imageCache.newPostCardViewTask(holder.sharePostImgLeft, holder.sharePostProgressBarLeft).executeOnExecutor(Executors.getInstance(), photo.getAbsolutePath(), String.valueOf(w), String.valueOf(h), String.valueOf(0), String.valueOf(1), "share", "8");
								return;
							}
						}
					}
				}
			}
		}

		FileManager.getInstance().downloadAndUnZipPostFileFromS3(response, postFileInfo,
				msgContent.getNoteImageZipPassword(), 0,
				null, this.account);
	}

	private void setThumbView(ChatMessageHolder holder, MsgContentBean msgContent) {
		holder.sharePostThumbImgLeft.setVisibility(View.VISIBLE);
		holder.sharePostThumbImgLeft.setClipToOutline(true);
		// A note written by this account uses the locally stored thumbnail when a thumb key is
		// saved; otherwise a generated photo from the nickname is used.
		if (msgContent.getNoteCreatorName().equals(this.account)) {
			if(!PreferenceUtil.getInstance().getThumbKey(this.account).isEmpty() &&
					checkPhotoExists(PictureUtil.getThumbPath(null, "s", this.account))) {
				Bitmap thumbBitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", this.account), String.valueOf(38));
				if (thumbBitmap != null) {
					holder.sharePostThumbImgLeft.setImageBitmap(thumbBitmap);
				}
			} else{
				Bitmap thumnailBmp = ImageCache.getInstance().getPhoto(this.account, PreferenceUtil.getInstance().getNickName(this.account));
				holder.sharePostThumbImgLeft.setImageBitmap(thumnailBmp);
			}
		} else {
			// The creator is stored as a contact if unknown, with last-active time 0.
			Contact contact = getOrCreateContact(msgContent.getNoteCreatorName(), 0);
			if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() &&
					PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account))) {
				Bitmap thumbBitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account), String.valueOf(38));
				if (thumbBitmap != null) {
					holder.sharePostThumbImgLeft.setImageBitmap(thumbBitmap);
				} else {
					Bitmap thumnailBmp = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
					holder.sharePostThumbImgLeft.setImageBitmap(thumnailBmp);
				}
			} else {
				Bitmap thumnailBmp = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
				holder.sharePostThumbImgLeft.setImageBitmap(thumnailBmp);
			}
		}
	}

	private Contact getOrCreateContact(String accountName) {
		Contact contact = this.mDBManager.getContactByAccountName(accountName);
		if (contact == null) {
			contact = this.mDBManager.addContact(accountName, accountName, "", 0, false, false);
			if (!accountName.equals(account)) {
				MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
			}
		}
		return contact;
	}

	/**
	 * This overload always requests the profile of a newly added contact, even when it is this
	 * account; the one-argument overload skips that request for the own account.
	 */
	private Contact getOrCreateContact(String accountName, long lastActiveTime) {
		Contact contact = SecureCommDBManager.getInstance(this.account).getContactByAccountName(accountName);
		if (contact == null) {
			contact = SecureCommDBManager.getInstance(this.account).addContact(accountName, accountName, "", lastActiveTime, false, false);
			MqttClientManager.getInstance(this.account).getUserProfileFromAPI(accountName);
		}
		return contact;
	}
	private void handleLikeCount(ChatMessageHolder holder, MsgContentBean msgContent) {
		if (msgContent.getNoteLikeCount() > 0) {
			holder.sharePostLikeFrameLeft.setVisibility(View.VISIBLE);
			holder.sharePostLikeCountTxtLeft.setText(String.valueOf(msgContent.getNoteLikeCount()));
			holder.sharePostLikeCountTxtLeft.setTextColor(holder.sharePostContentTxtLeft.getCurrentTextColor());
		} else {
			// INVISIBLE rather than GONE keeps the like frame's space, so card height does not
			// depend on the like count.
			holder.sharePostLikeFrameLeft.setVisibility(View.INVISIBLE);
		}
	}

	private void handlePostTextOwn(ChatMessageHolder holder, MsgContentBean msgContent) {
		if(!msgContent.getNoteMsg().isEmpty()) {
			if(!msgContent.isNoteHaveFile() && !msgContent.isNoteHaveImage()) {
				holder.sharePostContentTxtRight.setTextColor(Tools.getAttrColor(context, R.attr.color_text_menu));
			} else {
				holder.sharePostContentTxtRight.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));
			}
			holder.sharePostContentTxtRight.setText(msgContent.getNoteMsg());
		} else if(msgContent.isNoteHaveFile()) {
			holder.sharePostContentTxtRight.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));
			String filename = msgContent.getNoteFileName().trim().toLowerCase();
			if(filename.contains(".")) {
				filename.substring(filename.lastIndexOf("."));
			}
			holder.sharePostContentTxtRight.setText(filename + "\uD83D\uDCCE");
		} else {
			holder.sharePostContentTxtRight.setText("");
		}
	}

	private void handlePreviewImageOwn(ChatMessageHolder holder, MsgContentBean msgContent) {
		if (msgContent.isNoteHaveImage()) {
			String filename = msgContent.getNoteImageName();
			if(filename.contains(".")) {
				filename = filename.substring(filename.lastIndexOf("."));
			}
			holder.sharePostDocumentImgRight.setVisibility(View.GONE);
			holder.sharePostImgRight.setImageDrawable(new ColorDrawable(Tools.getAttrColor(context, R.attr.color_bg_black_0D)));
			holder.sharePostProgressBarRight.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(msgContent.getNoteMsg()) || msgContent.getNoteLikeCount() != 0) {
				holder.sharePostImgMaskRight.setVisibility(View.VISIBLE);
			} else {
				holder.sharePostImgMaskRight.setVisibility(View.GONE);
			}
			holder.sharePostImgRight.setVisibility(View.VISIBLE);
			getPostPreviewImageOwn(holder, msgContent);
		} else {
			if(msgContent.isNoteHaveFile()) {
				String filename = msgContent.getNoteFileName();
				String ext = "";
				if(filename.contains(".")) {
					ext = filename.substring(filename.lastIndexOf("."));
				}
				int resImage;
				switch (ext) {
					case ".docx":
					case ".doc":
						resImage = R.drawable.ic_files_doc;
						break;
					case ".xlsx":
					case ".xls":
					case ".csv":
						resImage = R.drawable.ic_files_xls;
						break;
					case ".ppt":
					case ".pptx":
						resImage = R.drawable.ic_files_ppt;
						break;
					case ".zip":
						resImage = R.drawable.ic_files_zip;
						break;
					case ".txt":
						resImage = R.drawable.ic_files_txt;
						break;
					case ".rec":
						resImage = R.drawable.ic_files_rec;
						break;
					case ".pdf":
						resImage = R.drawable.ic_files_pdf;
						break;
					default:
						resImage = R.drawable.ic_files_file;
						break;
				}
				holder.sharePostDocumentImgRight.setVisibility(View.VISIBLE);
				holder.sharePostDocumentImgRight.setImageResource(resImage);
				holder.sharePostProgressBarRight.setVisibility(View.GONE);
				holder.sharePostImgMaskRight.setVisibility(View.VISIBLE);
				holder.sharePostImgRight.setImageResource(R.drawable.share_post_msg_file_background);
				holder.sharePostImgRight.setVisibility(View.VISIBLE);
			} else {
				holder.sharePostDocumentImgRight.setVisibility(View.GONE);
				holder.sharePostImgRight.setVisibility(View.VISIBLE);
				holder.sharePostProgressBarRight.setVisibility(View.GONE);
				holder.sharePostImgMaskRight.setVisibility(View.GONE);
				holder.sharePostImgRight.setImageResource(Tools.getResourceId(context, R.attr.drawable_bg_post_forward));
			}
		}
	}


}
