/*
 * Connects chat-room screens to two data sources. Requests such as adding a friend, joining or
 * leaving a group, and fetching posts, profiles, bot menus and reminders go to the remote source,
 * and each remote callback is translated into a callback declared here. Plain lookups and updates
 * go straight to the local source. After a remote success, several flows write the result locally:
 * they update contact or group rows, save notification messages, and set or clear shared state
 * held by DataManager and by the per-account GlobalData. Deleted-message sync records each
 * deletion locally, saves an unfinished task, sends the request, and removes the task when the
 * remote source reports it finished. Post data arrives as JSON and becomes PostBean objects,
 * either parsed by hand for a single note or through PostDataModel for a room's post list, which
 * is also cached locally by room.
 */
package com.cymevia.securecomm.ui2.repo;

import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.KanbanData;
import com.cymevia.securecomm.db.data.NotificationMessage;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.db.data.UserProfileBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.ChatRoomLocalDataSource;
import com.cymevia.securecomm.ui2.model.ChatRoomRemoteDataSource;
import com.cymevia.securecomm.ui2.model.PostDataModel;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only the two data sources given at construction. Repository callbacks are invoked from
 * inside the remote source's callbacks, so they run on whatever thread that source calls back on.
 */
public class ChatRoomRepository {
    private final static String TAG = ChatRoomRepository.class.getSimpleName();
    /**
     * Serves local reads and writes: contacts, groups, messages, notification messages, unfinished
     * tasks and the per-room post cache.
     */
    private final ChatRoomLocalDataSource chatRoomLocalDataSource;
    /**
     * Performs server requests. Each result comes back through a callback interface of that class,
     * and the methods below translate it into this class's own interfaces.
     */
    private final ChatRoomRemoteDataSource chatRoomRemoteDataSource;

    /**
     * Every method below uses one or both sources. Neither is checked for null here, so a null
     * source only fails when a method first touches it.
     */
    public ChatRoomRepository(ChatRoomLocalDataSource chatRoomLocalDataSource, ChatRoomRemoteDataSource chatRoomRemoteDataSource) {
        this.chatRoomLocalDataSource = chatRoomLocalDataSource;
        this.chatRoomRemoteDataSource = chatRoomRemoteDataSource;
    }

    /**
     * A success carries the ContactData from the remote call; a failure carries the remote message
     * text.
     */
    public interface AddFriendRepoCallback {
        void addFriendSuccess(ContactData contactData);

        void addFriendFailed(String message);
    }

    /**
     * The server request uses the account id, code, target name and channel id. accountName is not
     * sent; it only keys the local updates made after success.
     */
    public void addFriendRepo(String accountName, long accountId, String code, String targetAccountName, int channelId, AddFriendRepoCallback addFriendRepoCallback) {
        chatRoomRemoteDataSource.addFriendRemote(accountId, code, targetAccountName, channelId, new ChatRoomRemoteDataSource.AddFriendRemoteCallback() {
            @Override
            public void addFriendRemoteSuccess(ContactData contactData) {
                // The caller hears of success before the local contact is marked as friend and new
                // friend and before the notification message is saved. Code reacting to this
                // callback may therefore still read the old local contact state.
                addFriendRepoCallback.addFriendSuccess(contactData);
                chatRoomLocalDataSource.updateContactFriend(accountName, targetAccountName);
                chatRoomLocalDataSource.updateContactNewFriend(accountName, targetAccountName);
                chatRoomLocalDataSource.saveAddFriendNotificationMessage(accountName, targetAccountName);
            }

            @Override
            public void addFriendRemoteFailed(String message) {
                // On failure nothing is written locally; the message is forwarded unchanged.
                addFriendRepoCallback.addFriendFailed(message);
            }
        });
    }

    public interface JoinGroupRepoCallback {
        void JoinGroupSuccess();

        void JoinGroupFailed(String message);
    }

