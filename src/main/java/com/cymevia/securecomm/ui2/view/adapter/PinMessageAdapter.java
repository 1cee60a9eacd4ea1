/*
 * Drives the pinned-message and scheduled-message strip above a chat room as a RecyclerView that
 * is either folded or expanded. The constructor loads pins from a per-account cache, and
 * updatePinMessageList reloads both pins and schedules from the database, refreshing the cache. In
 * folded mode there is at most a schedule prompt row and one folder row showing the last pin. In
 * expanded mode row 0 is a header and the remaining rows list either schedules or pins, chosen by
 * expandType. The shared fields isExpanded, expandType, itemList and pinMessageList decide item
 * count, view type, binding and click handling together, so each change to them is followed by a
 * notify call.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.BaseMessageBean;
import com.cymevia.securecomm.db.data.ScheduleMessageBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.LocaleUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Click handling for every row lives in the inner ViewHolder, which reads and writes this
 * adapter's fields directly.
 */
public class PinMessageAdapter extends RecyclerView.Adapter<PinMessageAdapter.ViewHolder> {

	private static final String TAG = "PinMessageAdapter";

	/**
	 * View types returned by getItemViewType. The folder layout also serves as the header row in
	 * expanded mode.
	 */
	private static final int PIN_MESSAGE_ITEM_TYPE_FOLDER = 0;
	private static final int PIN_MESSAGE_ITEM_TYPE_CONTENT = 1;
	private static final int SCHEDULE_MESSAGE_PROMPT = 2;

	/**
	 * JSON keys read from a pin message body: the text to show and the id of the message to scroll
	 * to.
	 */
	private static final String PIN_MESSAGE_CONTENT_TYPE_MSG = "msg";
	private static final String PIN_MESSAGE_CONTENT_TYPE_GLOBAL_ID = "global_id";

	private OnPinMessageClickListener onPinMessageClickListener;

	private RecyclerView pinListView;

	private RelativeLayout pinBaseLayout;
	private RelativeLayout scheduleBaseLayout;

	private boolean isGroup;
	/**
	 * When true, expandType picks the expanded list: 1 lists itemList (schedules) and 2 lists
	 * pinMessageList.
	 */
	private boolean isExpanded;
	/**
	 * Set while a delete click is processed so that a repeated tap is ignored until it finishes.
	 */
	private boolean isBusy;
	private int expandType;
	private int colorPin;
	private int colorSchedule;

	private String language;
	private String account;
	private String myName;

	private long chatRoomId;
	private long timeDiff;

	private SecureCommDBManager secureCommDBManager;
	private LayoutInflater inflater;

	/**
	 * Never left null after construction. Folded mode shows only its last element.
	 */
	private ArrayList<BaseMessageBean> pinMessageList = new ArrayList<>();
	private ArrayList<ScheduleMessageBean> itemList = new ArrayList<>();

	/**
	 * Static, so every instance shares these labels, and each construction overwrites them with
	 * the strings for its context.
	 */
	private static String TODAY;
	private static String YESTERDAY;

	/**
	 * roomId -1 skips all cache and database loading, leaving both lists empty.
	 */
	public PinMessageAdapter(Context context, long roomId, RelativeLayout scheduleBaseLayout, RelativeLayout pinBaseLayout, RecyclerView pinListView, OnPinMessageClickListener onPinMessageClickListener, boolean isGroup, String currentAccount){
		super();
		this.account = currentAccount;
		this.pinBaseLayout = pinBaseLayout;
		this.scheduleBaseLayout = scheduleBaseLayout;
		this.pinListView = pinListView;
		this.onPinMessageClickListener = onPinMessageClickListener;
		this.chatRoomId = roomId;
		this.isGroup = isGroup;

		this.secureCommDBManager = SecureCommDBManager.getInstance(currentAccount);

		inflater = LayoutInflater.from(context);
		language = PreferenceUtil.getInstance().getLocale();
		timeDiff = PreferenceUtil.getInstance().getTimeDiff();

		TODAY = context.getString(R.string.text_today);
		YESTERDAY = context.getString(R.string.text_yesterday);

		// A missing or empty nickname falls back to the account string, shown as creator on
		// expanded schedule rows.
		myName = PreferenceUtil.getInstance().getNickName(account);
		if (myName == null || myName.isEmpty()) {
			myName = account;
		}

		colorPin = Tools.getAttrColor(context, R.attr.color_chatroom_navigation_background);
		colorSchedule = Tools.getAttrColor(context, R.attr.color_chatroom_navigation_background);

		updateCachePinMessageList();
	}

