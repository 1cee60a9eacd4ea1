package com.cymevia.securecomm.ui2.view.adapter;

import android.os.Build;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.GroupChatMessageHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

public class GroupChatMessageAdapter extends BaseMessageAdapter {
	
	private BaseActivity context;
	
	// Conversation
	private List<GroupChatMessage> chatList;
	// 圖檔
	private ImageCache imageCache;
	/**
	 * Cache of quoted messages keyed by quoted global id. A null value means the id was already
	 * looked up and not found.
	 */
	private HashMap<Long, GroupChatMessage> quoteMessageMap = new HashMap<>();

	private SecureCommDBManager mDBManager;

	private JsonParser jsonParser;

	private String account;

	/**
	 * Binds the quote block of a group message on the side given by isRight. Every view it touches
	 * is reset first, so a recycled holder shows nothing left over from an earlier message.
	 */
	private void handleQuoteMsg(GroupChatMessageHolder holder, MsgContentBean contentBean, boolean isRight) {
		RelativeLayout frameQuote = isRight ? holder.frameQuoteRight : holder.frameQuoteLeft;
		LinearLayout layoutQuote = isRight ? holder.layoutQuoteRight : holder.layoutQuoteLeft;
		TextView textQuoteTitle = isRight ? holder.textQuoteTitleRight : holder.textQuoteTitleLeft;
		TextView textQuoteContent = isRight ? holder.textQuoteContentRight : holder.textQuoteContentLeft;
		TextView textQuoteUnavailable = isRight ? holder.textQuoteUnavailableRight : holder.textQuoteUnavailableLeft;
		ImageView imageQuote = (isRight ? holder.imageQuoteRight : holder.imageQuoteLeft);
		ViewGroup framePostComment = isRight ? holder.framePostCommentRight : holder.framePostCommentLeft;
		View frameMapView = isRight ? holder.mapViewLayoutRight : holder.mapViewLayoutLeft;

		// The map view is hidden on every bind, quote or not, so a recycled holder never keeps it.
		frameMapView.setVisibility(View.GONE);

		if (contentBean.isQuoteMsg()) {
			layoutQuote.setVisibility(View.VISIBLE);
			frameQuote.setVisibility(View.VISIBLE);
			framePostComment.setVisibility(View.GONE);
			textQuoteUnavailable.setVisibility(View.GONE);

			GroupChatMessage quoteMsg = null;

			// containsKey is used rather than get() != null because a lookup that found nothing
			// stores null. Later binds of the same quote then skip the list scan and the database
			// query.
			if (!quoteMessageMap.containsKey(contentBean.getQuoteGlobalId())) {
				boolean isFind = false;
				// The loaded conversation is searched before the database, so a quote of a visible
				// message costs no query.
				for (GroupChatMessage message : chatList) {
					if (message.getGlobalId() == contentBean.getQuoteGlobalId()) {
						quoteMessageMap.put(contentBean.getQuoteGlobalId(), message);
						quoteMsg = message;
						isFind = true;
						break;
					}
				}
				// not in the loaded list: load it from the database
				if (!isFind) {
					quoteMsg = mDBManager.getGroupMessageByGlobalId(contentBean.getQuoteGlobalId(), true);
					quoteMessageMap.put(contentBean.getQuoteGlobalId(), quoteMsg);
				}
			} else {
				quoteMsg = quoteMessageMap.get(contentBean.getQuoteGlobalId());
			}

			// Quoted message missing or of a type that cannot be shown as a quote
			if (quoteMsg == null || quoteMsg.getHashType() == 4
					|| contentBean.getQuoteGlobalId() < 1
					|| quoteMsg.getMsgType() == 400
					|| quoteMsg.getMsgType() == 401
					|| quoteMsg.getMsgType() == 402) {
				// The quote text and image stay hidden; only the "unavailable" label shows for
				// this message.
				layoutQuote.setVisibility(View.GONE);
				textQuoteUnavailable.setVisibility(View.VISIBLE);
				return;
			}

			textQuoteTitle.setText(contentBean.getQuoteDisplayName());

			MsgContentBean orMsg = new MsgContentBean(quoteMsg.getMsg(), quoteMsg.getMsgType());

			// Only in HTML parse mode is the quoted message's own text rendered. Otherwise the
			// preview text carried in contentBean is shown.
			if (orMsg.getParseMode().equals("HTML")) {
				String text = orMsg.getMsg();
				// FROM_HTML_MODE_COMPACT exists only from API 24. Older devices use the
				// single-argument fromHtml.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					textQuoteContent.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE);
				} else {
					textQuoteContent.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
				}
			} else {
				textQuoteContent.setText(contentBean.getQuoteContent());
			}
			// The icon, image and unavailable label are cleared before the switch; only the
			// matching case turns one back on. Types with no case show the text alone.
			textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
			textQuoteUnavailable.setVisibility(View.GONE);
			imageQuote.setVisibility(View.GONE);


			int quoteMsgType = quoteMsg.getMsgType();

			switch (quoteMsgType) {
				case 0: {
					// plain text: nothing more to show
					break;
				}
				case 2:
				case 6: {
					// show the thumbnail stored at thumb_path
					imageQuote.setVisibility(View.VISIBLE);

					JsonReader jsonReader;

					try {
						jsonReader = new JsonReader(new StringReader(quoteMsg.getMsg()));
						// Lenient mode lets slightly malformed stored JSON still parse. A missing
						// thumb_path or a non-object body throws and lands in the catch below,
						// which marks the quote unavailable.
						jsonReader.setLenient(true);

						JsonParser parser = new JsonParser();
						JsonObject contentJson = parser.parse(jsonReader).getAsJsonObject();

						File imageFile = new File(contentJson.get("thumb_path").getAsString());

						if (imageFile.exists()) {
							frameQuote.setBackgroundResource(android.R.color.transparent);

							// The thumbnail is scaled to the image view's layout size.
							int newWidth = imageQuote.getLayoutParams().width;
							int newHeight = imageQuote.getLayoutParams().height;

							imageCache.newQuoteTask(context, imageQuote)
									.executeOnExecutor(Executors.getInstance(), imageFile.getAbsolutePath(), String.valueOf(newWidth), String.valueOf(newHeight), String.valueOf(1), String.valueOf(1));
						} else {
							layoutQuote.setVisibility(View.GONE);
							textQuoteUnavailable.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
						layoutQuote.setVisibility(View.GONE);
						textQuoteUnavailable.setVisibility(View.VISIBLE);
					}
					break;
				}
				case 3: {
					textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_reply_voice_message, 0, 0, 0);
					break;
				}
				case 33: {
					imageQuote.setVisibility(View.VISIBLE);

					MsgContentBean stickerBean = new MsgContentBean(quoteMsg.getMsg(), quoteMsg.getMsgType(),
							0);

					// The sticker path is built from the quoted message's product and sticker ids.
					// A file that is missing or unreadable marks the quote unavailable.
					if (contentBean.IsValid()) {
						File imageFile = new File(GlobalData.getStickerPath(stickerBean.getProductId(), stickerBean.getStickerId()));
						if (Tools.isImageFileReadable(imageFile)) {
							imageQuote.setBackgroundResource(android.R.color.transparent);
							Tools.displayImageFromFilePathWithNoGlide(context, imageQuote, imageFile.getAbsolutePath());
						} else {
							layoutQuote.setVisibility(View.GONE);
							textQuoteUnavailable.setVisibility(View.VISIBLE);
						}
					} else {
						layoutQuote.setVisibility(View.GONE);
						textQuoteUnavailable.setVisibility(View.VISIBLE);
					}
					break;
				}

				case 8: {
					textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_reply_file, 0, 0, 0);
					break;
				}
				case 7: {
					JsonObject fileObject = jsonParser.parse(quoteMsg.getOriMsg()).getAsJsonObject();
					// Without gif_key the quote is unavailable. With gif_key but no gif_url, the
					// quote keeps its text and no image.
					if (!fileObject.has("gif_key")) {
						layoutQuote.setVisibility(View.GONE);
						textQuoteUnavailable.setVisibility(View.VISIBLE);
						break;
					}

					if (fileObject.has("gif_url")) {
						String urlStr = fileObject.get("gif_url").getAsString();

						imageQuote.setVisibility(View.VISIBLE);
						// Glide keeps its request in the view tag. Clearing a tag set elsewhere on
						// a recycled view avoids Glide rejecting the target.
						imageQuote.setTag(null);
						GlideApp.with(context)
								.asBitmap()
								.load(urlStr)
								.thumbnail(Glide.with(context).asBitmap().load(urlStr))
								.transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(4)))
								.into(imageQuote);
					}
					break;
				}
			}
		} else {
			// This hides the quote block only; the map view was already hidden above.
			layoutQuote.setVisibility(View.GONE);
			frameQuote.setVisibility(View.GONE);
		}
	}

	/**
	 * Same lookup and per-type rendering as handleQuoteMsg, but for sticker messages. Here the
	 * preview text always comes from contentBean, with no HTML mode.
	 */
	private void handleStickerQuoteMsg(GroupChatMessageHolder holder, MsgContentBean contentBean, boolean isRight) {
		RelativeLayout frameStickerQuote = isRight ? holder.frameStickerQuoteRight : holder.frameStickerQuoteLeft;
		LinearLayout layoutStickerQuote = isRight ? holder.layoutStickerQuoteRight : holder.layoutStickerQuoteLeft;
		TextView textStickerQuoteTitle = isRight ? holder.textStickerQuoteTitleRight : holder.textStickerQuoteTitleLeft;
		TextView textStickerQuoteContent = isRight ? holder.textStickerQuoteContentRight : holder.textStickerQuoteContentLeft;
		TextView textStickerQuoteUnavailable = isRight ? holder.textStickerQuoteUnavailableRight : holder.textStickerQuoteUnavailableLeft;
		ImageView imageStickerQuote = (isRight ? holder.imageStickerQuoteRight : holder.imageStickerQuoteLeft);
		RelativeLayout stickerFrame = isRight ? holder.stickerFrameRight : holder.stickerFrameLeft;

		if (contentBean.isQuoteMsg()) {
			layoutStickerQuote.setVisibility(View.VISIBLE);
			frameStickerQuote.setVisibility(View.VISIBLE);
			textStickerQuoteUnavailable.setVisibility(View.GONE);

			// A quoted sticker gets a dialog frame around it on its own side. Without a quote, the
			// frame background is transparent instead.
			if (isRight) {
				enableDialogRightFrame(holder, stickerFrame);
			} else {
				enableDialogLeftFrame(holder, stickerFrame);
			}

			GroupChatMessage quoteMsg = null;

			// Shares quoteMessageMap with handleQuoteMsg, so a quote resolved by either is reused
			// by both.
			if (!quoteMessageMap.containsKey(contentBean.getQuoteGlobalId())) {
				boolean isFind = false;
				for (GroupChatMessage message : chatList) {
					if (message.getGlobalId() == contentBean.getQuoteGlobalId()) {
						quoteMessageMap.put(contentBean.getQuoteGlobalId(), message);
						quoteMsg = message;
						isFind = true;
						break;
					}
				}
				// not in the loaded list: load it from the database
				if (!isFind) {
					quoteMsg = mDBManager.getGroupMessageByGlobalId(contentBean.getQuoteGlobalId(), true);
					quoteMessageMap.put(contentBean.getQuoteGlobalId(), quoteMsg);
				}
			} else {
				quoteMsg = quoteMessageMap.get(contentBean.getQuoteGlobalId());
			}

			// Quoted message missing or of a type that cannot be shown as a quote
			if (quoteMsg == null || quoteMsg.getHashType() == 4
					|| contentBean.getQuoteGlobalId() < 1
					|| quoteMsg.getMsgType() == 400
					|| quoteMsg.getMsgType() == 401
					|| quoteMsg.getMsgType() == 402) {
				layoutStickerQuote.setVisibility(View.GONE);
				textStickerQuoteUnavailable.setVisibility(View.VISIBLE);
				return;
			}

			textStickerQuoteTitle.setText(contentBean.getQuoteDisplayName());
			textStickerQuoteContent.setText(contentBean.getQuoteContent());
			textStickerQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
			textStickerQuoteUnavailable.setVisibility(View.GONE);
			imageStickerQuote.setVisibility(View.GONE);


			int quoteMsgType = quoteMsg.getMsgType();

			switch (quoteMsgType) {
				case 0: {
					// plain text: nothing more to show
					break;
				}
				case 2:
				case 6: {
					// show the thumbnail stored at thumb_path
					imageStickerQuote.setVisibility(View.VISIBLE);

					JsonReader jsonReader;

					try {
						jsonReader = new JsonReader(new StringReader(quoteMsg.getMsg()));
						jsonReader.setLenient(true);

						JsonParser parser = new JsonParser();
						JsonObject contentJson = parser.parse(jsonReader).getAsJsonObject();

						File imageFile = new File(contentJson.get("thumb_path").getAsString());

						if (imageFile.exists()) {
							frameStickerQuote.setBackgroundResource(android.R.color.transparent);

							int newWidth = imageStickerQuote.getLayoutParams().width;
							int newHeight = imageStickerQuote.getLayoutParams().height;

							imageCache.newQuoteTask(context, imageStickerQuote)
									.executeOnExecutor(Executors.getInstance(), imageFile.getAbsolutePath(), String.valueOf(newWidth), String.valueOf(newHeight), String.valueOf(1), String.valueOf(1));
						} else {
							layoutStickerQuote.setVisibility(View.GONE);
							textStickerQuoteUnavailable.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) {
						e.printStackTrace();
						layoutStickerQuote.setVisibility(View.GONE);
						textStickerQuoteUnavailable.setVisibility(View.VISIBLE);
					}
					break;
				}
				case 3: {
					textStickerQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_reply_voice_message, 0, 0, 0);
					break;
				}
				case 33: {
					imageStickerQuote.setVisibility(View.VISIBLE);

					MsgContentBean stickerBean = new MsgContentBean(quoteMsg.getMsg(), quoteMsg.getMsgType(),
							0);

					if (contentBean.IsValid()) {
						File imageFile = new File(GlobalData.getStickerPath(stickerBean.getProductId(), stickerBean.getStickerId()));
						if (Tools.isImageFileReadable(imageFile)) {
							imageStickerQuote.setBackgroundResource(android.R.color.transparent);
							Tools.displayImageFromFilePathWithNoGlide(context, imageStickerQuote, imageFile.getAbsolutePath());
						} else {
							layoutStickerQuote.setVisibility(View.GONE);
							textStickerQuoteUnavailable.setVisibility(View.VISIBLE);
						}
					} else {
						layoutStickerQuote.setVisibility(View.GONE);
						textStickerQuoteUnavailable.setVisibility(View.VISIBLE);
					}
					break;
				}
				case 8: {
					textStickerQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_reply_file, 0, 0, 0);
					break;
				}
				case 7: {
					JsonObject fileObject = jsonParser.parse(quoteMsg.getOriMsg()).getAsJsonObject();
					if (!fileObject.has("gif_key")) {
						layoutStickerQuote.setVisibility(View.GONE);
						textStickerQuoteUnavailable.setVisibility(View.VISIBLE);
						break;
					}

					if (fileObject.has("gif_url")) {
						String urlStr = fileObject.get("gif_url").getAsString();
						imageStickerQuote.setVisibility(View.VISIBLE);

						imageStickerQuote.setTag(null);
						GlideApp.with(context)
								.asBitmap()
								.load(urlStr)
								.thumbnail(Glide.with(context).asBitmap().load(urlStr))
								.transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(4)))
								.into(imageStickerQuote);
					}
					break;
				}
			}
		} else {
			// Only the outer frame is hidden. The inner layout and the unavailable label keep
			// whatever state they had.
			frameStickerQuote.setVisibility(View.GONE);
			stickerFrame.setBackgroundResource(android.R.color.transparent);
		}
	}

	/**
	 * For type 702 this shows the comment frame and hides the message text and the quote views.
	 * handleQuoteMsg, for a quote, hides the comment frame, so when both apply the one called
	 * later decides what shows.
	 */
	private void handleNewComment(GroupChatMessageHolder holder, MsgContentBean contentBean, boolean isRight) {
		ViewGroup framePostComment = isRight ? holder.framePostCommentRight : holder.framePostCommentLeft;
		TextView textPostCommentTitle = isRight ? holder.textPostCommentTitleRight : holder.textPostCommentTitleLeft;
		TextView textPostComment = isRight ? holder.textPostCommentRight : holder.textPostCommentLeft;
		TextView textMessage = isRight ? holder.textMessageRight : holder.textMessageLeft;
		RelativeLayout frameQuote = isRight ? holder.frameQuoteRight : holder.frameQuoteLeft;
		LinearLayout layoutQuote = isRight ? holder.layoutQuoteRight : holder.layoutQuoteLeft;

		if (contentBean.getMsgType() == 702) {
			framePostComment.setVisibility(View.VISIBLE);
			textMessage.setVisibility(View.GONE);
			layoutQuote.setVisibility(View.GONE);
			frameQuote.setVisibility(View.GONE);

			String creatorName = contentBean.getNoteCreatorName();

			// The creator id is replaced by a display name: the user's own nickname for this
			// account, otherwise the contact's display name. If no contact matches, the raw id
			// stays.
			if (creatorName.equals(account)) {
				creatorName = PreferenceUtil.getInstance().getNickName(account);
			} else {
				Contact creatorIdContact = GlobalData.getInstance(account).getContact(creatorName);
				if (creatorIdContact != null) {
					creatorName = creatorIdContact.getNameForDisplay();
				}
			}

			// The creator name is highlighted inside the formatted title. The same string is
			// passed to both calls so the highlight finds it.
			textPostCommentTitle.setText(
					Tools.getHighlightStr(
							context.getString(R.string.msg_new_comment_6, creatorName),
							creatorName,
							Tools.getAttrColor(context, R.attr.color_text_title)
					)
			);

			textPostComment.setText(contentBean.getNoteCommentMsg());
		} else {
			framePostComment.setVisibility(View.GONE);
		}
	}
}