    /**
     * The remote call takes the group id as a decimal string; for example, a GroupInfo with id 42
     * is sent as "42".
     */
    public void joinGroupRepo(String accountName, long accountId, String code, GroupInfo groupInfo, int channelId, JoinGroupRepoCallback joinGroupRepoCallback) {
        String targetGroupId = String.valueOf(groupInfo.getId());
        chatRoomRemoteDataSource.joinGroupRemote(accountId, code, targetGroupId, channelId, new ChatRoomRemoteDataSource.JoinGroupRemoteCallback() {
            @Override
            public void JoinGroupRemoteSuccess() {
                // Local state is updated first. The joined group becomes DataManager's current
                // group, the membership and a join notification are stored, and clearGroupInfo is
                // called for the id on this account's GlobalData. Only after all four steps is the
                // caller told, so its callback sees the updated state.
                DataManager.getInstance().setCurrentGroup(groupInfo);
                chatRoomLocalDataSource.updateGroupRelation(accountName, groupInfo);
                chatRoomLocalDataSource.saveJoinGroupNotificationMessage(accountName, groupInfo);
                GlobalData.getInstance(accountName).clearGroupInfo(groupInfo.getId());
                joinGroupRepoCallback.JoinGroupSuccess();
            }

            @Override
            public void JoinGroupRemoteFailed(String message) {
                // A failed join leaves the current group, stored relations and GlobalData
                // untouched.
                joinGroupRepoCallback.JoinGroupFailed(message);
            }
        });
    }

    public interface GetKanbanRepoCallback {
        void getKanbanRepoSuccess(KanbanData kanbanData);
    }

    /**
     * The callback interface has only a success method. The lambda forwards the remote KanbanData
     * to it unchanged.
     */
    public void getKanBanInfoRepo(String accountName, String boardId, GetKanbanRepoCallback getKanbanRepoCallback) {
        chatRoomRemoteDataSource.getKanBanInfoRemote(accountName, boardId, response -> getKanbanRepoCallback.getKanbanRepoSuccess(response));
    }

    public interface GetQrcodeInfoRepoCallback {
        void getQrcodeInfoSuccess(JSONObject response);

        void getQrcodeInfoNotFound();
    }

    /**
     * Relays the QR lookup: the remote response object and the not-found signal pass through
     * without inspection.
     */
    public void getQrcodeInfoRepo(String accountName, String qrCode, GetQrcodeInfoRepoCallback getQrcodeInfoRepoCallback) {
        chatRoomRemoteDataSource.getQrcodeInfoRemote(accountName, qrCode, new ChatRoomRemoteDataSource.GetQrcodeInfoRemoteCallback() {
            @Override
            public void getQrcodeInfoRemoteSuccess(JSONObject response) {
                getQrcodeInfoRepoCallback.getQrcodeInfoSuccess(response);
            }

            @Override
            public void getQrcodeInfoRemoteNotFound() {
                getQrcodeInfoRepoCallback.getQrcodeInfoNotFound();
            }
        });
    }

    public interface QrcodeGroupInviteRepoCallback {
        void QrcodeGroupInviteRepoSuccess(JSONObject response);

        void QrcodeGroupInviteRepoBlock();
    }

    /**
     * Relays the group invite by QR code; the block outcome carries no data.
     */
    public void qrCodeGroupInviteRepo(String accountName, String qrCode, long groupId, QrcodeGroupInviteRepoCallback qrcodeGroupInviteRepoCallback) {
        chatRoomRemoteDataSource.qrCodeGroupInviteRemote(accountName, qrCode, groupId, new ChatRoomRemoteDataSource.QrcodeGroupInviteRemoteCallback() {
            @Override
            public void QrcodeGroupInviteRemoteSuccess(JSONObject data) {
                qrcodeGroupInviteRepoCallback.QrcodeGroupInviteRepoSuccess(data);
            }

            @Override
            public void QrcodeGroupInviteRemoteBlock() {
                qrcodeGroupInviteRepoCallback.QrcodeGroupInviteRepoBlock();
            }
        });
    }

    /**
     * Only local storage is touched; no server request is made.
     */
    public void createGroupRepo(String accountName, long groupId) {
        chatRoomLocalDataSource.createGroupLocal(accountName, groupId);
    }