	/**
	 * Reads the pin list for the room from the account's cache map and folds the strip. A null or
	 * empty cached list is replaced with a new empty list, and in that case setItems is not
	 * called, so layout visibility is not refreshed here.
	 */
	public void updateCachePinMessageList() {
		if (chatRoomId != -1){
			if (isGroup) {
				pinMessageList = (ArrayList<BaseMessageBean>) (GlobalData.getInstance(account).getPinMessageListCacheMap()).get(chatRoomId);
			} else {
				pinMessageList = (ArrayList<BaseMessageBean>) (GlobalData.getInstance(account).getGroupPinMessageListCacheMap()).get(chatRoomId);
			}
		}
		isExpanded = false;
		if (pinMessageList != null && pinMessageList.size() > 0) {
			setItems(pinMessageList);
		}else {
			pinMessageList = new ArrayList<>();
		}
	}

	/**
	 * Clears both lists, then reloads schedules (a new list is returned) and pins (filled into the
	 * existing pinMessageList object). Because the cache map stores that same object, later clears
	 * or removals also change the cached list.
	 */
	public void updatePinMessageList() {
		if (pinMessageList != null) {
			pinMessageList.clear();
		}
		if (itemList != null) {
			itemList.clear();
		}
		if (chatRoomId != -1) {
			if (isGroup){
				itemList = secureCommDBManager.getScheduleGroupMessagesList(chatRoomId, 0);
				secureCommDBManager.getGroupPinMessagesList(chatRoomId, pinMessageList);
				GlobalData.getInstance(account).getPinMessageListCacheMap().put(chatRoomId, pinMessageList);
			}else {
				itemList = secureCommDBManager.getScheduleMessagesList(chatRoomId, 0);
				secureCommDBManager.getPinMessagesList(chatRoomId, pinMessageList);
				GlobalData.getInstance(account).getGroupPinMessageListCacheMap().put(chatRoomId, pinMessageList);
			}
		}
		isExpanded = false;
		// setItems changes view visibility and notifies the adapter, so it is posted to the UI
		// thread.
		AndroidUtilities.runOnUIThread(() -> setItems(pinMessageList));
	}

	/**
	 * Replaces the pin list reference, updates layout visibility, then redraws every row.
	 */
	public void setItems(final ArrayList<BaseMessageBean> arrayList) {
		pinMessageList = arrayList;
		detectPinLayoutVisibility();
		notifyDataSetChanged(); // 전체 목록을 갱신함.
	}

	/**
	 * A count of 3 yields "  3" with two leading spaces. Zero or negative counts leave the text
	 * empty.
	 */
	private void setPinCount(TextView textView, int count){
		if (count > 0){
			textView.setText("  " + count);
		}else {
			textView.setText("");
		}
	}

