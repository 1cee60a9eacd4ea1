/*
 * Models a post whose body is a JSON payload with an encrypted hash_content and whose attachments
 * are PostFileBean objects. The value constructors store the raw fields and then decode the
 * payload through DataManager and SecureKeyUtil. Decoding fills msg, an optional link preview, the
 * zip password and the parse mode, and pushes the password onto each file. A preview file is then
 * chosen from the list. Any decoding failure leaves the decoded fields null. The Parcel path
 * restores the decoded fields directly, so nothing is decrypted again after a Parcel round trip.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class PostBean implements Parcelable {
    private long                    noteId;
    private String                  roomId;
    private long                    creatorId;
    private String                  payload;
    private String                  coverObject;
    private int                     _class;
    private long                    createTime;
    private long                    modifyTime;
    private ArrayList<PostFileBean> files;

    /**
     * These three are not constructor inputs. handleMediaInfo fills them from the decoded payload,
     * and they stay null if decoding fails.
     */
    private String  msg;
    private String  zipPassword;
    private String  parseMode;

    private Contact contact;
    private long    readTime;

    private boolean isOwnerAccount;
    /**
     * When handleTargetPreviewFile chooses it, it is one of the objects in files, not a copy.
     * After a Parcel round trip it is read as its own object, so later changes to the list entry
     * no longer reach it.
     */
    private PostFileBean targetPreviewFile;

    private int     likeCount;
    private boolean isLiked;
    /**
     * The value constructors do not set this, so it starts false. Only its setter and the Parcel
     * constructor change it.
     */
    private boolean isLikeCommentInfoReady;

    private long expireTime;

    private int replyCount;
    /**
     * Only the longer constructor sets these two lists. The shorter one leaves them null.
     */
    private ArrayList<Long> receivers;
    private ArrayList<Long> groupReceivers;
    private UrlPreviewLinksBean urlPreviewLinksBean;

    public boolean getIsLikeCommentInfoReady() {
        return isLikeCommentInfoReady;
    }

    public void setIsLikeCommentInfoReady(boolean isLikeCommentInfoReady) {
        this.isLikeCommentInfoReady = isLikeCommentInfoReady;
    }

    /**
     * Leaves every field at its Java default and runs no decoding, so msg, files and the preview
     * stay null until they are set.
     */
    public PostBean() {
    }

    public PostFileBean getTargetPreviewFile() {
        return targetPreviewFile;
    }

    public void setTargetPreviewFile(PostFileBean targetPreviewFile) {
        this.targetPreviewFile = targetPreviewFile;
    }

    public boolean isOwnerAccount() {
        return isOwnerAccount;
    }

    public void setOwnerAccount(boolean ownerAccount) {
        isOwnerAccount = ownerAccount;
    }

    public long getReadTime() {
        return readTime;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getZipPassword() {
        return zipPassword;
    }

    public void setZipPassword(String zipPassword) {
        this.zipPassword = zipPassword;
    }

    public String getParseMode() {
        return parseMode;
    }

    public void setParseMode(String parseMode) {
        this.parseMode = parseMode;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public PostBean(long noteId, String roomId, long creatorId, String payload, String coverObject, int _class, long createTime, long modifyTime, ArrayList<PostFileBean> files, Contact contact, long readTime, boolean isOwnerAccount, int likeCount, boolean isLiked, long expireTime) {
        this.noteId = noteId;
        this.roomId = roomId;
        this.creatorId = creatorId;
        this.payload = payload;
        this.coverObject = coverObject;
        this._class = _class;
        this.createTime = createTime;
        this.modifyTime = modifyTime;
        this.files = files;
        this.contact = contact;
        this.readTime = readTime;
        this.isOwnerAccount = isOwnerAccount;
        this.likeCount = likeCount;
        this.isLiked = isLiked;
        this.expireTime = expireTime;

        // Both steps read fields assigned above, so they must stay after the assignments. payload
        // and roomId feed the decoding, and files feeds both steps.
        handleMediaInfo();
        handleTargetPreviewFile();
    }

    /**
     * A moment (social post), which also carries its reply count and the user and group ids it was
     * shared to.
     */
    public PostBean(long noteId, String roomId, long creatorId, String payload, String coverObject, int _class, long createTime, long modifyTime, ArrayList<PostFileBean> files, Contact contact, long readTime, boolean isOwnerAccount, int likeCount, int replyCount, boolean isLiked, long expireTime, ArrayList<Long> receivers, ArrayList<Long> groupReceivers) {
        // Delegates first, so decoding and preview selection run before replyCount and the
        // receiver lists are assigned. Neither step reads those three fields.
        this(noteId, roomId, creatorId, payload, coverObject, _class, createTime, modifyTime, files, contact, readTime, isOwnerAccount, likeCount, isLiked, expireTime);
        this.replyCount = replyCount;
        this.receivers = receivers;
        this.groupReceivers = groupReceivers;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public ArrayList<Long> getReceivers() {
        return receivers;
    }

    public ArrayList<Long> getGroupReceivers() {
        return groupReceivers;
    }

    public UrlPreviewLinksBean getUrlPreviewLinksBean() {
        return urlPreviewLinksBean;
    }

    public void setUrlPreviewLinksBean(UrlPreviewLinksBean urlPreviewLinksBean) {
        this.urlPreviewLinksBean = urlPreviewLinksBean;
    }

    public ArrayList<PostFileBean> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<PostFileBean> files) {
        this.files = files;
    }

    public long getNoteId() {
        return noteId;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getCoverObject() {
        return coverObject;
    }

    public void setCoverObject(String coverObject) {
        this.coverObject = coverObject;
    }

    public int get_Class() {
        return _class;
    }

    public void set_Class(int _class) {
        this._class = _class;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public int getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    public boolean getIsLiked() {
        return isLiked;
    }

    public void setIsLiked(boolean liked) {
        isLiked = liked;
    }

    /**
     * The decoded payload is JSON whose hash_content is itself a JSON string. msg, zip_password
     * and parse_mode are required keys, read in that order, so a missing key stops the read there
     * and later fields stay as they were. For example, if zip_password is absent, msg and any link
     * preview are set, but the files get no password and parseMode stays null. If decoding failed,
     * decodePost returns "", so the first JSONObject call throws and none of these fields are set.
     */
    private void handleMediaInfo() {
        String decodedPost;
        try {
            decodedPost = decodePost(payload, roomId);
            JSONObject jsonObject = new JSONObject(decodedPost);
            // Parsed a second time because decodePost stored the decrypted text as a string value,
            // not as a nested object.
            JSONObject hashContent = new JSONObject(jsonObject.getString("hash_content"));
            setMsg(hashContent.getString("msg"));
            // A link preview made when the post was written travels in the same content, with
            // the keys of UrlPreviewLinksBean; a missing key reads as "".
            JSONObject urlPreview = hashContent.optJSONObject("urlPreview");
            if (urlPreview != null) {
                setUrlPreviewLinksBean(new UrlPreviewLinksBean(urlPreview.optString("urlLink"), urlPreview.optString("urlTitle"),
                        urlPreview.optString("urlDescription"), urlPreview.optString("imageUrl")));
            }
            setZipPassword(hashContent.getString("zip_password"));
            // The note's files are zipped with this password.
            if (files != null) {
                for (PostFileBean file : files) {
                    file.setPassword(zipPassword);
                }
            }
            setParseMode(hashContent.getString("parse_mode"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Picks the first image file as preview, otherwise the first file.
    private void handleTargetPreviewFile() {
        // An absent or empty list yields no preview, so the preview can be null.
        if (getFiles() == null || getFiles().size() == 0) {
            targetPreviewFile = null;
        } else {
            boolean isExit = false;
            for (PostFileBean postFileBean : getFiles()) {
                // Trimming and lower-casing let " Photo.JPG " match .jpg. The extension runs from
                // the last dot, so "a.tar.gz" gives ".gz", and a name without a dot gives "" and
                // never counts as an image.
                String fileName = postFileBean.getFilename().trim().toLowerCase();
                String fileExt = "";
                if (fileName.contains(".")) {
                    fileExt = fileName.substring(fileName.lastIndexOf("."));
                }
                // The numbers 0 to 4 only mark a match, and the test below treats all five alike.
                // Adding a format means adding a case and adding its number to that test.
                int fileExtType = -1;
                switch (fileExt) {
                    case ".png":
                        fileExtType = 1;
                        break;
                    case ".bmp":
                        fileExtType = 2;
                        break;
                    case ".jpeg":
                        fileExtType = 3;
                        break;
                    case ".jpg":
                        fileExtType = 0;
                        break;
                    case ".gif":
                        fileExtType = 4;
                        break;
                    default:
                        fileExtType = -1;
                }
                if (fileExtType == 0 || fileExtType == 1 || fileExtType == 2 || fileExtType == 3 || fileExtType == 4) {
                    targetPreviewFile = postFileBean;
                    isExit = true;
                    break;
                }
            }

            if (!isExit) {
                // For example, with files "notes.pdf" and "clip.mp4", neither has an image
                // extension, so notes.pdf, the first entry, becomes the preview.
                targetPreviewFile = getFiles().get(0);
            }
        }
    }

    /**
     * Returns the payload JSON with hash_content replaced by the decrypted text, or "" on any
     * failure, such as a non-JSON payload, a missing key or a failed decryption. The room id
     * selects a key from DataManager. keyShuffle combines that key with the payload's
     * hash_content_key into two hex strings, which are converted to bytes and passed with the
     * cipher text to decryptAESMessage.
     */
    private String decodePost(String cipher, String groupUid) {
        String plainText = "";
        try {
            String aesKeyByte = DataManager.getInstance().getPostAesKey(groupUid);
            JSONObject payloadJson = new JSONObject(cipher);
            String hashContentKeyByte = payloadJson.getString("hash_content_key");
            String hashContent = payloadJson.getString("hash_content");

            String[] shuffledKey = SecureKeyUtil.getInstance().keyShuffle(aesKeyByte, hashContentKeyByte);
            String decryptedHashContent = SecureKeyUtil.getInstance().decryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(shuffledKey[0]), SecureKeyUtil.getInstance().convertHexStringToByte(shuffledKey[1]), hashContent);
            // Writing the result back into the same object keeps the other payload keys. The
            // caller gets one JSON string with plain content in place of the cipher text.
            payloadJson.put("hash_content", decryptedHashContent);
            plainText = payloadJson.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return plainText;
    }

    @Override
    public String toString() {
        return "PostBean{" +
                "noteId=" + noteId +
                ", roomId='" + roomId + '\'' +
                ", creatorId=" + creatorId +
                ", payload='" + payload + '\'' +
                ", coverObject='" + coverObject + '\'' +
                ", _class=" + _class +
                ", createTime=" + createTime +
                ", modifyTime=" + modifyTime +
                ", files=" + files +
                ", msg='" + msg + '\'' +
                ", zipPassword='" + zipPassword + '\'' +
                ", parseMode='" + parseMode + '\'' +
                ", contact=" + contact +
                ", readTime=" + readTime +
                ", isOwnerAccount=" + isOwnerAccount +
                ", targetPreviewFile=" + targetPreviewFile +
                ", likeCount=" + likeCount +
                ", isLiked=" + isLiked +
                ", isLikeCommentInfoReady=" + isLikeCommentInfoReady +
                ", expireTime=" + expireTime +
                ", replyCount=" + replyCount +
                ", receivers=" + receivers +
                ", groupReceivers=" + groupReceivers +
                ", urlPreviewLinksBean=" + urlPreviewLinksBean +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor field for field. The decoded msg,
     * zipPassword and parseMode are written here so the reader need not decrypt again.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(noteId);
        dest.writeString(roomId);
        dest.writeLong(creatorId);
        dest.writeString(payload);
        dest.writeString(coverObject);
        dest.writeInt(_class);
        dest.writeLong(createTime);
        dest.writeLong(modifyTime);
        // writeTypedList writes a count of -1 for a null list, and createTypedArrayList reads that
        // back as null.
        dest.writeTypedList(files);
        dest.writeString(msg);
        dest.writeString(zipPassword);
        dest.writeString(parseMode);
        dest.writeParcelable(contact, flags);
        dest.writeLong(readTime);
        dest.writeByte((byte) (isOwnerAccount ? 1 : 0));
        dest.writeParcelable(targetPreviewFile, flags);
        dest.writeInt(likeCount);
        dest.writeByte((byte) (isLiked ? 1 : 0));
        dest.writeByte((byte) (isLikeCommentInfoReady ? 1 : 0));
        dest.writeLong(expireTime);
        dest.writeInt(replyCount);
        // writeList stores each Long with a type tag. readArrayList on the other side rebuilds the
        // boxed values, and a null list stays null.
        dest.writeList(receivers);
        dest.writeList(groupReceivers);
        // The preview is not Parcelable, so its four strings follow a 1/0 presence byte.
        dest.writeByte((byte) (urlPreviewLinksBean != null ? 1 : 0));
        if (urlPreviewLinksBean != null) {
            dest.writeString(urlPreviewLinksBean.getUrlLink());
            dest.writeString(urlPreviewLinksBean.getUrlTitle());
            dest.writeString(urlPreviewLinksBean.getUrlDescription());
            dest.writeString(urlPreviewLinksBean.getImageUrl());
        }
    }

    public static final Creator<PostBean> CREATOR = new Creator<PostBean>() {
        @Override
        public PostBean createFromParcel(Parcel in) {
            return new PostBean(in);
        }

        @Override
        public PostBean[] newArray(int size) {
            return new PostBean[size];
        }
    };

    /**
     * Restores every field written above without calling handleMediaInfo or
     * handleTargetPreviewFile. The result therefore does not depend on DataManager holding the
     * room key at read time.
     */
    protected PostBean(Parcel in) {
        noteId = in.readLong();
        roomId = in.readString();
        creatorId = in.readLong();
        payload = in.readString();
        coverObject = in.readString();
        _class = in.readInt();
        createTime = in.readLong();
        modifyTime = in.readLong();
        files = in.createTypedArrayList(PostFileBean.CREATOR);
        msg = in.readString();
        zipPassword = in.readString();
        parseMode = in.readString();
        contact = in.readParcelable(Contact.class.getClassLoader());
        readTime = in.readLong();
        isOwnerAccount = in.readByte() != 0;
        targetPreviewFile = in.readParcelable(PostFileBean.class.getClassLoader());
        likeCount = in.readInt();
        isLiked = in.readByte() != 0;
        isLikeCommentInfoReady = in.readByte() != 0;
        expireTime = in.readLong();
        replyCount = in.readInt();
        receivers = in.readArrayList(Long.class.getClassLoader());
        groupReceivers = in.readArrayList(Long.class.getClassLoader());
        // The presence byte is read first, and the four strings follow only when it is non-zero.
        // Java evaluates constructor arguments left to right, so the four reads land in link,
        // title, description, image order, as they were written.
        if (in.readByte() != 0) {
            urlPreviewLinksBean = new UrlPreviewLinksBean(in.readString(), in.readString(), in.readString(), in.readString());
        }
    }
}
