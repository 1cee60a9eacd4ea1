package com.cymevia.securecomm.chat;

import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;

import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.ZipUtil;

import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.IntPredicate;

import server.KeysArea;
import server.MessagesArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertTrue;

/**
 * The other side of a chat: an account of the stand-in whose device is played here. It does what that device
 * does, with the app's own SecureKeyUtil: publishes its public key, makes a chat key for the app's account
 * (encrypted with the key the app published), announces it with a key message (type 90) and sends messages
 * encrypted with it (hash_type 2) through the stand-in's send path; it reads what the app sent it with the chat
 * key the app made for it.
 */
final class ChatPeer {

    final Users.User user;
    private final KeyPair keys = SecureKeyUtil.getInstance().createRSAKey();
    private final String uuid = UUID.randomUUID().toString();
    private String chatKey;
    private long chatKeyId;
    private long messageIds;

    ChatPeer(String phone, String nickname) {
        StandInServer server = StandInServer.get();
        user = server.users.create(phone);
        user.nickname = nickname;
        user.data.put("photo", "0"); // its profile: no photo (the app's profile bean reads "0" so)
        server.area(KeysArea.class).putDefaultKey(user, SecureKeyUtil.getInstance().encodePublicKeyToBase64(keys.getPublic()));
    }

    /** Sends a message of this type and content (the JSON the app's message bodies hold) to the account. */
    long send(String to, int type, String content) throws Exception {
        if (chatKey == null) {
            makeChatKey(to);
        }
        SecureKeyUtil util = SecureKeyUtil.getInstance();
        String hashContentKey = util.createHashContentKey("user/" + to + "/MessageBox", user.name);
        String[] keyAndIv = util.keyShuffle(chatKey, hashContentKey);
        String cipher = util.encryptAESMessage(util.convertHexStringToByte(keyAndIv[0]),
                util.convertHexStringToByte(keyAndIv[1]), content);
        long now = System.currentTimeMillis();
        JSONObject payload = new JSONObject().put("user_id", user.name).put("display_name", user.nickname)
                .put("id", ++messageIds).put("time", now).put("type", type).put("hash_type", 2)
                .put("hash_content", cipher).put("hash_content_key", hashContentKey).put("hash_id", chatKeyId)
                .put("from", 0).put("receiver", to).put("send_time", now).put("uuid", uuid);
        return StandInServer.get().area(MessagesArea.class).send(user, "user/" + to + "/MessageBox", type, payload.toString());
    }

    long sendText(String to, String text) throws Exception {
        return send(to, 0, MqttMessageUtil.createJsonMessage(text));
    }

    /** Sends these texts to the account and waits (30 s at most) until its room with this one shows them. */
    void says(Users.User to, String... texts) throws Exception {
        int had = Chat.messages(to, user.name).size();
        for (String text : texts) {
            sendText(to.name, text);
        }
        assertTrue(StartApp.waitFor(() -> Chat.messages(to, user.name).size() == had + texts.length, 30000));
    }

    /** Deletes its message of this global id for everyone (type 70, as the app's unsend sends it). */
    void recall(String to, long globalId) throws Exception {
        JSONObject payload = new JSONObject().put("user_id", user.name).put("display_name", user.nickname)
                .put("type", 70).put("from", 0).put("receiver", to).put("send_time", System.currentTimeMillis())
                .put("uuid", uuid).put("delete_msgs", new org.json.JSONArray().put(new JSONObject()
                        .put("global_id", globalId)).toString());
        StandInServer.get().area(MessagesArea.class).send(user, "user/" + to + "/MessageBox", 70, payload.toString());
    }

    /** A fresh AES key for the chat, uploaded for the account (with its public key) and for this one, announced
     *  by a key message. */
    private void makeChatKey(String to) throws Exception {
        StandInServer server = StandInServer.get();
        KeysArea keysArea = server.area(KeysArea.class);
        SecureKeyUtil util = SecureKeyUtil.getInstance();
        String appKey = keysArea.defaultKey(to);
        if (appKey == null) {
            throw new IllegalStateException(to + " published no key");
        }
        chatKey = util.createAesKey();
        chatKeyId = System.currentTimeMillis();
        keysArea.putChatKey(user, to, chatKeyId, util.encodeAESKey(chatKey, util.decodeRSAPublicKey(appKey)), "1");
        keysArea.putChatKey(user, user.name, chatKeyId, util.encodeAESKey(chatKey, keys.getPublic()), "1");
        JSONObject payload = new JSONObject().put("user_id", user.name).put("display_name", user.nickname)
                .put("type", 90).put("hash_id", chatKeyId).put("from", 0).put("key_owner", to)
                .put("send_time", chatKeyId).put("uuid", uuid);
        server.area(MessagesArea.class).send(user, "user/" + to + "/MessageBox", 90, payload.toString());
    }