	@NonNull
	@Override
	public PinMessageAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = null;
		// viewType comes from getItemViewType, so only the three declared types reach this switch.
		switch (viewType) {
			case PIN_MESSAGE_ITEM_TYPE_FOLDER: //폴드시 holder
				view = inflater.inflate(R.layout.item_pin_message_folder, parent, false);
				break;
			case PIN_MESSAGE_ITEM_TYPE_CONTENT: //엎히면 holder
				view = inflater.inflate(R.layout.item_pin_message_content, parent, false);
				break;
			case SCHEDULE_MESSAGE_PROMPT: // top of pinList
				view = inflater.inflate(R.layout.item_schedule_prompt, parent, false);
				break;
		}
		return new PinMessageAdapter.ViewHolder(view, viewType);
	}

	@Override
	public void onBindViewHolder(@NonNull PinMessageAdapter.ViewHolder holder, int position) {

		setPositionToViewTag(holder, position);

		// Row 0 in expanded mode is the header. It only switches to its expanded sub-layout, and
		// no message is bound to it.
		if(isExpanded && expandType == 1 && position == 0) { // schedule list 펼침
			holder.controlPinLayoutExpand();
			return;
		}else if (isExpanded && expandType == 2 && position == 0){ // pinList 펼침
			holder.controlPinLayoutExpand();
			return;
		}

		Object obj = null;
		if(isExpanded) {
			if (expandType == 1) {
				// Schedule rows are read from the end of itemList, with the same index formula the
				// delete handler computes from the row position.
				obj = itemList.get(itemList.size() - position);
			}else if (expandType == 2){
				// Content rows start at position 1, so position 1 maps to pin index 0.
				obj = pinMessageList.get(position - 1);
			}
		}else if (position != 0 || itemList.size() <= 0) {
			if(pinMessageList.size() <= 0) return;
			obj = pinMessageList.get(pinMessageList.size() - 1);
		}

		if (obj instanceof ScheduleMessageBean) {
			ScheduleMessageBean bean = (ScheduleMessageBean) obj;

			holder.icon.setImageResource(R.drawable.ic_schedule);
			holder.itemLayout.setBackgroundColor(colorSchedule);

			// Message types 4 and 5 show fixed reminder strings instead of the message text.
			if (bean.getMsgType() == 4) {
				holder.title.setText(R.string.remind_msg_img);
			} else if (bean.getMsgType() == 5) {
				holder.title.setText(R.string.remind_msg_voice);
			} else {
				holder.title.setText(bean.getMsg());
			}

			// -1 marks a schedule row so that the row click handlers do not try to scroll to a
			// message.
			holder.targetGlobalId = -1;
			if (isExpanded) {
				holder.creatorName.setVisibility(View.GONE);
				holder.creatorName.setText(myName);
				holder.createdDate.setVisibility(View.GONE);
				holder.taskDate.setText(convertTime(bean.getTaskTime()));
				holder.taskDateFrame.setVisibility(View.VISIBLE);
			} else {
				if (holder.pinCountText != null) {
					setPinCount(holder.pinCountText, itemList.size());
				}
			}
		} else if (obj instanceof BaseMessageBean) {
			BaseMessageBean bean = (BaseMessageBean) obj;
			holder.itemLayout.setBackgroundColor(colorPin);
			holder.icon.setImageResource(R.drawable.pin);

			try {
				// The pin body is JSON. On a parse error the title keeps whatever text the
				// recycled holder already had.
				JSONObject jsonObject = new JSONObject(bean.getMsg());
				if (!jsonObject.isNull(PIN_MESSAGE_CONTENT_TYPE_MSG)) {
					String message = jsonObject.getString(PIN_MESSAGE_CONTENT_TYPE_MSG);
					if (jsonObject.has("parse_mode")) {
						if (jsonObject.getString("parse_mode").equals("HTML")) {
							// HTML-formatted pins are converted to plain text. From API 24 the
							// compact mode flag is required.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								message = Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT).toString();
							} else {
								message = Html.fromHtml(message).toString();
							}
						}
					}
					holder.title.setText(message);
				}
				if (!jsonObject.isNull(PIN_MESSAGE_CONTENT_TYPE_GLOBAL_ID)) {
					holder.targetGlobalId = jsonObject.getLong(PIN_MESSAGE_CONTENT_TYPE_GLOBAL_ID);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (isExpanded) {
				String creatorUserId;
				// The creator label prefers the owner name and falls back to the owner id when the
				// name is null or empty.
				if (bean.getOwnerName() == null || bean.getOwnerName().equals("")) {
					creatorUserId = bean.getOwner();
				} else {
					creatorUserId = bean.getOwnerName();
				}
				holder.creatorName.setVisibility(View.VISIBLE);
				holder.creatorName.setText(creatorUserId);
				holder.createdDate.setText(convertTime(bean.getServerTime()));
				holder.taskDateFrame.setVisibility(View.GONE);
				holder.createdDate.setVisibility(View.VISIBLE);
			} else {
				if (holder.pinCountText != null) {
					setPinCount(holder.pinCountText, pinMessageList.size());
				}
			}
		}else {
			// Prompt row: the schedule count is inserted into the schedule_unsent string.
			String text = SecureCommApplication.getInstance().getString(R.string.schedule_unsent, String.valueOf(itemList.size()));
			holder.schedulePromptTxt.setText(text);
		}

		// Folded rows must reset a recycled holder's folded/expanded sub-layouts, since the holder
		// may have been bound while expanded.
		if (!isExpanded) {
			holder.controlPinLayoutExpand();
		}
	}

	/**
	 * Tags let the shared click listener read the bound position. The arrow-down handler uses it
	 * to choose expandType.
	 */
	private void setPositionToViewTag(@NonNull PinMessageAdapter.ViewHolder holder, int position){
		if (holder.arrowDownButton != null)
			holder.arrowDownButton.setTag(position);
		if (holder.deleteButton != null)
			holder.deleteButton.setTag(position);
	}

	@Override
	public int getItemCount() {
		// Expanded counts the header plus the chosen list, for example 3 pins gives 4. Folded
		// gives one row per non-empty list, so 2 schedules and 1 pin gives 2.
		if (isExpanded) {
			return (expandType == 1 ? itemList.size() : pinMessageList.size()) + 1;
		} else {
			return (itemList.size() == 0 ? 0 : 1) + (pinMessageList.size() == 0 ? 0 : 1);
		}
	}

	@Override
	public int getItemViewType(int position) {
		if(isExpanded && expandType == 1 && position > 0){
			return PIN_MESSAGE_ITEM_TYPE_CONTENT;
		}else if (isExpanded && expandType == 2 && position > 0){
			return PIN_MESSAGE_ITEM_TYPE_CONTENT;
		}else if (!isExpanded && position == 0 && itemList.size() > 0){
			return SCHEDULE_MESSAGE_PROMPT;
		}
		return PIN_MESSAGE_ITEM_TYPE_FOLDER;
	}

	/**
	 * Formats a timestamp relative to the server-adjusted current time. In the same month, a
	 * timestamp one day earlier gives "Yesterday HH:mm" style output, and one in a different year
	 * gives "yy/MM/dd HH:mm".
	 */
	private String convertTime(long ts) {
		Date date = new Date(ts);
		Calendar instance = Calendar.getInstance();
		instance.setTime(date);
		// timeDiff is subtracted from the device clock so that "now" is compared on the same basis
		// as server timestamps.
		Date cDate = new Date(System.currentTimeMillis() - timeDiff);
		Calendar cDateCal = Calendar.getInstance();
		cDateCal.setTime(cDate);
		String pattern;

		if (cDateCal.get(Calendar.YEAR) != instance.get(Calendar.YEAR)) {
			pattern = "yy/MM/dd";
		} else {
			if (cDateCal.get(Calendar.MONTH) != instance.get(Calendar.MONTH)) {
				pattern = "MM/dd";
			} else {
				if (cDateCal.get(Calendar.DAY_OF_MONTH) == instance.get(Calendar.DAY_OF_MONTH)) {
					// The localized label is wrapped in single quotes so that SimpleDateFormat
					// prints it literally rather than as pattern letters.
					pattern = "'" + TODAY + "'";
				} else if (cDateCal.get(Calendar.DAY_OF_MONTH) == instance.get(Calendar.DAY_OF_MONTH) + 1) {
					pattern = "'" + YESTERDAY + "'";
				} else {
					// Dates less than 7 days back whose weekday is earlier in the same week show
					// the weekday name. For example, a Monday date seen on a Thursday gives
					// "EEEE", and older dates in the month fall back to MM/dd.
					if ((cDateCal.get(Calendar.DAY_OF_MONTH) - instance.get(Calendar.DAY_OF_MONTH)) < 7 &&
							 cDateCal.get(Calendar.DAY_OF_WEEK) > instance.get(Calendar.DAY_OF_WEEK)) {
						pattern = "EEEE";
					} else {
						pattern = "MM/dd";
					}
				}
			}
		}
		String timeFormat = pattern + " HH:mm";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormat, LocaleUtil.stringToLocale(language));
		return simpleDateFormat.format(date);
	}

	/**
	 * The pin header area is shown only when pins exist, while the list itself is shown if either
	 * list has entries.
	 */
	public void detectPinLayoutVisibility() {
		int scheduleListCount = itemList == null ? 0 : itemList.size();
		int pinListCount = pinMessageList == null ? 0 : pinMessageList.size();
		boolean isVisible = scheduleListCount > 0 || pinListCount > 0;
		pinBaseLayout.setVisibility(pinListCount > 0 ? View.VISIBLE : View.GONE);
		pinListView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Collapses back to folded rows without reloading any data.
	 */
	public void foldPinLayout(){
		isExpanded = false;
		notifyDataSetChanged();
	}

	/**
	 * Finds only the views that exist in its layout, so fields for other view types stay null.
	 * Code reading them null-checks where several types share the path.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		private View itemLayout;
		private RelativeLayout schedulePromptLayout;
		private ConstraintLayout foldedLayout;
		private ConstraintLayout expandedLayout;
		private ImageButton deleteButton;
		private ImageButton arrowDownButton;
		private ImageButton arrowUpButton;
		private TextView clearAllPinButton;
		private TextView  pinCountText;
		private TextView  title;
		private TextView  creatorName;
		private TextView  createdDate;
		private TextView  taskDate;
		private TextView  schedulePromptTxt;
		private LinearLayout taskDateFrame;
		private ImageView icon;

		private long targetGlobalId;

		/**
		 * Reads the adapter's isExpanded, so the result depends on the state at bind time.
		 */
		private void controlPinLayoutExpand() {
			if(foldedLayout != null)
				foldedLayout.setVisibility(isExpanded ? View.GONE : View.VISIBLE);
			if(expandedLayout != null)
				expandedLayout.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
		}

		/**
		 * viewType decides which view ids are looked up and which listeners are attached.
		 */
		public ViewHolder(@NonNull View itemView, int viewType) {
			super(itemView);
			switch (viewType) {
				case PIN_MESSAGE_ITEM_TYPE_FOLDER: //폴드시
					foldedLayout = itemView.findViewById(R.id.item_pin_message_folder_layout_folded);
					itemLayout = foldedLayout;
					expandedLayout = itemView.findViewById(R.id.item_pin_message_folder_layout_expanded);
					title = itemView.findViewById(R.id.item_pin_message_text_title);
					clearAllPinButton = itemView.findViewById(R.id.item_pin_message_text_no_show);
					arrowDownButton = itemView.findViewById(R.id.item_pin_message_button_arrow_down);
					arrowUpButton = itemView.findViewById(R.id.item_pin_message_button_arrow_up);
					pinCountText = itemView.findViewById(R.id.item_pin_count_text);
					icon = itemView.findViewById(R.id.item_pin_message_image_pin);

					clearAllPinButton.setOnClickListener(onClickListener);
					arrowDownButton.setOnClickListener(onClickListener);
					arrowUpButton.setOnClickListener(onClickListener);
					// Tapping the folded row only jumps when it is the sole row, that is, when no
					// schedule prompt is shown. Jumping also folds the strip.
					itemView.setOnClickListener(v -> {
						if (getItemCount() == 1){
							if (targetGlobalId != -1){
								onPinMessageClickListener.scrollToPinMessage(targetGlobalId);
								isExpanded = false;
								notifyDataSetChanged();
							}
						}
					});
					break;

				case PIN_MESSAGE_ITEM_TYPE_CONTENT: //엎히면
					itemLayout = itemView.findViewById(R.id.itemLayout);
					title = itemView.findViewById(R.id.item_pin_message_text_title);
					creatorName = itemView.findViewById(R.id.item_pin_message_text_creator);
					createdDate = itemView.findViewById(R.id.item_pin_message_text_date);
					deleteButton = itemView.findViewById(R.id.item_pin_message_button_delete);
					taskDate = itemView.findViewById(R.id.item_schedule_text_date);
					taskDateFrame = itemView.findViewById(R.id.item_schedule_date_frame);
					icon = itemView.findViewById(R.id.item_pin_message_image_pin);
					deleteButton.setOnClickListener(onClickListener);
					// Tapping a pin row scrolls the chat to its message and folds the strip.
					// Schedule rows have targetGlobalId -1 and do nothing.
					itemView.setOnClickListener(v -> {
						if (targetGlobalId != -1){
							onPinMessageClickListener.scrollToPinMessage(targetGlobalId);
							isExpanded = false;
							notifyDataSetChanged();
						}
					});

					break;
				case SCHEDULE_MESSAGE_PROMPT:
					schedulePromptLayout = itemView.findViewById(R.id.schedulePromptLayout);
					schedulePromptTxt = itemView.findViewById(R.id.schedulePromptTxt);
					schedulePromptLayout.setOnClickListener(onClickListener);
					break;
			}
		}
		/**
		 * One listener per holder that dispatches on the clicked view id and changes the adapter's
		 * shared state.
		 */
		private View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.item_pin_message_button_arrow_down:
						isExpanded = true;
						// With schedules present, the tagged position picks the list: tag 0 gives
						// expandType 1 (schedules) and tag 1 gives 2 (pins). Without schedules
						// only pins can be expanded.
						if (itemList.size() > 0){
							int position = (int)v.getTag();
							expandType = position + 1;
						}else {
							expandType = 2;
						}
						notifyDataSetChanged();
						break;
					case R.id.item_pin_message_text_no_show:
						// In schedule mode this button only folds. Otherwise every pin is marked
						// not-shown in the database and then removed locally.
						if (expandType == 1){
							isExpanded = false;
							notifyDataSetChanged();
						}else {
							BaseMessageBean bean;
							for (int i = pinMessageList.size() - 1; i >= 0; i--) {
								bean = pinMessageList.get(i);
								if (isGroup) {
                                    secureCommDBManager.updateGroupMessageShow(bean.getId(), 0);
                                } else {
                                    secureCommDBManager.updateMessageShow(bean.getId(), 0);
                                }
                            }
                            pinMessageList.clear();
							isExpanded = false;
                            detectPinLayoutVisibility();
                            notifyDataSetChanged();
                        }
						break;

					case R.id.item_pin_message_button_delete:

						// Re-entry guard. Each early return below resets the flag so later deletes
						// still work.
						if (isBusy) return;

						isBusy = true;

						Object obj = null;
						BaseMessageBean bean = null;
						// Uses the holder's current adapter position rather than the tag, because
						// positions shift after notifyItemRemoved.
						int position = getAdapterPosition();
						int index;
						if (expandType == 1) {
							index = itemList.size() - position;
							// Rejects positions that no longer map into itemList.
							if (index < 0 || index >= itemList.size()) {
								isBusy = false;
								return;
							}
							obj = itemList.get(index);
						}else {
							index = position - 1;
							if (index < 0){
								isBusy = false;
								return;
							}
							obj = pinMessageList.get(index);
						}

						if (obj instanceof BaseMessageBean) {
							bean = (BaseMessageBean) obj;
							long idx = bean.getId();

							// The local list is updated before the database call so that the row
							// disappears at once. When the last pin goes, the strip folds and
							// visibility is recomputed.
							pinMessageList.remove(index);
							if (pinMessageList.size() == 0) {
								isExpanded = false;
								detectPinLayoutVisibility();
								notifyDataSetChanged();
							} else {
								// Only the removed row is animated out while other pins remain.
								notifyItemRemoved(position);
							}

							if (isGroup) {
								secureCommDBManager.updateGroupMessageShow(idx, 0);
							} else {
								secureCommDBManager.updateMessageShow(idx, 0);
							}
						} else if (obj instanceof ScheduleMessageBean){
							ScheduleMessageBean message = (ScheduleMessageBean) obj;
							// Deleting a schedule is handed to the listener, and itemList is left
							// unchanged here until the next reload.
							onPinMessageClickListener.deleteTask(message.getTaskId());
						}

						isBusy = false;
						break;
					case R.id.item_pin_message_button_arrow_up:
						isExpanded = false;
						notifyDataSetChanged();
						break;
                    // The prompt row has no local state change, and its click is only forwarded to
                    // the listener.
                    case R.id.schedulePromptLayout:
						onPinMessageClickListener.onSchedulePromptClicked();
                        break;
				}
			}
		};

	}
}
