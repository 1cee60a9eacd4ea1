/*
 * Shows the account's recent notifications in a list with a loading spinner and an empty-state
 * image. init inflates the layout, creates the adapter for the main account and forwards the
 * adapter's click events to the caller's listener, so it must run before refreshUI. refreshUI
 * loads notifications from the last three weeks on a worker thread, then passes them through
 * handleNotificationMessage. That step attaches the referenced chat message or group info,
 * rewrites the content into display text, and deletes from the database any entry whose message,
 * contact or group no longer exists. The filtered list or the empty image is then shown on the UI
 * thread, and onDraw clips the panel to rounded top corners.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.NotificationMessage;
import com.cymevia.securecomm.db.data.PostReplyBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.NotificationMessageAdapter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class CustomNotificationRecyclerView extends FrameLayout {
    private static String TAG = CustomNotificationRecyclerView.class.getSimpleName();
    private NotificationMessageAdapter adapter;
    RecyclerView recyclerView;
    private ImageView emptyNotificationImg;
    private ProgressBar loadingProgressbar;
    private String textContent = "";
    /**
     * Set once in init from the main account; it selects both the database instance and the
     * GlobalData instance for every lookup below.
     */
    private String account;
    int consMaxHeight = 0;


    /**
     * Mirrors the adapter's EventListener, so adapter clicks pass straight through to whoever
     * called init.
     */
    public interface OnCallbackListener {
        void OnMessageClick(int messageType, Parcelable targetMessage);

        void OnCashOutClick(NotificationMessage message);
    }

    public CustomNotificationRecyclerView(Context context) {
        super(context);
    }

    public CustomNotificationRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNotificationRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Everything refreshUI touches is created here, so calling refreshUI first would find null
     * views and a null adapter.
     */
    public void init(Context context, OnCallbackListener callbackListener) {
        inflate(context, R.layout.custom_notifications_layout, this);
        LinearLayoutManager llmCat = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView = findViewById(R.id.recyclerView);
        emptyNotificationImg = findViewById(R.id.emptyNotificationImg);
        loadingProgressbar = findViewById(R.id.loadingProgressbar);
        account = PreferenceUtil.getInstance().getMainAccount();
        adapter = new NotificationMessageAdapter(context, account);
        adapter.setEventListener(new NotificationMessageAdapter.EventListener() {
            @Override
            public void OnMessageClick(int messageType, Parcelable targetMessage) {
                callbackListener.OnMessageClick(messageType, targetMessage);
            }

            @Override
            public void OnCashOutClick(NotificationMessage message) {
                callbackListener.OnCashOutClick(message);
            }
        });
        recyclerView.setLayoutManager(llmCat);
        recyclerView.setAdapter(adapter);
    }

    public void refreshUI() {
        loadingProgressbar.setVisibility(VISIBLE);
        new Thread(() -> {
            // 3 * 7 * 24 * 60 * 60 * 1000 = 1,814,400,000 ms, which is still below
            // Integer.MAX_VALUE (2,147,483,647), so the int product does not overflow before it is
            // subtracted from the long time.
            long startTime = SyncTimeUtil.getTime() - (3 * 7 * 24 * 60 * 60 * 1000);//3个星期满足条件的消息
            ArrayList<NotificationMessage> allNotification = SecureCommDBManager.getInstance(account).getNotificationMessageList(startTime);
            // This runs on the worker thread and may delete database rows and shrink the list
            // before any of it reaches the adapter.
            handleNotificationMessage(allNotification);
            // Visibility changes and the adapter update must happen on the UI thread. The adapter
            // gets the list after filtering, so a list emptied by filtering shows the empty image.
            AndroidUtilities.runOnUIThread(() -> {
                loadingProgressbar.setVisibility(GONE);
                if (allNotification.size() > 0) {
                    recyclerView.setVisibility(VISIBLE);
                    emptyNotificationImg.setVisibility(GONE);
                    adapter.setData(allNotification);
                } else {
                    recyclerView.setVisibility(GONE);
                    emptyNotificationImg.setVisibility(VISIBLE);
                }
            });
        }).start();
    }


    /**
     * Walks the list with an explicit Iterator so that it.remove can drop entries during the loop
     * without a ConcurrentModificationException. Each case either enriches the entry in place or
     * removes it. Types with no case keep their stored fields unchanged.
     */
    private void handleNotificationMessage(ArrayList<NotificationMessage> list) {
        if (list.size() > 0) {
            Iterator<NotificationMessage> it = list.iterator();
            long startTime = SyncTimeUtil.getTime();
            while (it.hasNext()) {
                NotificationMessage message = it.next();
                int type = message.getType();
                switch (type) {
                    // These message-based types look up the referenced message in the one-to-one
                    // table when groupId is 0 and in the group table otherwise. If the message or
                    // group is missing, the notification row is deleted and the entry removed.
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 8:
                        MsgContentBean bean = null;
                        if (message.getGroupId() == 0) {
                            ChatMessage msg = SecureCommDBManager.getInstance(account).getMessageByGlobalId(message.getGlobalId(), true);
                            if (msg == null) {
                                SecureCommDBManager.getInstance(account).deleteNotificationMessage(message.getId());
                                it.remove();
                                // This break leaves the switch, not just the if, so the setComment
                                // call below is never reached with a null bean.
                                break;
                            }
                            bean = new MsgContentBean(msg.getMsg(), msg.getMsgType(), 0);
                            message.setObjectMessage(msg);
                        } else {
                            GroupChatMessage msg = SecureCommDBManager.getInstance(account).getGroupMessageByGlobalId(message.getGlobalId(), true);
                            if (msg == null) {
                                SecureCommDBManager.getInstance(account).deleteNotificationMessage(message.getId());
                                it.remove();
                                break;
                            }
                            // A group message whose group is no longer known is also dropped, even
                            // though the message itself was found.
                            GroupInfo groupInfo = GlobalData.getInstance(account).getGroupInfo(message.getGroupId(), SecureCommDBManager.getInstance(account));
                            if (groupInfo == null) {
                                SecureCommDBManager.getInstance(account).deleteNotificationMessage(message.getId());
                                it.remove();
                                break;
                            }
                            bean = new MsgContentBean(msg.getMsg(), msg.getMsgType(), 0);
                            message.setGroupInfo(groupInfo);
                            message.setObjectMessage(msg);
                        }
                        message.setComment(Tools.getReminderDisplayText(bean.getMsg(), bean.getMsgType()));
                        break;
                    // Contact-added notices survive only for a known, unblocked friend; the text
                    // is rebuilt from the contact's current display name.
                    case 4:
                        Contact contact = GlobalData.getInstance(account).getContact(message.getSender());
                        if (contact == null || contact.getBlock() || !contact.isFriend()) {
                            SecureCommDBManager.getInstance(account).deleteNotificationMessage(message.getId());
                            it.remove();
                        } else {
                            message.setContent(getContext().getString(R.string.text_you_have_added_contact, contact.getNameForDisplay()));
                        }
                        break;
                    case 5:
                    case 6:
                        // Types 5 and 6 need only the group, and the joined text is chosen by
                        // whether the group is anonymous.
                        GroupInfo groupInfo = GlobalData.getInstance(account).getGroupInfo(message.getGroupId(), SecureCommDBManager.getInstance(account));
                        if (groupInfo == null) {
                            SecureCommDBManager.getInstance(account).deleteNotificationMessage(message.getId());
                            it.remove();
                        } else {
                            message.setGroupInfo(groupInfo);
                            String content = getContext().getString(groupInfo.isAnonymousGroup() ? R.string.text_you_have_join_secret_chat : R.string.text_you_have_join_group_chat, groupInfo.getTitle());
                            message.setContent(content);
                        }
                        break;
                    // Unlike types 0–3 and 8, a missing message here only breaks out of the switch
                    // without deleting, so the entry stays in the list with no object message and
                    // no comment. Only a missing group deletes the row, and the group is checked
                    // before the message.
                    case 7:
                    case 9:
                        MsgContentBean likeMsgBean = null;
                        if (message.getGroupId() == 0) {
                            ChatMessage msg = SecureCommDBManager.getInstance(account).getMessageByGlobalId(message.getGlobalId(), true);
                            if (msg == null) {
                                break;
                            }
                            likeMsgBean = new MsgContentBean(msg.getMsg(), msg.getMsgType(), 0);
                            message.setObjectMessage(msg);
                        } else {
                            GroupInfo groupInfo2 = GlobalData.getInstance(account).getGroupInfo(message.getGroupId(), SecureCommDBManager.getInstance(account));
                            if (groupInfo2 == null) {
                                SecureCommDBManager.getInstance(account).deleteNotificationMessage(message.getId());
                                it.remove();
                                break;
                            }

                            GroupChatMessage msg = SecureCommDBManager.getInstance(account).getGroupMessageByGlobalId(message.getGlobalId(), true);
                            if (msg == null) {
                                break;
                            }

                            likeMsgBean = new MsgContentBean(msg.getMsg(), msg.getMsgType(), 0);
                            message.setGroupInfo(groupInfo2);
                            message.setObjectMessage(msg);
                        }
                        message.setComment(Tools.getReminderDisplayText(likeMsgBean.getMsg(), likeMsgBean.getMsgType()));
                        break;
                    // Type 905 is removed from the displayed list, but not from the database, when
                    // the account itself is the sender.
                    case 905:
                        if (message.getSender().equals(account)) {
                            it.remove();
                        }
                        break;

                    case 703:
                        transferPostLikeContent(message);
                        break;
                    case 705:
                    case 706:
                    case 708:
                        transferPostCommentContent(message);
                        break;
                    case 704:
                    case 707:
                        transferGroupOrContactContent(message);
                        break;
                }
            }
        }
    }

    /**
     * 转换点赞的数据
     */
    private void transferPostLikeContent(NotificationMessage msg) {
        // The stored content is JSON. getString throws when likeDisplayName is missing, and the
        // catch then leaves strShow empty and the raw content unchanged. roomId is read after that
        // key, so in this failure case it remains null.
        String msgJson = msg.getContent();
        String strShow = "";
        String roomId = null;
        try {
            JSONObject jsonObject = new JSONObject(msgJson);
            String likeDisplayName = jsonObject.getString("likeDisplayName");
            roomId = jsonObject.optString("roomId");
            strShow = SecureCommApplication.getContext().getString(R.string.msg_liked_your_post, likeDisplayName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // roomId is written even when parsing failed, and then it is null.
        msg.setRoomId(roomId);
        if (!strShow.isEmpty()) {
            msg.setContent(strShow);
        }
    }

    /**
     * 转换评论、@的数据
     */
    private void transferPostCommentContent(NotificationMessage msg) {
        // Every field is read with a throwing getter before the type is checked, so a 708 entry
        // without payload or noteId also fails and keeps its raw content. roomId is read after
        // payload and noteId, so it is set only if both of those exist.
        String msgJson = msg.getContent();
        int type = msg.getType();
        String strShow = "";
        String roomId = null;
        try {
            JSONObject jsonObject = new JSONObject(msgJson);
            String payload = jsonObject.getString("payload");
            long noteId = jsonObject.getLong("noteId");
            roomId = jsonObject.optString("roomId");
            long replyId = jsonObject.getLong("replyId");
            long replyCreatorId = jsonObject.getLong("replyCreatorId");
            String replyCreatorName = jsonObject.getString("replyCreatorName");
            String replyDisplayName = jsonObject.getString("replyDisplayName");

            // For types 706 and 705, PostReplyBean is built only to turn the raw payload into the
            // message text; the two types differ only in the string resource.
            if (type == 706) {//"你有一条新的评论！"
                PostReplyBean postReplyBean = new PostReplyBean(account, replyId, replyCreatorId, replyCreatorName, payload, "", 0, 0, 0, noteId, roomId);
                String msgStr = postReplyBean.getMsg();
                strShow = SecureCommApplication.getContext().getString(R.string.msg_receive_new_comment, replyDisplayName, msgStr);

            } else if (type == 705) {//"xxx提到了你: 'xxx'"
                PostReplyBean postReplyBean = new PostReplyBean(account, replyId, replyCreatorId, replyCreatorName, payload, "", 0, 0, 0, noteId, roomId);
                String msgStr = postReplyBean.getMsg();
                strShow = SecureCommApplication.getContext().getString(R.string.msg_mentioned_you_in_post, replyDisplayName, msgStr);

            } else if (type == 708) {//"xxx回复了你的评论"
                strShow = SecureCommApplication.getContext().getString(R.string.msg_replied_to_your_comment, replyDisplayName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        msg.setRoomId(roomId);
        if (!strShow.isEmpty()) {
            msg.setContent(strShow);
        }
    }

    /**
     * 转换群/联系人发表动态的数据
     */
    private void transferGroupOrContactContent(NotificationMessage msg) {
        // Only optString is used here, so a missing key gives an empty string instead of an
        // exception, and roomId becomes "" rather than null.
        String msgJson = msg.getContent();
        int type = msg.getType();
        String strShow = "";
        String roomId = null;
        try {
            JSONObject jsonObject = new JSONObject(msgJson);
            roomId = jsonObject.optString("roomId");
            String creatorDisplayName = jsonObject.optString("creatorDisplayName");

            if (type == 704) {//在 xxx群发表了新动态
                try {
                    // An empty or non-numeric roomId makes parseLong throw; the inner catch then
                    // skips the group lookup, and the content is left as it is.
                    long groupId = Long.parseLong(roomId);
                    GroupInfo g = GlobalData.getInstance(account).getGroupInfo(groupId, SecureCommDBManager.getInstance(account));
                    // setGroupInfo is called even when the lookup returns null; text is built only
                    // when a group is found.
                    msg.setGroupInfo(g);
                    if (g != null)
                        strShow = SecureCommApplication.getContext().getString(R.string.msg_published_post_in_group, creatorDisplayName, g.getTitle());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (type == 707) {//"xxx 发表了新动态"
                strShow = SecureCommApplication.getContext().getString(R.string.msg_receive_new_post, creatorDisplayName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        msg.setRoomId(roomId);
        if (!strShow.isEmpty()) {
            msg.setContent(strShow);
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Path mPath = new Path();
        int radius = Tools.dpToPx(32);
        int width = getWidth();
        int height = getHeight();
        float[] rids = {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        rids[0] = radius; //左上角圆角
        rids[1] = radius;
        rids[2] = radius; //右上角圆角
        rids[3] = radius;
        rids[4] = 0; //右下角圆角
        rids[5] = 0;
        rids[6] = 0; //左下角圆角
        rids[7] = 0;
        mPath.addRoundRect(new RectF(0, 0, width, height), rids, Path.Direction.CW);
        canvas.clipPath(mPath);
        super.onDraw(canvas);
    }
}
