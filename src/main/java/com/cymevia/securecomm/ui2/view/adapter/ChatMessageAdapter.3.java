package com.cymevia.securecomm.ui2.view.adapter;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.util.ArrayList;
import java.util.Collections;

public class ChatMessageAdapter extends BaseMessageAdapter {

	private BaseActivity context;

	private ArrayList<ChatMessage> chatList;
	private long targetGlobalId;
	private long unsendMsgId;
	private String account;
	private boolean highLight = false;
	private int PADDING_BUBBLE;

	private Handler mHandler;


	/**
	 * Holders are recycled, so every kanban row hides all other frames explicitly. Otherwise a row
	 * would keep views from the message it showed before.
	 */
	private void handleMsgTypeKanbanUI(ChatMessageHolder holder) {
		holder.textAnnounce.setVisibility(View.GONE);
		holder.leftMessage.setVisibility(View.GONE);
		holder.rightMessage.setVisibility(View.GONE);
		holder.centerMessage.setVisibility(View.VISIBLE);
		holder.textNoteMessage.setVisibility(View.GONE);
		holder.centerContent.setVisibility(View.GONE);
	}

	private void handleMsgTypeKanbanNewCard(ChatMessageHolder holder, ChatMessage message) {
		handleMsgTypeKanbanUI(holder);
		handleKanbanThumbView(holder, message);
		holder.imgPostMemberThumb.setClipToOutline(true);
		String owner;
		// The sender's own messages show the self label. Any other owner is looked up, or created,
		// as a contact for display.
		if (message.getOwner().equals(account)) {
			owner = context.getString(R.string.msg_last_message_sender_self);
		} else {
			Contact contact = getOrCreateContact(message.getOwner());
			owner = contact.getNameForDisplay();
		}

		MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType());
		holder.textPostUserName.setVisibility(View.VISIBLE);
		String kanbanLog = owner + ' ' + context.getString(R.string.kanban_log_2, bean.getCardTitle(), bean.getBoardTitle());
		holder.textPostUserName.setText(kanbanLog);
		holder.textPostUserName.setTextColor(Tools.getAttrColor(context, R.attr.color_text_title));
		holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	}

	private void handleMsgTypeKanbanMoveBoard(ChatMessageHolder holder, ChatMessage message) {
		handleMsgTypeKanbanUI(holder);
		handleKanbanThumbView(holder, message);
		holder.imgPostMemberThumb.setClipToOutline(true);
		String owner;
		if (message.getOwner().equals(account)) {
			owner = context.getString(R.string.msg_last_message_sender_self);
		} else {
			Contact contact = getOrCreateContact(message.getOwner());
			owner = contact.getNameForDisplay();
		}

		MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType());
		holder.textPostUserName.setVisibility(View.VISIBLE);
		String kanbanLog = owner + ' ' + context.getString(R.string.kanban_log_12, bean.getCardTitle(), bean.getBoardTitle(), bean.getNewBoardTitle());
		holder.textPostUserName.setText(kanbanLog);
		holder.textPostUserName.setTextColor(Tools.getAttrColor(context, R.attr.color_text_title));
		holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	}
	
	private void handleMsgTypeKanbanExpireSoon(ChatMessageHolder holder, ChatMessage message) {
		MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType());
		handleMsgTypeKanbanUI(holder);
		holder.imgPostMemberThumb.setVisibility(View.GONE);
		holder.textPostUserName.setVisibility(View.VISIBLE);
		String str = context.getString(R.string.kanban_card_expire_soon, bean.getCardTitle());
		holder.textPostUserName.setText(str);
		holder.textPostUserName.setTextColor(ContextCompat.getColor(context, R.color.colorButtonRed));
		// The drawables are cleared here because a recycled row may still carry the due-day icon
		// set for an expired card.
		holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	}

	private void handleMsgTypeKanbanExpired(ChatMessageHolder holder, ChatMessage message) {
		MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType());
		handleMsgTypeKanbanUI(holder);
		holder.imgPostMemberThumb.setVisibility(View.GONE);
		holder.textPostUserName.setVisibility(View.VISIBLE);
		String str = context.getString(R.string.kanban_card_expired, bean.getCardTitle());
		holder.textPostUserName.setText(str);
		holder.textPostUserName.setTextColor(ContextCompat.getColor(context, R.color.colorButtonRed));
		holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_card_dueday_red, 0, 0, 0);
		holder.textPostUserName.setCompoundDrawablePadding(6);
	}

	private void handleMsgTypeKanbanNewComment(ChatMessageHolder holder, ChatMessage message, MsgContentBean bean, boolean isRightFrame) {
		LinearLayout messageFrame;
		if (isRightFrame) {
			messageFrame = holder.textMessageFrameRight;
		} else {
			messageFrame = holder.textMessageFrameLeft;
		}
		showContentFrameByType(holder, messageFrame);

		if (isRightFrame) {
			enableDialogRightFrame(holder, messageFrame);
			handleRightForwardedMsgUI(holder, message, holder.textMessageFrameRight);
			holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);		// URL message will not display preview view
		} else {
			enableDialogLeftFrame(holder, messageFrame);
			handleLeftForwardedMsgUI(holder, message, holder.textMessageFrameLeft);
			holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);		// URL message will not display preview view
		}
		// scheduled message
		if (message.getFromDevice() == 3) {
			holder.textRead.setVisibility(View.INVISIBLE);
			holder.textRead.setText("");
			holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
			holder.imgProgress.setVisibility(View.VISIBLE);
		} else {
			switch (message.getStatus()) {
				case 0:
					holder.textRead.setVisibility(View.INVISIBLE);
					holder.imgProgress.setVisibility(View.VISIBLE);
					// still not sent after 15 minutes: show as failed
					if (SyncTimeUtil.getTime() - message.getTrTime() > 900000L) {
						holder.imgProgress.setImageResource(R.drawable.chta_failure);
					} else {
						// Only one delayed refresh is pending at a time. It re-sorts the list,
						// recomputes the unsend target and redraws, so a row still sending gets
						// re-checked against the 15-minute limit without a timer per row.
						if(!fNeedRefresh) {
							fNeedRefresh = true;
							mHandler.postDelayed(() -> {
								fNeedRefresh = false;
								Collections.sort(chatList);
								setUnsendMsgId();
								notifyDataSetChanged();
							}, 10000L);
						}
						holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
					}
					break;
				case 1:
					holder.imgProgress.setVisibility(View.GONE);
					if (message.isReadToDeleteMsg()) {
						holder.textRead.setVisibility(View.VISIBLE);
						holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
						holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
					} else {
						// Clears any fire icon left on a recycled row before the read text is
						// hidden.
						holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						holder.textRead.setVisibility(View.INVISIBLE);
					}
					break;
				case 2:
					holder.imgProgress.setVisibility(View.GONE);
					holder.textRead.setVisibility(View.VISIBLE);
					holder.textRead.setText("");
					break;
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
				default:
					holder.textRead.setText("");
					break;
			}
		}

		handleKanbanNewComment(holder, bean, isRightFrame);
	}

	private void handleKanbanNewComment(ChatMessageHolder holder, MsgContentBean bean, boolean isRightFrame) {
		ViewGroup fameLayout;
		if (isRightFrame) {
			fameLayout = holder.framePostCommentRight;
		} else {
			fameLayout = holder.framePostCommentLeft;
		}

		TextView postCommentTitle;
		TextView postComment;
		TextView textMessage;
		RelativeLayout frameQuote;
		LinearLayout layoutQuote;
		if (isRightFrame) {
			postCommentTitle = holder.textPostCommentTitleRight;
			postComment = holder.textPostCommentRight;
			textMessage = holder.textMessageRight;
			frameQuote = holder.frameQuoteRight;
			layoutQuote = holder.layoutQuoteRight;
		} else {
			postCommentTitle = holder.textPostCommentTitleLeft;
			postComment = holder.textPostCommentLeft;
			textMessage = holder.textMessageLeft;
			frameQuote = holder.frameQuoteLeft;
			layoutQuote = holder.layoutQuoteLeft;
		}

		// new kanban comment
		if (bean.getMsgType() == 902) {
			fameLayout.setVisibility(View.VISIBLE);
			textMessage.setVisibility(View.GONE);
			layoutQuote.setVisibility(View.GONE);
			frameQuote.setVisibility(View.GONE);

			String title = context.getString(R.string.kanban_log_19, bean.getCardTitle());
			// Only the card title inside the formatted string gets the title color.
			CharSequence titleSpan = Tools.getHighlightStr(title, bean.getCardTitle(), Tools.getAttrColor(context,R.attr.color_text_title));
			postCommentTitle.setText(titleSpan);
			String commentText = bean.getKanbanCommentMsg();
			postComment.setText(commentText);
		} else {
			fameLayout.setVisibility(View.GONE);
		}
	}

	private boolean fNeedRefresh = false;

	private synchronized void setUnsendMsgId() {
		long msgId = -1;
		// Scans from the highest index down and keeps the first message that allows delete for
		// everyone. If none does, the result is -1.
		for (int i = chatList.size()-1; i >= 0; i--) {
			// The bound is checked again on every pass, so a list that gets shorter during the
			// scan ends the loop instead of indexing past the end.
			if (i >= chatList.size()) {
				break;
			}
			boolean enableDelete = enableDeleteForEveryone(chatList.get(i));
			if (enableDelete) {
				msgId = chatList.get(i).getId();
				break;
			}
		}
		unsendMsgId = msgId;
	}

	private void handleThumbView(ChatMessageHolder holder, Contact contact) {
		holder.imgMemberThumb.setVisibility(View.VISIBLE);
		setThumbView(holder, contact);
		holder.imgMemberThumb.setOnClickListener(v -> showContactCard(contact));
	}

	private void adjustItemInterval(int position, ChatMessage msg, ChatMessageHolder holder) {
		holder.differentAccountInterval.setVisibility(View.VISIBLE);
		try {
			if (position < chatList.size() - 1) {
				ChatMessage msgForward = chatList.get(position + 1);
				// Rows are grouped by owner and the same whole minute of server time. For example,
				// 120000 and 179999 both give 2 and are grouped, but 179999 and 180000 are 1 ms
				// apart and are not. The gap is hidden when the next row continues the group.
				if (msg.getOwner().equals(msgForward.getOwner()) && msg.getServerTime() / 60000 == msgForward.getServerTime() / 60000) {
					holder.differentAccountInterval.setVisibility(View.GONE);
				}
			}

		} catch (Exception e) {
			// Binding goes on after a failure. The exception is only recorded, and the row keeps
			// the visibility set above.
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	private void adjustThumbAndUserName(int position, ChatMessage msg, ChatMessageHolder holder) {
		try {
			if (position > 0) {
				ChatMessage msgBackward = chatList.get(position - 1);
				// Same owner-and-minute rule as the interval check, but against the previous row,
				// so only the first row of a group keeps its avatar and name.
				if (msg.getOwner().equals(msgBackward.getOwner()) && msg.getServerTime() / 60000 == msgBackward.getServerTime() / 60000) {
					holder.imgMemberThumb.setVisibility(View.INVISIBLE);
					holder.textUserName.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	private void setDialogType(int position, ChatMessage msg, ChatMessageHolder holder) {
		try {
			setDialogTypeToTag(holder, 0);   // set default will be normal dialog
			if (position > 0) {
				ChatMessage msgBackward = chatList.get(position - 1);
				// Type 1 marks a continuation bubble. Type 0 stays on the first row of a group and
				// on any row where the comparison throws.
				if (msg.getOwner().equals(msgBackward.getOwner()) && msg.getServerTime() / 60000 == msgBackward.getServerTime() / 60000) {
					setDialogTypeToTag(holder, 1);
				}
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}
	}

	private void enableDialogRightFrame(ChatMessageHolder holder, View view) {
		// The dialog-type tag must already be set on this view, because a missing tag throws
		// NullPointerException when cast to int.
		int dialogType = (int) view.getTag(R.id.tag_dialog_type);
		String bubbleColorName = "chat_bubble_" + PreferenceUtil.getInstance().getBubbleColor(account);
		if (ConstantUtil.ENABLE_CHAT_BUBBLE_FEATURE && PreferenceUtil.getInstance().getEnableDisplayBubbleColor(account)) {
			if (highLight && holder.message.getGlobalId() == targetGlobalId) {
				if (dialogType == 0) {
					// A first bubble (type 0) passes 0 as the second value, which gives that one
					// corner a different shape. Continuation bubbles pass 8 for all four.
					view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 8, 0, 8, 8));
				} else {
					view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 8, 8, 8, 8));
				}
				shakeRightContent(holder);
			} else {
				if (dialogType == 0) {
					view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 8, 0, 8, 8));
				} else {
					view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 8, 8, 8, 8));
				}
			}
		} else {
			if (highLight && holder.message.getGlobalId() == targetGlobalId) {
				if (dialogType == 0) {
					view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_right_9));
				} else {
					view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
				}
			} else {
				if (dialogType == 0) {
					view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_right_9));
				} else {
					view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
				}
			}
		}

		// The padding is set again after the background, so every bubble ends up with the same
		// padding whichever drawable was applied.
		view.setPadding(PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE);
	}

	private void enableDialogLeftFrame(ChatMessageHolder holder, View view) {
		// The dialog-type tag must already be set on this view, because a missing tag throws
		// NullPointerException when cast to int.
		int dialogType = (int) view.getTag(R.id.tag_dialog_type);
		String bubbleColorName;
		// Owners missing from the color map use chat_bubble_0. An owner stored with index 0 uses
		// chat_bubble_default instead, so the two cases get different attributes.
		if (GlobalData.getInstance(account).getMemberBubbleColorHashMap().containsKey(holder.message.getOwner())) {
			int colorIndex = (Integer) GlobalData.getInstance(account).getMemberBubbleColorHashMap().get(holder.message.getOwner());
			bubbleColorName = "chat_bubble_" + colorIndex;
			if (colorIndex == 0) {
				bubbleColorName = "chat_bubble_default";
			}
		} else {
			bubbleColorName = "chat_bubble_0";
		}

		if (ConstantUtil.ENABLE_CHAT_BUBBLE_FEATURE && PreferenceUtil.getInstance().getEnableDisplayBubbleColor(account)) {
			if (highLight && holder.message.getGlobalId() == targetGlobalId) {
				if (dialogType == 0) {
					// On the left side the 0 goes in the first value, the mirror of the right-hand
					// bubble.
					view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context,bubbleColorName), 0, 8, 8, 8));
				} else {
					view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context,bubbleColorName), 8, 8, 8, 8));
				}
				shakeLeftContent(holder);
			} else {
				if (dialogType == 0) {
					view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 0, 8, 8, 8));
				} else {
					view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 8, 8, 8, 8));
				}
			}
		} else {
			if (highLight && holder.message.getGlobalId() == targetGlobalId) {
				if (dialogType == 0) {
					view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_left_9));
				} else {
					view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
				}
			} else {
				if (dialogType == 0) {
					view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_left_9));
				} else {
					view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_left_9));
				}
			}
		}
		view.setPadding(PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE);
	}

	private void enableImageDialogRightFrame(ChatMessageHolder holder, View view, int accountType) {
		// The dialog-type tag must already be set on this view, because a missing tag throws
		// NullPointerException when cast to int.
		int dialogType = (int) view.getTag(R.id.tag_dialog_type);
		String bubbleColorName = "chat_bubble_" + PreferenceUtil.getInstance().getBubbleColor(account);
		if (ConstantUtil.ENABLE_CHAT_BUBBLE_FEATURE && PreferenceUtil.getInstance().getEnableDisplayBubbleColor(account)) {
			if (highLight && holder.message.getGlobalId() == targetGlobalId) {
				if (dialogType == 0) {
					// Account type 1 keeps the shaped corner for a first bubble. Other account
					// types get all corners at 8. Continuation bubbles here always use the shaped
					// corner.
					if (accountType == 1) {
						view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 8, 0, 8, 8));
					} else {
						view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 8, 8, 8, 8));
					}
				} else {
					view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 8, 0, 8, 8));
				}
				shakeRightContent(holder);
			} else {
				if (dialogType == 0) {
					if (accountType == 1) {
						view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 8, 0, 8, 8));
					} else {
						view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 8, 8, 8, 8));
					}
				} else {
					view.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, bubbleColorName), 8, 0, 8, 8));
				}
			}
		} else {
			if (highLight && holder.message.getGlobalId() == targetGlobalId) {
				if (dialogType == 0) {
					if (accountType == 1) {
						view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
					} else {
						view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_right_9));
					}
				} else {
					view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
				}
				// Unlike the text frames, this method leaves the padding unchanged, and it toggles
				// the highlight mask only when colored bubbles are off.
				showHighlightMaskRight(holder, true);
			} else {
				if (dialogType == 0) {
					if (accountType == 1) {
						view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
					} else {
						view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_right_9));
					}
				} else {
					view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
				}
				showHighlightMaskRight(holder, false);
			}
		}
	}

}
