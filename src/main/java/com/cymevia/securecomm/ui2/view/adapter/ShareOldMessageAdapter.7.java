package com.cymevia.securecomm.ui2.view.adapter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.util.Executors;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

public class ShareOldMessageAdapter extends BaseMessageAdapter {

	private BaseActivity context;
	private ImageCache imageCache;
	private String account;
	/**
	 * Static, so it is computed once when the class loads and never refreshed. 2592000000 ms is 30
	 * × 24 × 3600 × 1000, i.e. 30 days before that moment.
	 */
	private static long expiredTime = SyncTimeUtil.getTime() - 2592000000L;
	private Handler mHandler;
	private boolean fNeedRefresh = false;
	private ArrayList<String> downloadFile = new ArrayList<>();
	private ArrayList<ChatMessage> chatList;
	private SecureCommDBManager mDBManager;

	/**
	 * Binds an own (right-side) image message from the JSON body. Any parse or lookup failure
	 * falls to the catch, which only draws a placeholder for status 4 or 5. Status icons are set
	 * afterwards in every case.
	 */
	private void handleMsgTypeImageOwn(ChatMessageHolder holder, ChatMessage msg, MsgContentBean msgContentBean, boolean diaLogCanceled) {

		int textWidth = 0;
		try {
			JsonReader reader = new JsonReader(new StringReader(holder.message.getMsg()));
			// Lenient mode lets non-strict JSON bodies parse instead of throwing.
			reader.setLenient(true);
			JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
			File file = new File(json.get("thumb_path").getAsString());
			String msgContent = "";

			if (json.get("msg") != null) {
				msgContent = json.get("msg").getAsString();
			}
			if (msgContent.isEmpty()) {
				holder.imageMsgRight.setVisibility(View.GONE);
			}
			else {
				holder.imageMsgRight.setVisibility(View.VISIBLE);
				holder.imageMsgRight.setText(msgContent);
				Rect bounds = new Rect();
				CharSequence textCS = holder.imageMsgRight.getText();
				holder.imageMsgRight.getPaint().getTextBounds(textCS.toString(), 0, textCS.length(), bounds);
				textWidth = bounds.width();
			}

			int width = json.get("image_width") != null ? json.get("image_width").getAsInt() : 0;
			int height = json.get("image_height") != null ? json.get("image_height").getAsInt() : 0;
			// A missing or zero height gives Infinity or NaN here, not an exception. The ratio is
			// only used below when both sides are positive.
			float aspectRatio = (1.0f * width)/(1.0f * height);
			if (msg.getTrTime() > expiredTime){
				if (msg.isReadToDeleteMsg() == false){
					holder.shareMediaImgRight.setVisibility(View.VISIBLE);
				}

			}

			// Any nonzero expired value blocks the thumbnail download; only 1 shows the expired
			// mask.
			int expired = (json.get("expired") != null) ? json.get("expired").getAsInt() : 0;
			if (!file.exists()) {
				// 146 dp in pixels, e.g. 292 px at density 2.0.
				holder.imgRight.getLayoutParams().width = (int) (context.getResources().getDisplayMetrics().density * 146);
				holder.imgRight.getLayoutParams().height = (int) (context.getResources().getDisplayMetrics().density * 146);
				holder.imgRight.setBackgroundResource(R.drawable.image_background);
				holder.imgRight.setImageResource(android.R.color.transparent);
				holder.expiredRightContainer.setVisibility(View.GONE);

				// A missing thumb_key throws and lands in the placeholder catch.
				String thumbKey = json.get("thumb_key").getAsString();
				String showImageUrl = thumbKey.length() == 0 ? json.get("preview_image_url").getAsString() : thumbKey;
				// downloadFile stops repeated binds of the same row from starting parallel
				// downloads. Every path must remove the key again, or the image is never fetched.
				if (expired == 0 && !downloadFile.contains(showImageUrl)) {
					downloadFile.add(showImageUrl);
					if (thumbKey.length() == 0) {
						getPreviewImage(holder,showImageUrl);
					} else {
						// Captured now so the callback updates this message even if the holder is
						// rebound to another row meanwhile.
						ChatMessage downloadMsg = holder.message;
						AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
							int retry = 0;
							@Override
							public void onRequestSuccess(Object result) {
								try {
									JsonReader reader = new JsonReader(new StringReader(downloadMsg.getMsg()));
									reader.setLenient(true);
									JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
									if (json.has("zip_password")) {
										ZipUtil.extractAll((String) result, result + "_folder", json.get("zip_password").getAsString());
										File dir = new File(result + "_folder");
										// The first entry listed in the extracted folder is taken
										// as the thumbnail. An empty folder throws, leaving the
										// message unchanged.
										json.addProperty("thumb_path", new File(dir, dir.list()[0]).getAbsolutePath());
										// The archive is only removed when the VM exits.
										new File(result.toString()).deleteOnExit();
									} else {
										json.addProperty("thumb_path", result.toString());
									}
									// Persisted before the in-memory copy and the refresh, so the
									// rebind finds thumb_path on disk and takes the display
									// branch.
									mDBManager.updateMessageById(downloadMsg.getId(), json.toString());
									mDBManager.updateMessageStatusIfNewer(downloadMsg.getId(), 3);
									downloadMsg.setMsg(json.toString());
									notifyDataSetChanged();
								}catch (Exception e){
									e.printStackTrace();
								}finally {
									// In this branch showImageUrl equals thumbKey, so this clears
									// the entry added above.
									downloadFile.remove(thumbKey);
								}
							}

							@Override
							public void onRequestFail(Exception e) {
								// Up to three re-downloads after the first failure, four attempts
								// in all. A missing file is never retried.
								if (retry < 3 && !(e instanceof FileNotFoundException)){
									FileManager.getInstance().downloadFile(this, account, PreferenceUtil.getInstance().getToken(account), thumbKey, thumbKey, null, account);
								} else {
									downloadFile.remove(thumbKey);
								}
								retry++;
							}
						};
						FileManager.getInstance().downloadFile(onResponseListener, account, PreferenceUtil.getInstance().getToken(account), thumbKey, thumbKey, null, account);
					}
				}
			} else {
				holder.expiredRightContainer.setVisibility(View.GONE);
				holder.imgRight.setBackgroundResource(android.R.color.transparent);
				if (diaLogCanceled) {
					holder.imgRight.setImageResource(android.R.color.transparent);
				}
				holder.imgRight.setTag(holder.imgRightMask);
				SecureKeyUtil.getInstance();
				// The cache key is the Base64 of the file's absolute path.
				Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(SecureKeyUtil.encodeMessageToBase64(String.valueOf(file.getAbsolutePath()).getBytes()));
				if (bitmap != null) {
					holder.imgRight.getLayoutParams().width = bitmap.getWidth();
					holder.imgRight.getLayoutParams().height = bitmap.getHeight();
					holder.imgRightMask.getLayoutParams().width = holder.imgRight.getLayoutParams().width;
					holder.imgRightMask.getLayoutParams().height = holder.imgRight.getLayoutParams().height;
				} else if (width > 0 && height > 0) {
					Point point = DataGenerator.getImageWidthHeightByAspectRatio(aspectRatio, 0.8965517f);
					holder.imgRight.getLayoutParams().width = point.x;
					holder.imgRight.getLayoutParams().height = point.y;
				} else {
					holder.imgRight.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
					holder.imgRight.getLayoutParams().height = (int)(context.getResources().getDisplayMetrics().density*290);
				}

				int imageWidth = holder.imgRight.getLayoutParams().width;
				int imageHeight = holder.imgRight.getLayoutParams().height;

				int isForwardingType = 0;
				// Only consulted when handleImageAndTextWidth returns false; otherwise the loader
				// gets 0.
				if(true != handleImageAndTextWidth(true, holder, msg, textWidth, imageWidth))
				{
					isForwardingType = getForwardType(msg) == 0 ? 1 : 0;
				}
				int onlyImage = msgContent.isEmpty() ? 1 : 0;

				imageCache.newTask(context, holder.imgRight).executeOnExecutor(Executors.getInstance(), file.getAbsolutePath(), String.valueOf(imageWidth), String.valueOf(imageHeight), String.valueOf(isForwardingType), String.valueOf(onlyImage));
				if (expired == 1) {
					holder.imgRightMask.setVisibility(View.VISIBLE);
					holder.expiredRightContainer.setVisibility(View.VISIBLE);
					holder.imageExpiredRight.setImageResource(R.drawable.expired_icon);
				}
			}

			// Recomputed independently of the value passed to the image loader.
			int isForwardingType = getForwardType(msg) == 0 ? 1 : 0;

			showContentFrameByType(holder, holder.imageFrameRight);
			enableImageDialogRightFrame(holder, holder.imageFrameRight, isForwardingType);
			handleRightForwardedMsgUI(holder, msg, holder.imageFrameRight);
			handleDialogFrameShoeHide(holder, msg, holder.imageFrameRight, msgContent.isEmpty());

			holder.imageFrameRight.setPadding(0, 0, 0, 0);
			holder.textRead.setVisibility(View.INVISIBLE);
			holder.imgRightMask.setVisibility(View.GONE);
			holder.textVideoDurationRight.setVisibility(View.GONE);
			holder.textVideoSizeRight.setVisibility(View.GONE);
		} catch (Exception e) {
			// Fallback placeholder when the image could not be shown
			if (msg.getStatus() == 4 || msg.getStatus() == 5) {

				holder.imgRight.getLayoutParams().width = (int) (context.getResources().getDisplayMetrics().density * 146);
				holder.imgRight.getLayoutParams().height = (int) (context.getResources().getDisplayMetrics().density * 146);
				holder.expiredRightContainer.setVisibility(View.VISIBLE);
				holder.imgRight.setBackgroundResource(R.drawable.image_background);
				holder.imgRight.setImageResource(android.R.color.transparent);
				holder.imageExpiredRight.setImageResource(R.drawable.expired_icon_2);

				handleImageAndTextWidth(true, holder, msg, textWidth, holder.imgRight.getLayoutParams().width);
			}
		}

