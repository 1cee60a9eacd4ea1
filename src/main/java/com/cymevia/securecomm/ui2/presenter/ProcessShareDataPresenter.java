/*
 * Loads the targets for sharing or forwarding, and sends shared text, images, files, videos or
 * voice to receiver lists that may mix Contact and GroupInfo objects. doLoadData queries the
 * account's database on a worker thread. It builds a favorites list and a recent-chat list capped
 * at five entries, then posts both to the view through the handler. The send methods classify each
 * path, copy plain files and voice into the account's private download directory, and pass each
 * item to the one-to-one or group send presenter, both of which report back to this object. Upload
 * progress callbacks record per-message progress in DataManager maps and throttle refresh triggers
 * through one shared timestamp.
 */
package com.cymevia.securecomm.ui2.presenter;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.common.io.Files;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.message.SendGroupMessagePresenter;
import com.cymevia.securecomm.message.SendGroupMessagePresenterImpl;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessagePresenter;
import com.cymevia.securecomm.message.SendMessagePresenterImpl;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.IForwardView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ProcessShareDataPresenter implements SendMessageCallBack {
    private static final String TAG = ProcessShareDataPresenter.class.getSimpleName();
    private String account;
    private SecureCommApplication secureCommApplication;
    /**
     * May be null when the second constructor is used. Every access checks for null, so dialogs,
     * data and toasts are then skipped.
     */
    private IForwardView view;
    /**
     * Used only to post the results of doLoadData back from its worker thread, so it must not be
     * null when doLoadData runs.
     */
    private Handler handler;
    private SendMessagePresenter sendMessagePresenter;
    private SendGroupMessagePresenter sendGroupMessagePresenter;
    /**
     * Time of the last refresh that was triggered, where -1 means none yet. Group and one-to-one,
     * video and file progress all share it, so a refresh for one upload restarts the throttle
     * window for every upload.
     */
    private long lastNotifyTime = -1;

    /**
     * Both send presenters get this object as their callback, so their progress and toast events
     * arrive in the overrides below.
     */
    public ProcessShareDataPresenter(SecureCommApplication secureCommApplication, IForwardView view, Handler handler, String account) {
        this.account = account;
        this.secureCommApplication = secureCommApplication;
        this.view = view;
        this.handler = handler;
        sendMessagePresenter = new SendMessagePresenterImpl(this, account);
        sendGroupMessagePresenter = new SendGroupMessagePresenterImpl(this, account);
    }

    /**
     * Leaves view null, so this instance only sends and reports progress, and never shows UI from
     * here.
     */
    public ProcessShareDataPresenter(SecureCommApplication secureCommApplication, Handler handler, String account) {
        this.account = account;
        this.secureCommApplication = secureCommApplication;
        this.handler = handler;
        sendMessagePresenter = new SendMessagePresenterImpl(this, account);
        sendGroupMessagePresenter = new SendGroupMessagePresenterImpl(this, account);
    }

    /**
     * Shows the progress dialog at once, and hands the results to view.setData later on the
     * handler's thread.
     */
    public void doLoadData() {
        if (view != null) {
            view.showProgressDialog();
        }
        new Thread(() -> {
            ArrayList<Contact> contacts = SecureCommDBManager.getInstance(account).getAllContactsExcludeDeleted(true, true);
            // This group list feeds the favorite groups and is also passed on to setData as is.
            ArrayList<GroupInfo> hiddenGroupInfos = SecureCommDBManager.getInstance(account).getGroupList(1, true);
            ArrayList<GroupInfo> groupInfos = SecureCommDBManager.getInstance(account).getHaveMessageGroupList();
            ArrayList<Object> favoriteList = getFavorite(contacts, hiddenGroupInfos);
            ArrayList<ChatRoom> chatRooms = SecureCommDBManager.getInstance(account).getChatRoomList();
            // allChatRooms goes to getLastMessages, and the loop below prunes chatRooms. The
            // pruning relies on the returned list having one entry per room in the same order, so
            // index i in both lists refers to the same room.
            ArrayList<ChatRoom> allChatRooms = new ArrayList<>(chatRooms);
            ArrayList<Object> allLastMessages = SecureCommDBManager.getInstance(account).getLastMessages(allChatRooms);
            // Drop rooms without messages, room types 1 and 2, and bot accounts
            for (int i = allLastMessages.size() - 1; i >= 0; i--) {
                // Walking backwards means each removal only shifts entries that were already
                // checked. Removing from both lists at the same index keeps them aligned.
                if (allLastMessages.get(i) == null || chatRooms.get(i).getType() == 1 || chatRooms.get(i).getType() == 2 || chatRooms.get(i).getOwnContact().isBotAccount()) {
                    chatRooms.remove(i);
                    allLastMessages.remove(i);
                }
            }
            ArrayList<Object> chatList = getChatList(contacts, chatRooms, groupInfos);
            // getChatList returns entries newest first, so this keeps the five most recent. For
            // example, with eight entries the last three are dropped.
            while (chatList.size() > 5) {
                chatList.remove(chatList.size() - 1);
            }
            // The view is checked inside the posted task, at the moment it runs, and not when it
            // was posted.
            handler.post(() -> {
                if (view != null) {
                    view.setData(chatList, favoriteList, hiddenGroupInfos, contacts);
                }
            });
        }).start();
    }

    /**
     * handleImage fills each Point, which is passed on as the x and y of the image message. files
     * and points are filled in step, so index i in one matches index i in the other.
     */
    public void doSendMultipleImage(ArrayList<Object> receiverList, ArrayList<String> sendImagePathList) {
        if (sendImagePathList != null) {
            ArrayList<File[]> files = new ArrayList<>();
            ArrayList<Point> points = new ArrayList<>();
            for (String imagePath : sendImagePathList) {
                Point point = new Point(0, 0);
                files.add(PictureUtil.handleImage(imagePath, point, account));
                points.add(point);
            }
            // Each receiver gets every image, in path order.
            sendImageListToContacts(receiverList, files, points);
        }
        // forwardSuccess is reported whether or not any path produced an image.
        if (view != null) {
            view.forwardSuccess(receiverList);
        }
    }

    /**
     * A path whose file exceeds 104857600 bytes (100 × 1024 × 1024) is skipped without notice. The
     * rest are sent as an image, a video or a generic file, chosen by the MIME type of the
     * extension.
     */
    public void doSendMultipleFile(ArrayList<Object> receiverList, ArrayList<String> sendFilePathList) {
        if (sendFilePathList != null) {
            for (String filePath : sendFilePathList) {
                File file = new File(filePath);
                Uri returnUri = Uri.fromFile(file);
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                // A path without a known extension yields a null MIME type and therefore takes the
                // generic file branch.
                String mimeTypeFromExtension = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(returnUri.toString()));
                if (file.length() <= 104857600L) {
                    if (mimeTypeFromExtension != null && mimeTypeFromExtension.startsWith("image")) {
                        Point point = new Point(0, 0);
                        sendImageToContacts(receiverList, PictureUtil.handleImage(filePath, point, account), point);
                    } else if (mimeTypeFromExtension != null && mimeTypeFromExtension.startsWith("video")) {
                        // Videos are sent from their original path, without the private copy that
                        // generic files get.
                        sendVideoToContacts(receiverList, file);
                    } else {
                        // getBytes uses the platform default charset, which is UTF-8 on Android. A
                        // name of 50 three-byte characters counts as 150 bytes and is skipped.
                        if (file.getName().getBytes().length > 130) {
                            continue;
                        }
                        sendFileToContacts(receiverList, getPrivateFilePath(file));
                    }
                }
            }
        }
        if (view != null) {
            view.forwardSuccess(receiverList);
        }
    }

    /**
     * Classifies each path exactly as doSendMultipleFile does, so a path with an image extension
     * is still sent as an image.
     */
    public void doSendMultipleVideo(ArrayList<Object> receiverList, ArrayList<String> sendVideoPathList) {
        if (sendVideoPathList != null) {
            for (String sendVideoPath : sendVideoPathList) {
                File file = new File(sendVideoPath);
                Uri returnUri = Uri.fromFile(file);
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String mimeTypeFromExtension = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(returnUri.toString()));
                if (file.length() <= 104857600L) {
                    if (mimeTypeFromExtension != null && mimeTypeFromExtension.startsWith("image")) {
                        Point point = new Point(0, 0);
                        sendImageToContacts(receiverList, PictureUtil.handleImage(sendVideoPath, point, account), point);
                    } else if (mimeTypeFromExtension != null && mimeTypeFromExtension.startsWith("video")) {
                        sendVideoToContacts(receiverList, file);
                    } else {
                        if (file.getName().getBytes().length > 130) {
                            continue;
                        }
                        sendFileToContacts(receiverList, getPrivateFilePath(file));
                    }
                }
            }
        }
        if (view != null) {
            view.forwardSuccess(receiverList);
        }
    }

    /**
     * Sends only the first non-null of text, image, file or video, in that order. If both text and
     * an image path are given, only the text goes out.
     */
    public void doSend(ArrayList<Object> receiverList, String sendImagePath, String sendFilePath, String sendText, String sendVideoPath) {
        if (sendText != null) {
            sendTextToContacts(receiverList, sendText);
        } else if (sendImagePath != null) {
            Point point = new Point(0, 0);
            sendImageToContacts(receiverList, PictureUtil.handleImage(sendImagePath, point, account), point);
        } else if (sendFilePath != null) {
            File file = new File(sendFilePath);
            if (file.length() <= 104857600L && file.getName().getBytes().length <= 130) {
                sendFileToContacts(receiverList, getPrivateFilePath(file));
            }
        } else if (sendVideoPath != null) {
            File file = new File(sendVideoPath);
            // Unlike in the multi-path methods, the 130-byte name limit here also applies to
            // videos.
            if (file.length() <= 104857600L && file.getName().getBytes().length <= 130) {
                sendVideoToContacts(receiverList, file);
            }
        }
        if (view != null) {
            view.forwardSuccess(receiverList);
        }
    }

    /**
     * Applies the same size and name limits as file sends, and sends the private copy of the
     * recording.
     */
    public void doSendVoice(ArrayList<Object> receiverList, String sendVoicePath) {
        if (sendVoicePath != null) {
            File file = new File(sendVoicePath);
            if (file.length() <= 104857600L && file.getName().getBytes().length <= 130) {
                sendVoiceToContacts(receiverList, (getPrivateFilePath(file)));
            }
        }
        if (view != null) {
            view.forwardSuccess(receiverList);
        }
    }

    /**
     * Copies the file into the account's private download directory and returns the copy. A taken
     * name gets a counter before the extension, so if report.pdf exists the copy becomes
     * report_1.pdf, then report_2.pdf, and so on.
     */
    private File getPrivateFilePath(File file) {
        File fileIfExists;
        try {
            fileIfExists = new File(secureCommApplication.getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE), file.getName());
            if (fileIfExists.exists()) {
                int count = 0;
                String originPath = file.getName();
                // A name without a dot gives lastIndexOf -1, so substring throws. The catch below
                // then returns the original file.
                String pathFormat = originPath.substring(originPath.lastIndexOf("."));
                String pathRemoveFormat = originPath.substring(0, originPath.lastIndexOf("."));
                do {
                    count++;
                    String fileName = pathRemoveFormat + "_" + count + pathFormat;
                    // The directory is fetched again on each try. The loop ends at the first
                    // counter whose name is free.
                    fileIfExists = new File(secureCommApplication.getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE), fileName);
                } while (fileIfExists.exists());
            }
            Files.copy(file, fileIfExists);
        } catch (Exception e) {
            // Any failure, whether in the lookup, the renaming or the copy, falls back to the
            // source file, so the send still goes ahead from its original path.
            return file;
        }
        return fileIfExists;
    }

    /**
     * Empty text sends nothing. Receivers that are neither Contact nor GroupInfo are ignored here
     * and in every other fan-out method.
     */
    private void sendTextToContacts(ArrayList<Object> receiverList, String receivedText) {
        if (!receivedText.isEmpty()) {
            for (Object receiver : receiverList) {
                if (receiver instanceof Contact) {
                    sendMessagePresenter.sendTextMessage((Contact) receiver, receivedText, null, null, -1, null);
                } else if (receiver instanceof GroupInfo) {
                    sendGroupMessagePresenter.sendTextMessage((GroupInfo) receiver, receivedText, null, -1, null);
                }
            }
        }
    }

    private void sendImageToContacts(ArrayList<Object> receiverList, File[] imageFiles, Point point) {
        // A null result from handleImage means nothing is sent to anyone.
        if (imageFiles != null) {
            for (Object receiver : receiverList) {
                if (receiver instanceof Contact) {
                    sendMessagePresenter.sendImageMessage((Contact) receiver, imageFiles, point.x, point.y, "");
                } else if (receiver instanceof GroupInfo) {
                    sendGroupMessagePresenter.sendImageMessage((GroupInfo) receiver, imageFiles, point.x, point.y, "");
                }
            }
        }
    }

    /**
     * The receiver loop is outside and the image loop inside, so each receiver gets all images in
     * order before the next receiver starts. pointList must be at least as long as imageFilesList.
     */
    private void sendImageListToContacts(ArrayList<Object> receiverList, ArrayList<File[]> imageFilesList, ArrayList<Point> pointList) {
        if (imageFilesList != null) {
            for (Object receiver : receiverList) {
                for (int i = 0; i < imageFilesList.size(); i++)
                    if (receiver instanceof Contact) {
                        sendMessagePresenter.sendImageMessage((Contact) receiver, imageFilesList.get(i), pointList.get(i).x, pointList.get(i).y, "");
                    } else if (receiver instanceof GroupInfo) {
                        sendGroupMessagePresenter.sendImageMessage((GroupInfo) receiver, imageFilesList.get(i), pointList.get(i).x, pointList.get(i).y, "");
                    }
            }
        }
    }

    private void sendVideoToContacts(ArrayList<Object> receiverList, File videoFile) {
        // The file is sent by its absolute path.
        if (videoFile != null) {
            for (Object receiver : receiverList) {
                if (receiver instanceof Contact) {
                    sendMessagePresenter.sendVideoMessage((Contact) receiver, videoFile.getAbsolutePath(), false);
                } else if (receiver instanceof GroupInfo) {
                    sendGroupMessagePresenter.sendVideoMessage((GroupInfo) receiver, videoFile.getAbsolutePath(), false);
                }
            }
        }
    }

    /**
     * Voice files are sent with 0 as the third argument to both presenters.
     */
    private void sendVoiceToContacts(ArrayList<Object> receiverList, File voiceFile) {
        if (voiceFile != null) {
            for (Object receiver : receiverList) {
                if (receiver instanceof Contact) {
                    sendMessagePresenter.sendAudioMessage((Contact) receiver, voiceFile, 0);
                } else if (receiver instanceof GroupInfo) {
                    sendGroupMessagePresenter.sendAudioMessage((GroupInfo) receiver, voiceFile, 0);
                }
            }
        }
    }

    private void sendFileToContacts(ArrayList<Object> receiverList, File docFile) {
        if (docFile != null) {
            for (Object receiver : receiverList) {
                if (receiver instanceof Contact) {
                    sendMessagePresenter.sendFileMessage((Contact) receiver, docFile);
                } else if (receiver instanceof GroupInfo) {
                    sendGroupMessagePresenter.sendFileMessage((GroupInfo) receiver, docFile);
                }
            }
        }
    }

    /**
     * Groups are added before rooms, then both are sorted together by lastUpdateTime, newest
     * first. Collections.sort is stable, so at equal times groups stay ahead of rooms. Pairs of
     * any other type compare as equal.
     */
    private ArrayList<Object> getChatList(ArrayList<Contact> contacts, ArrayList<ChatRoom> chatRooms, ArrayList<GroupInfo> groupInfos) {
        ArrayList<Object> objects = new ArrayList<>();
        objects.addAll(groupInfos);
        objects.addAll(chatRooms);
        Collections.sort(objects, (o1, o2) -> {
            if (o1 instanceof ChatRoom) {
                ChatRoom chatRoom1 = (ChatRoom) o1;
                if (o2 instanceof ChatRoom) {
                    ChatRoom chatRoom2 = (ChatRoom) o2;
                    if (chatRoom1.getLastUpdateTime() > chatRoom2.getLastUpdateTime())
                        return -1;
                    else if (chatRoom1.getLastUpdateTime() < chatRoom2.getLastUpdateTime())
                        return 1;
                    else return 0;
                } else if (o2 instanceof GroupInfo) {
                    GroupInfo groupInfo2 = (GroupInfo) o2;
                    if (chatRoom1.getLastUpdateTime() > groupInfo2.getLastUpdateTime())
                        return -1;
                    else if (chatRoom1.getLastUpdateTime() < groupInfo2.getLastUpdateTime())
                        return 1;
                    else return 0;
                }
            } else if (o1 instanceof GroupInfo) {
                GroupInfo groupInfo1 = (GroupInfo) o1;
                if (o2 instanceof ChatRoom) {
                    ChatRoom chatRoom2 = (ChatRoom) o2;
                    if (groupInfo1.getLastUpdateTime() > chatRoom2.getLastUpdateTime())
                        return -1;
                    else if (groupInfo1.getLastUpdateTime() < chatRoom2.getLastUpdateTime())
                        return 1;
                    else return 0;
                } else if (o2 instanceof GroupInfo) {
                    GroupInfo groupInfo2 = (GroupInfo) o2;
                    if (groupInfo1.getLastUpdateTime() > groupInfo2.getLastUpdateTime())
                        return -1;
                    else if (groupInfo1.getLastUpdateTime() < groupInfo2.getLastUpdateTime())
                        return 1;
                    else return 0;
                }
            }
            return 0;
        });
        // Each surviving room is replaced by its contact at the same position, which keeps the
        // newest-first order.
        replaceChatRoomWithContact(objects, contacts);
        filterDeletedContactChatroom(objects);
        return objects;
    }

    /**
     * Iterates over a copy so that removing entries from objects cannot break the iteration.
     * remove(obj) drops the first element equal to obj.
     */
    private void filterDeletedContactChatroom(ArrayList<Object> objects) {
        ArrayList<Object> cloneList = new ArrayList<>(objects);
        for (Object obj : cloneList) {
            if (obj instanceof ChatRoom) {
                // The contact is looked up by the room's account name, not by its contact id as in
                // replaceChatRoomWithContact.
                Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(((ChatRoom) obj).getAccountName());
                if (contact.isDelete()) {
                    objects.remove(obj);
                }
            }
        }
    }

    /**
     * Each ChatRoom is replaced in place by the contact whose id matches its contact id. The
     * preloaded list is tried first, then the database. If several contacts match, the last one
     * wins. Rooms with no contact found, or whose contact is deleted, are removed.
     */
    private void replaceChatRoomWithContact(ArrayList<Object> objects, ArrayList<Contact> contacts) {
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) instanceof ChatRoom) {
                Contact chatroomContact = null;
                boolean matched = false;
                for (Contact contact : contacts) {
                    if (contact.getId() == ((ChatRoom) objects.get(i)).getContactId()) {
                        matched = true;
                        chatroomContact = contact;
                    }
                }
                // The database is queried only when no preloaded contact had a matching id.
                if (!matched) {
                    chatroomContact = SecureCommDBManager.getInstance(account).getContactById(((ChatRoom) objects.get(i)).getContactId());
                }
                if (chatroomContact != null && !chatroomContact.isDelete()) {
                    // Removing and then inserting at i replaces the element without changing the
                    // positions of the others.
                    objects.remove(i);
                    objects.add(i, chatroomContact);
                } else {
                    objects.remove(i);
                    // Stay on the same index, the next element has moved into it
                    i--;
                }
            }
        }
    }

    /**
     * Collects favorite contacts and favorite groups. All contacts sort before all groups,
     * contacts by display name and groups by group name. String.compareTo orders by char value, so
     * "Zed" sorts before "alice".
     */
    private ArrayList<Object> getFavorite(ArrayList<Contact> contacts, ArrayList<GroupInfo> groupInfos) {
        ArrayList<Object> objects = new ArrayList<>();
        for (Contact contact : contacts) {
            if (contact.getFavorite())
                objects.add(contact);
        }

        for (GroupInfo groupInfo : groupInfos) {
            if (groupInfo.getFavorite())
                objects.add(groupInfo);
        }
        Collections.sort(objects, (o1, o2) -> {
            if (o1 instanceof Contact && o2 instanceof Contact)
                return ((Contact) o1).getNameForDisplay().compareTo(((Contact) o2).getNameForDisplay());
            if (o1 instanceof Contact && o2 instanceof GroupInfo)
                return -1;
            if (o1 instanceof GroupInfo && o2 instanceof Contact)
                return 1;
            if (o1 instanceof GroupInfo && o2 instanceof GroupInfo)
                return ((GroupInfo) o1).getGroupName().compareTo(((GroupInfo) o2).getGroupName());
            return 0;
        });
        return objects;
    }

    /**
     * Only toastMessage and the two upload-progress callbacks act here; the other overrides have
     * empty bodies.
     */
    @Override
    public void showErrorToast() {

    }

    @Override
    public void saveMessageDone() {

    }

    @Override
    public void resendTimeOut() {

    }

    /**
     * The toast is shown only when a view was supplied.
     */
    @Override
    public void toastMessage(int resId) {
        if (view != null) {
            view.showToast(resId, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void deliveryComplete() {

    }

    @Override
    public void sendMessageSuccess() {

    }

    @Override
    public void sendPinMessageSuccess() {

    }

    @Override
    public void sendScheduleMessageFail(int errorCode, int resId) {

    }

    @Override
    public void sendScheduleMessageSuccess(long id) {

    }

    @Override
    public void deleteScheduleMessageSuccess() {

    }

    @Override
    public void deleteScheduleMessageFail(int errorCode, int resId) {

    }

    @Override
    public void refreshRoomUI() {

    }

    /**
     * Records video upload progress per message id, in the group map or the one-to-one map
     * depending on isGroup.
     */
    @Override
    public void setVideoUploadingProgress(long id, int progress, boolean isGroup) {
        if (isGroup) {
            // A repeat of the stored progress value returns at once, so duplicate reports never
            // trigger a refresh.
            if (DataManager.getInstance().getUploadVideoGroupMessage().get(id) != null && DataManager.getInstance().getUploadVideoGroupMessage().get(id) == progress) {
                return;
            }

            // A progress above 100 marks the end of the upload. The entry is removed and a refresh
            // is triggered without throttling.
            if (progress > 100) {
                DataManager.getInstance().getUploadVideoGroupMessage().remove(id);
                MqttClientManager.getInstance(account).triggerRefresh();
                return;
            }

            DataManager.getInstance().getUploadVideoGroupMessage().put(id, progress);

            // A refresh is triggered at 100, on the very first notification, or when more than
            // 2000 has passed on SyncTimeUtil.getTime. With the last refresh at 10000, a report at
            // 11500 is only stored, and one at 12100 triggers a refresh.
            if (progress == 100 || (lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 2000)) {
                lastNotifyTime = SyncTimeUtil.getTime();
                MqttClientManager.getInstance(account).triggerRefresh();
            }

        } else {
            // The one-to-one branch follows the same duplicate, finish and throttle steps, using
            // the one-to-one video map.
            if (DataManager.getInstance().getUploadVideoMessage().get(id) != null && DataManager.getInstance().getUploadVideoMessage().get(id) == progress) {
                return;
            }

            if (progress > 100) {
                DataManager.getInstance().getUploadVideoMessage().remove(id);
                MqttClientManager.getInstance(account).triggerRefresh();
                return;
            }
            DataManager.getInstance().getUploadVideoMessage().put(id, progress);
            if (progress == 100 || (lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 2000)) {
                lastNotifyTime = SyncTimeUtil.getTime();
                MqttClientManager.getInstance(account).triggerRefresh();
            }

        }
    }

    /**
     * Same scheme as setVideoUploadingProgress, but with the uploading-file maps. Because
     * lastNotifyTime is shared, a video refresh can delay a file refresh, and the other way round.
     */
    @Override
    public void setFileUploadingProgress(long id, int progress, boolean isGroup) {
        if (isGroup) {
            if (DataManager.getInstance().getUploadingFileGroupMessage().get(id) != null && DataManager.getInstance().getUploadingFileGroupMessage().get(id) == progress) {
                return;
            }

            if (progress > 100) {
                DataManager.getInstance().getUploadingFileGroupMessage().remove(id);
                MqttClientManager.getInstance(account).triggerRefresh();
                return;
            }

            DataManager.getInstance().getUploadingFileGroupMessage().put(id, progress);
            if (progress == 100 || (lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 2000)) {
                lastNotifyTime = SyncTimeUtil.getTime();
                MqttClientManager.getInstance(account).triggerRefresh();
            }

        } else {

            // Repeats the group steps for one-to-one file uploads, keyed by message id in the
            // one-to-one file map.
            if (DataManager.getInstance().getUploadingFileMessage().get(id) != null && DataManager.getInstance().getUploadingFileMessage().get(id) == progress) {
                return;
            }

            if (progress > 100) {
                DataManager.getInstance().getUploadingFileMessage().remove(id);
                MqttClientManager.getInstance(account).triggerRefresh();
                return;
            }

            DataManager.getInstance().getUploadingFileMessage().put(id, progress);
            if (progress == 100 || (lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 2000)) {
                lastNotifyTime = SyncTimeUtil.getTime();
                MqttClientManager.getInstance(account).triggerRefresh();
            }

        }
    }

}