    /** The content of a message the account sent here (its payload as the stand-in holds it), decrypted with
     *  the chat key it names: this one's, or one the account made for this one. */
    String read(MessagesArea.Stored message) throws Exception {
        JSONObject payload = new JSONObject(message.payload);
        SecureKeyUtil util = SecureKeyUtil.getInstance();
        long keyId = payload.getLong("hash_id");
        String key = keyId == chatKeyId ? chatKey : util.decodeAESKey(StandInServer.get().area(KeysArea.class)
                .chatKey(payload.getString("user_id"), user.name, keyId), keys.getPrivate());
        String[] keyAndIv = util.keyShuffle(key, payload.getString("hash_content_key"));
        return util.decryptAESMessage(util.convertHexStringToByte(keyAndIv[0]), util.convertHexStringToByte(keyAndIv[1]),
                payload.getString("hash_content"));
    }

    /** The messages of a type passing this test the account sent here, oldest first. */
    List<MessagesArea.Stored> got(IntPredicate type) {
        List<MessagesArea.Stored> got = new ArrayList<>();
        for (MessagesArea.Stored message : StandInServer.get().area(MessagesArea.class).stream(user.id)) {
            if (type.test(message.type) && !message.sender.equals(user.name)) {
                got.add(message);
            }
        }
        return got;
    }

    /** The last message of this type the account sent here, or null. */
    MessagesArea.Stored last(int type) {
        List<MessagesArea.Stored> got = got(t -> t == type);
        return got.isEmpty() ? null : got.get(got.size() - 1);
    }

    /** Sends a picture as the app's sender makes it (SendMessagePresenterImpl.sendImageMessage, uploadImage and its
     *  listeners): thumbnail and picture each packed by the app's ZipUtil with the message's password (a fresh AES
     *  key), uploaded, and named in the content by their keys and addresses, without the sender's local paths
     *  (MsgContentBean.getContent, as sendMessageById sends it); type 4. The files stay on this device
     *  only as the zips the stand-in holds. Returns the picture's key. */
    String sendImage(String to, File thumb, File image, int width, int height, String caption) throws Exception {
        String password = SecureKeyUtil.getInstance().createAesKey();
        JSONObject content = new JSONObject(MqttMessageUtil.createLocalImageMessageWithSize("", thumb.getPath(), "",
                image.getPath(), "", "", password, 0, width, height, caption));
        String thumbKey = upload(thumb, password);
        String imageKey = upload(image, password);
        content.put("thumb_key", thumbKey).put("preview_image_url", ServerConstant.getS3Domain(thumbKey))
                .put("image_key", imageKey).put("original_image_url", ServerConstant.getS3Domain(imageKey));
        send(to, 4, new MsgContentBean(content.toString(), 2).getContent());
        return imageKey;
    }

    /** Sends a video as the app's sender makes it (sendVideoMessage, ChatUploadService): thumbnail and video packed
     *  with the message's password and uploaded; type 6. Returns the video's key. */
    String sendVideo(String to, File thumb, File video, long duration) throws Exception {
        String password = SecureKeyUtil.getInstance().createAesKey();
        JSONObject content = new JSONObject(MqttMessageUtil.createLocalVideoMessage("", thumb.getPath(), "",
                video.getPath(), video.length(), duration, password, 0));
        String thumbKey = upload(thumb, password);
        String videoKey = upload(video, password);
        content.put("thumb_key", thumbKey).put("preview_image_url", ServerConstant.getS3Domain(thumbKey))
                .put("video_key", videoKey).put("video_url", ServerConstant.getS3Domain(videoKey));
        send(to, 6, new MsgContentBean(content.toString(), 6).getContent());
        return videoKey;
    }

    /** The file zipped with the password by the app's ZipUtil and stored as the upload stores it, under a key
     *  tagged "@v2" as uploadFileV3 tags it; the file itself leaves this (the peer's) device. */
    static String upload(File file, String password) throws Exception {
        File zip = new File(file.getPath() + ".zip");
        ZipUtil.zipFile(zip.getPath(), file, password);
        String key = UUID.randomUUID().toString().replace("-", "");
        StandInServer.get().files.put(key, Files.readAllBytes(zip.toPath()));
        Files.delete(zip.toPath());
        Files.delete(file.toPath());
        return key + "@v2";
    }
}