		// Read message
		if (msg.getFromDevice() == 3) {
			// Device values 3 and 4 show a fixed icon regardless of status.
			holder.textRead.setVisibility(View.INVISIBLE);
			holder.textRead.setText("");
			holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
			holder.imgProgress.setVisibility(View.VISIBLE);
		} else if (msg.getFromDevice() == 4) {
			holder.textRead.setVisibility(View.INVISIBLE);
			holder.textRead.setText("");
			holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
			holder.imgProgress.setVisibility(View.VISIBLE);
		} else {
			switch (msg.getStatus()) {
				case 0:
				case 1:
				case 2:
					holder.textRead.setVisibility(View.INVISIBLE);
					holder.imgProgress.setVisibility(View.VISIBLE);
					// 15 * 60 * 1000 = 900000 ms. An unsent message older than 15 minutes is shown
					// as failed.
					if ((SyncTimeUtil.getTime() - msg.getTrTime() > 15 * 60 * 1000)) {
						holder.imgProgress.setImageResource(R.drawable.chta_failure);
					} else {
						// The flag allows only one pending refresh for the whole adapter, however
						// many rows are still sending.
						if (fNeedRefresh == false){
							fNeedRefresh = true;
							mHandler.postDelayed(() -> {
								fNeedRefresh = false;
								// Re-sorted and unsent ids recomputed before notifying, so rows
								// rebind in the new order.
								Collections.sort(chatList);
								setUnsendMsgId();
								notifyDataSetChanged();
							}, 10000);
						}
						holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
					}
					break;
				case 3:
					holder.imgProgress.setVisibility(View.GONE);
					if (msg.isReadToDeleteMsg() == true) {
						holder.textRead.setVisibility(View.VISIBLE);
						holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
						holder.textRead.setText(msg.getReadToDeleteCountString(SyncTimeUtil.getTime()));
					} else {
						holder.textRead.setVisibility(View.INVISIBLE);
						holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
					break;
				case 4:
					holder.imgProgress.setVisibility(View.GONE);
					holder.textRead.setVisibility(View.VISIBLE);
					holder.textRead.setText("");
					break;
				case 5:
					holder.imgProgress.setVisibility(View.GONE);
					holder.textRead.setVisibility(View.VISIBLE);
					if (msg.isReadToDeleteMsg() == true) {
						holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
						holder.textRead.setText(msg.getReadToDeleteCountString(SyncTimeUtil.getTime()));
					} else {
						holder.textRead.setText("");
						holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
					}
					break;
				default:
					holder.textRead.setText("");
					break;
			}
		}
	}

}