    /**
     * Collects the global ids of deleted direct-chat messages, saves each as deleted locally, then
     * sends them for the chat room. Messages with a global id of zero or less are skipped: they
     * are neither saved nor sent. If none qualifies, the method returns before any task or remote
     * work.
     */
    public void syncDeletedChatMessages(String accountName, String roomId, ArrayList<ChatMessage> deletedMessages) {
        try {
            JSONArray globalIdArray = new JSONArray();
            for (ChatMessage chatMessage : deletedMessages) {
                if (chatMessage.getGlobalId() > 0) {
                    globalIdArray.put(chatMessage.getGlobalId());
                    chatRoomLocalDataSource.saveDeleteMessage(accountName, chatMessage.getGlobalId());
                }
            }
            if (globalIdArray.length() == 0) {
                //nothing to sync pending delete messages ...
                return;
            }

            String orgRoomId;
            // Maps the local room id to the server room name. A case-insensitive "#secretbase_"
            // prefix becomes "sb-" plus the rest, so "#SecretBase_7f" gives "sb-7f"; any other id
            // gets "p-" in front, so "alice" gives "p-alice". The substring uses the prefix
            // length, so the suffix keeps its original case.
            if (roomId.toLowerCase().startsWith("#secretbase_")) {
                orgRoomId = "sb-" + roomId.substring("#secretbase_".length());
            } else {
                orgRoomId = "p-" + roomId;
            }

            handleDeleteMessages(accountName, globalIdArray, orgRoomId);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Same flow as syncDeletedChatMessages, applied to group messages. The server room name is
     * "g-" plus the group id; for example, group 42 gives "g-42".
     */
    public void syncDeletedGroupMessages(String accountName, long groupId, ArrayList<GroupChatMessage> deletedGroupMessages) {
        try {
            JSONArray globalIdArray = new JSONArray();
            for (GroupChatMessage chatMessage : deletedGroupMessages) {
                if (chatMessage.getGlobalId() > 0) {
                    globalIdArray.put(chatMessage.getGlobalId());
                    chatRoomLocalDataSource.saveDeleteMessage(accountName, chatMessage.getGlobalId());
                }
            }
            if (globalIdArray.length() == 0) {
                //nothing to sync pending delete group messages ...
                return;
            }

            String orgRoomId = "g-" + groupId;
            handleDeleteMessages(accountName, globalIdArray, orgRoomId);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Builds {"chatroomName": orgRoomId, "requestBody": {"globalId": [ids]}} and saves that string
     * as an unfinished task, passing the constant 72. It then sends only requestBody to the remote
     * source along with the new task id.
     */
    private void handleDeleteMessages(String accountName, JSONArray globalIdArray, String orgRoomId) {
        try {
            JSONObject requestBodyObj = new JSONObject();
            requestBodyObj.put("globalId", globalIdArray);

            JSONObject postDataObj = new JSONObject();
            postDataObj.put("chatroomName", orgRoomId);
            postDataObj.put("requestBody", requestBodyObj);

            // The task is saved before the request goes out, so a local record of the pending
            // deletion exists while the request is in flight. If saving throws, the remote call is
            // never made.
            long taskId = chatRoomLocalDataSource.saveUnfinishedTask(accountName, 72, postDataObj.toString());

            chatRoomRemoteDataSource.setDeletedMessagesRemote(accountName, taskId, orgRoomId, requestBodyObj, finishTaskId -> {
                // Removal uses the id the remote source passes back, not the captured taskId, so
                // the remote source decides which task is finished.
                chatRoomLocalDataSource.removeUnfinishedTask(accountName, finishTaskId);
            });
        } catch (Exception e) {
            // Any exception here is logged and not rethrown, so neither sync method sees it.
            Log.i(TAG, e.getMessage());
        }
    }

    public interface GetProfileByIdRepoCallback {
        void GetProfileByIdRepoSuccess(UserProfileBean userProfileBean);

        void GetProfileByIdRepoFailed();
    }

    /**
     * Relays the profile lookup by account id; the failed case carries no reason.
     */
    public void getProfileByIdRemote(String accountName, long targetAccountId, GetProfileByIdRepoCallback getProfileByIdRepoCallback) {
        chatRoomRemoteDataSource.getProfileByIdRemote(accountName, targetAccountId, new ChatRoomRemoteDataSource.GetProfileRemoteCallback() {
            @Override
            public void GetProfileRemoteSuccess(UserProfileBean userProfileBean) {
                getProfileByIdRepoCallback.GetProfileByIdRepoSuccess(userProfileBean);
            }

            @Override
            public void GetProfileRemoteFailed() {
                getProfileByIdRepoCallback.GetProfileByIdRepoFailed();
            }
        });
    }

    /**
     * Besides server status values, GetPostDataRepoError also covers a parse exception and a
     * failed remote call.
     */
    public interface GetPostDataRepoCallback {
        void GetPostDataRepoSuccess(PostBean postBean);

        void GetPostDataRepoFailed();

        void GetPostDataRepoError();
    }

    /**
     * Fetches one note by id, parses its JSON by hand into a PostBean, publishes the bean to this
     * account's GlobalData and returns it to the caller.
     */
    public void getPostDataRepo(String accountName, long noteId, GetPostDataRepoCallback getPostDataRepoCallback) {
        chatRoomRemoteDataSource.getPostDataRemote(accountName, noteId, new ChatRoomRemoteDataSource.GetPostDataRemoteCallback() {
            @Override
            public void GetPostDataRemoteSuccess(JSONObject response) {
                try {
                    // A missing "status" throws, and the catch below reports it as an error.
                    int status = response.getInt("status");

                    // Status 1 carries the note; 800 maps to Failed and every other value to
                    // Error.
                    if (status == 1) {
                        JSONObject note = response.getJSONObject("note");
                        long noteId = note.getLong("noteId");
                        // The room id drives the moment check below. When that check returns
                        // early, the caller receives no callback at all.
                        String postChatRoomName = note.getString("roomId");

                        //Skip moment posts when moments are disabled for this account
                        if (!GlobalData.isEnableMoment(accountName) && Tools.checkIsMoment(postChatRoomName))
                            return;

                        // Creator, body, class and the three times are required fields; if one is
                        // missing, getLong/getString throws and the error callback fires.
                        long creatorId = note.getLong("creatorId");
                        String creatorName = note.getString("creatorName");
                        String postBody = note.getString("payload");
                        int postClass = note.getInt("class");
                        long createTime = note.getLong("createTime");
                        long modifyTime = note.getLong("modifyTime");
                        long expireTime = note.getLong("expireTime");
                        // The three engagement fields are optional: likeCount and replyCount
                        // default to 0, and isLiked to false, when absent.
                        int likeCount = note.has("likeCount") ? note.getInt("likeCount") : 0;
                        int replyCount = note.has("replyCount") ? note.getInt("replyCount") : 0;
                        boolean isLiked = note.has("isLiked") && note.getBoolean("isLiked");
                        ArrayList<PostFileBean> fileList = new ArrayList<>();

                        // "files" is read with getJSONArray, so a note without that key throws and
                        // ends in the error callback.
                        JSONArray fileArray = note.getJSONArray("files");
                        if (fileArray != null && fileArray.length() > 0) {
                            for (int j = 0; j < fileArray.length(); j++) {
                                JSONObject fileItem = fileArray.getJSONObject(j);

                                // Each file needs noteId, objectId, creatorId, filename, size and
                                // createTime. Image width and height default to 0, and thumbObjId
                                // is read with optString, so its absence does not throw.
                                long fileNoteId = fileItem.getLong("noteId");
                                String objectId = fileItem.getString("objectId");
                                String thumbObjId = fileItem.optString("thumbObjId");
                                long fileCreatorId = fileItem.getLong("creatorId");
                                String fileName = fileItem.getString("filename");
                                long fileSize = fileItem.getLong("size");
                                long fileCreateTime = fileItem.getLong("createTime");
                                int imgWidth = fileItem.optInt("imgWidth", 0);
                                int imgHeight = fileItem.optInt("imgHeight", 0);

                                PostFileBean fileBean = new PostFileBean(fileNoteId, objectId, thumbObjId, fileCreatorId, fileName, fileSize, imgWidth, imgHeight, fileCreateTime);
                                fileList.add(fileBean);
                            }
                        }
                        // A post counts as the account's own when the stored account id equals
                        // creatorId. Own posts get a null contact; otherwise
                        // Tools.getOrCreateContact supplies one from creatorName and creatorId.
                        long accountId = PreferenceUtil.getInstance().getAccountId(accountName);
                        boolean isMine = false;
                        if (accountId == creatorId)
                            isMine = true;

                        Contact contact = isMine ? null : Tools.getOrCreateContact(creatorName, creatorId, accountName);
                        // This local noteId shadows the method parameter, so read time is looked
                        // up in this account's database by the id parsed from the response.
                        long readTime = SecureCommDBManager.getInstance(accountName).getPostReadTime(noteId);

                        // Receiver lists are optional arrays of ids; an absent key leaves the list
                        // empty rather than null.
                        ArrayList<Long> receivers = new ArrayList<>();
                        ArrayList<Long> groupReceivers = new ArrayList<>();
                        if (note.has("receivers")) {
                            JSONArray receiversArray = note.getJSONArray("receivers");
                            for (int i = 0; i < receiversArray.length(); i++) {
                                receivers.add(receiversArray.getLong(i));
                            }
                        }
                        if (note.has("groupReceivers")) {
                            JSONArray groupReceiversArray = note.getJSONArray("groupReceivers");
                            for (int i = 0; i < groupReceiversArray.length(); i++) {
                                groupReceivers.add(groupReceiversArray.getLong(i));
                            }
                        }

                        // The fifth constructor argument is passed as null.
                        PostBean postBean = new PostBean(noteId, postChatRoomName, creatorId, postBody, null, postClass, createTime, modifyTime, fileList, contact, readTime, isMine, likeCount, replyCount, isLiked, expireTime, receivers, groupReceivers);

                        // The bean goes into GlobalData both via putPostBean and as a one-element
                        // post list, and both happen before the caller is notified.
                        ArrayList<PostBean> postList = new ArrayList<>();
                        postList.add(postBean);
                        GlobalData.getInstance(accountName).putPostBean(postBean);
                        GlobalData.getInstance(accountName).setPostBeanList(postList);
                        getPostDataRepoCallback.GetPostDataRepoSuccess(postBean);
                    } else if (status == 800) {
                        getPostDataRepoCallback.GetPostDataRepoFailed();
                    } else {
                        getPostDataRepoCallback.GetPostDataRepoError();
                    }
                } catch (Exception e) {
                    getPostDataRepoCallback.GetPostDataRepoError();
                }
            }

            @Override
            public void GetPostDataRemoteFailed() {
                // A failed remote call is reported as Error, the same as an unexpected status.
                getPostDataRepoCallback.GetPostDataRepoError();
            }
        });
    }

    public interface GetBotMenuRepoCallback {
        void GetBotMenuRepoSuccess(JSONArray response);

        void GetBotMenuRepoFailed();
    }

    /**
     * Relays the bot menu request; the raw JSON array is returned unparsed.
     */
    public void getBotMenuRepo(String accountName, long targetAccountId, GetBotMenuRepoCallback getBotMenuRepoCallback) {
        chatRoomRemoteDataSource.getBotMenuRemote(accountName, targetAccountId, new ChatRoomRemoteDataSource.GetBotMenuRemoteCallback() {
            @Override
            public void GetBotMenuRemoteSuccess(JSONArray response) {
                getBotMenuRepoCallback.GetBotMenuRepoSuccess(response);
            }

            @Override
            public void GetBotMenuRemoteFailed() {
                getBotMenuRepoCallback.GetBotMenuRepoFailed();
            }
        });
    }

    public interface GetPostCardDataRepoCallback {
        void GetPostCardDataRepoSuccess(ArrayList<PostBean> postBeanList);

        void GetPostCardDataRepoFailed();
    }

    /**
     * Fetches a room's posts, caches the raw response locally with its "servertime", then converts
     * it with PostDataModel and returns the list.
     */
    public void getPostCardDatasRepo(String accountName, String roomId, GetPostCardDataRepoCallback getPostCardDataRepoCallback) {
        chatRoomRemoteDataSource.getPostCardDatasRemote(accountName, roomId, new ChatRoomRemoteDataSource.GetPostCardDatasRemoteCallback() {
            @Override
            public void GetPostCardDatasRemoteSuccess(JSONObject response) {
                try {
                    // A missing "servertime" throws before anything is cached and reports failure.
                    // The cache write comes before conversion, so if conversion throws, the
                    // response is already stored while the caller is told of failure.
                    long serverTime = response.getLong("servertime");
                    chatRoomLocalDataSource.insertOrReplacePostCache(accountName, roomId, response.toString(), serverTime);
                    PostDataModel postDataModel = new PostDataModel(accountName);
                    ArrayList<PostBean> postList = postDataModel.transferPostData(response);
                    getPostCardDataRepoCallback.GetPostCardDataRepoSuccess(postList);
                } catch (Exception e) {
                    getPostCardDataRepoCallback.GetPostCardDataRepoFailed();
                }
            }

            @Override
            public void GetPostCardDatasRemoteFailed() {
                getPostCardDataRepoCallback.GetPostCardDataRepoFailed();
            }
        });
    }

    /**
     * Rebuilds a room's posts from the locally cached response. It returns null when nothing is
     * cached; otherwise it returns what PostDataModel produces.
     */
    public ArrayList<PostBean> getPostCacheData(String accountName, String roomId) {
        String response = chatRoomLocalDataSource.getPostCacheData(accountName, roomId);
        ArrayList<PostBean> postList = null;
        if (response != null) {
            JSONObject oldData = null;
            try {
                // A parse failure only prints the stack trace, and oldData stays null for the
                // conversion below.
                oldData = new JSONObject(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PostDataModel postDataModel = new PostDataModel(accountName);
            postList = postDataModel.transferPostData(oldData);
        }
        return postList;
    }

    public interface BlockContactRepoCallback {
        void BlockContactRepoSuccess(JSONObject obj);

        void BlockContactRepoFailed();
    }

    /**
     * Relays the block request with the blacklist as given. Local contact rows are not changed
     * here; updateContactStatus does that separately.
     */
    public void blockContactRepo(String accountName, JSONArray blacklist, BlockContactRepoCallback blockContactRepoCallback) {
        chatRoomRemoteDataSource.blockContactRemote(accountName, blacklist, new ChatRoomRemoteDataSource.BlockContactRemoteCallback() {
            @Override
            public void BlockContactRemoteSuccess(JSONObject obj) {
                blockContactRepoCallback.BlockContactRepoSuccess(obj);
            }

            @Override
            public void BlockContactRemoteFailed() {
                blockContactRepoCallback.BlockContactRepoFailed();
            }
        });
    }

    /**
     * Writes status and block flag to the local contact together in one call, with no server
     * request.
     */
    public void updateContactStatus(String accountName, String contactName, int status, boolean isBlock) {
        chatRoomLocalDataSource.updateContactStatusAndBlock(accountName, contactName, status, isBlock);
    }

    public interface CreateReminderRepoCallback {
        void CreateReminderRepoSuccess(long reminderId);

        void CreateReminderRepoNoPermission();

        void CreateReminderRepoFailed();
    }

    /**
     * Three outcomes are relayed unchanged: the new reminder id, a no-permission result, or
     * failure.
     */
    public void createReminderRepo(String accountName, long accountId, long noteId, long receiverId, String receiverName, CreateReminderRepoCallback createReminderRepoCallback) {
        chatRoomRemoteDataSource.createReminderRemote(accountName, accountId, noteId, receiverId, receiverName, new ChatRoomRemoteDataSource.CreateReminderRemoteCallback() {
            @Override
            public void CreateReminderRemoteSuccess(long reminderId) {
                createReminderRepoCallback.CreateReminderRepoSuccess(reminderId);
            }

            @Override
            public void CreateReminderRemoteNoPermission() {
                createReminderRepoCallback.CreateReminderRepoNoPermission();
            }

            @Override
            public void CreateReminderRemoteFailed() {
                createReminderRepoCallback.CreateReminderRepoFailed();
            }
        });
    }

    /**
     * Removes the group from local storage only; DataManager and GlobalData are not touched.
     */
    public void deleteLocalGroupRepo(String accountName, long groupId) {
        chatRoomLocalDataSource.deleteLocalGroup(accountName, groupId);
    }

    public interface LeaveAnonGroupRepoCallback {
        void LeaveAnonGroupRepoSuccess();

        void LeaveAnonGroupRepoFailed();
    }

    /**
     * On success, the local group is deleted, DataManager's current group is set to null and this
     * account's GlobalData group info is cleared, in that order, before the caller is notified.
     * All three use the id reported by the remote callback, not targetGroupId.
     */
    public void leaveAnonymousGroupRepo(String accountName, long targetGroupId, LeaveAnonGroupRepoCallback leaveAnonGroupRepoCallback) {
        chatRoomRemoteDataSource.leaveAnonymousGroupRemote(accountName, targetGroupId, new ChatRoomRemoteDataSource.LeaveAnonGroupRemoteCallback() {
            @Override
            public void LeaveAnonGroupRemoteSuccess(long groupId) {
                chatRoomLocalDataSource.deleteLocalGroup(accountName, groupId);
                DataManager.getInstance().setCurrentGroup(null);
                GlobalData.getInstance(accountName).clearGroupInfo(groupId);
                leaveAnonGroupRepoCallback.LeaveAnonGroupRepoSuccess();
            }

            @Override
            public void LeaveAnonGroupRemoteFailed() {
                leaveAnonGroupRepoCallback.LeaveAnonGroupRepoFailed();
            }
        });
    }

    public interface GetPrevMessagesRepoCallback {
        void GetPrevMessagesRepoSuccess(JSONObject response);

        void GetPrevMessagesRepoFailed();
    }

    /**
     * Relays a request for group messages older than localOldestId; the response JSON is returned
     * unparsed for the caller to merge.
     */
    public void getPrevMessagesRepo(String accountName, GroupInfo targetGroupInfo, long localOldestId, GetPrevMessagesRepoCallback getPrevMessagesRepoCallback) {
        chatRoomRemoteDataSource.getPrevMessagesRemote(accountName, targetGroupInfo, localOldestId, new ChatRoomRemoteDataSource.GetPrevMessagesRemoteCallback() {
            @Override
            public void GetPrevMessagesRemoteSuccess(JSONObject response) {
                getPrevMessagesRepoCallback.GetPrevMessagesRepoSuccess(response);
            }

            @Override
            public void GetPrevMessagesRemoteFailed() {
                getPrevMessagesRepoCallback.GetPrevMessagesRepoFailed();
            }
        });
    }

    public interface KickFromChatroomRepoCallback {
        void KickFromChatroomRepoSuccess();

        void KickFromChatroomRepoFailed();
    }

    /**
     * On success, only the local group with targetGroupInfo's id is deleted. Unlike leaving an
     * anonymous group, the current group and GlobalData are left as they are.
     */
    public void kickFromChatroomRepo(String accountName, GroupInfo targetGroupInfo, KickFromChatroomRepoCallback kickFromChatroomRepoCallback) {
        chatRoomRemoteDataSource.kickFromChatroomRemote(accountName, targetGroupInfo, new ChatRoomRemoteDataSource.KickFromChatroomRemoteCallback() {
            @Override
            public void KickFromChatroomRemoteSuccess() {
                chatRoomLocalDataSource.deleteLocalGroup(accountName, targetGroupInfo.getId());
                kickFromChatroomRepoCallback.KickFromChatroomRepoSuccess();
            }

            @Override
            public void KickFromChatroomRemoteFailed() {
                kickFromChatroomRepoCallback.KickFromChatroomRepoFailed();
            }
        });
    }

    public interface CheckOtherUserStateRepoCallback {
        void CheckOtherUserStateRepoSuccess(boolean isOnline);

        void CheckOtherUserStateRepoFailed();
    }

    /**
     * Relays the online-state check for the selected contact; a failure carries no reason.
     */
    public void checkOtherUserStateRepo(String accountName, Contact selectedContact, CheckOtherUserStateRepoCallback checkOtherUserStateRepoCallback) {
        chatRoomRemoteDataSource.checkOtherUserState(accountName, selectedContact, new ChatRoomRemoteDataSource.CheckOtherUserStateRemoteCallback() {
            @Override
            public void CheckOtherUserStateRemoteSuccess(boolean isOnline) {
                checkOtherUserStateRepoCallback.CheckOtherUserStateRepoSuccess(isOnline);
            }

            @Override
            public void CheckOtherUserStateRemoteFailed() {
                checkOtherUserStateRepoCallback.CheckOtherUserStateRepoFailed();
            }
        });
    }

    public Contact getContactByAccountName(String accountName, String targetName) {
        return chatRoomLocalDataSource.getContactByAccountName(accountName, targetName);
    }

    //get groupInfo by ID
    public GroupInfo getGroupInfoById(String accountName, long groupId) {
        return chatRoomLocalDataSource.getGroupInfoById(accountName, groupId);
    }

    public ArrayList<NotificationMessage> setUnReadNotificationMessageByReminderSender(String accountName, String orgRoomName, long reminderSenderId) {
        return chatRoomLocalDataSource.setUnReadNotificationMessageByReminderSender(accountName, orgRoomName, reminderSenderId);
    }


    //updateNewFriend
    public void updateNewFriend(String accountName, String targetContact, boolean flag) {
        chatRoomLocalDataSource.updateNewFriend(accountName, targetContact, flag);
    }


    //get message by global id
    public ChatMessage getMessageByGlobalId(String accountName, long globalId, boolean isSharing) {
        // isSharing is passed unchanged to the local lookup, which decides how it affects the
        // search.
        return chatRoomLocalDataSource.getMessageByGlobalId(accountName, globalId, isSharing);
    }

    // delete messages
    public void deleteMessages(String accountName, ArrayList<ChatMessage> chatMessageList, int addingFlag) {
        // addingFlag is forwarded unchanged; this class gives it no meaning of its own.
        chatRoomLocalDataSource.deleteMessages(accountName, chatMessageList, addingFlag);
    }


    //get messages
    public int getMessages(String accountName, Contact targetContact, int beforeLimit, int afterOffset, ArrayList<ChatMessage> chatMessageList) {
        // The caller supplies chatMessageList and the before/after bounds. All are handed to the
        // local source, and its int result is returned as is.
        return chatRoomLocalDataSource.getMessages(accountName, targetContact, beforeLimit, afterOffset, chatMessageList);
    }

    //removeChatRoomLastMessage
    public void removeChatRoomLastMessage(String accountName, long chatRoomId) {
        // Unlike removeGroupLastMessage, which writes -1 values, chat rooms use a dedicated
        // removal call on the local source.
        chatRoomLocalDataSource.removeChatRoomLastMessage(accountName, chatRoomId);
    }

    //getChatRoomIdByAccountName
    public Long getChatRoomIdByAccountName(String accountName, String chatRoomName) {
        // The result is a boxed Long taken directly from the local source; unboxing it assumes it
        // is not null.
        return chatRoomLocalDataSource.getChatRoomIdByAccountName(accountName, chatRoomName);
    }

    //updateChatRoomLastMessageIfNewer
    public void updateChatRoomLastMessageIfNewer(String accountName, long chatRoomId, long messageId, long globalId, long sendTime) {
        // The newer-than comparison happens entirely in the local source; no check is made here.
        chatRoomLocalDataSource.updateChatRoomLastMessageIfNewer(accountName, chatRoomId, messageId, globalId, sendTime);
    }

    //updateChatRoomLastMessage
    public void updateChatRoomLastMessage(String accountName, long chatRoomId, long lastMessageId, long sendTime) {
        // Unconditional counterpart of updateChatRoomLastMessageIfNewer: the values are written
        // whether or not they are newer.
        chatRoomLocalDataSource.updateChatRoomLastMessage(accountName, chatRoomId, lastMessageId, sendTime);
    }

    //removeGroupLastMessage
    public void removeGroupLastMessage(String accountName, long groupId) {
        // Clears the group's last message by writing -1 as both message id and send time through
        // the same local call that updateGroupLastMessage uses.
        chatRoomLocalDataSource.updateGroupLastMessage(accountName, groupId, -1, -1);
    }

    //updateGroupLastMessageIfNewer
    public void updateGroupLastMessageIfNewer(String accountName, long groupId, long messageId, long globalMessageId, long sendTime) {
        // As with chat rooms, the local source alone decides whether the message is newer than the
        // stored one.
        chatRoomLocalDataSource.updateGroupLastMessageIfNewer(accountName, groupId, messageId, globalMessageId, sendTime);
    }

    /**
     * Unconditional counterpart of updateGroupLastMessageIfNewer; unlike it, no global message id
     * is passed.
     */
    public void updateGroupLastMessage(String accountName, long groupId, long messageId, long sendTime) {
        chatRoomLocalDataSource.updateGroupLastMessage(accountName, groupId, messageId, sendTime);
    }
}
