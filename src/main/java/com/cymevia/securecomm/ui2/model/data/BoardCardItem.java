/*
 * Models one card of a drag-and-drop board, plus nested beans for delegates, replies, files, tags,
 * checklist entries and checklist totals. Several beans and the card can be built from a JSON
 * object. Their JSON constructors reset fields to defaults and then read keys with opt methods, so
 * missing keys give empty strings or zeros. The card's JSON constructor fills its list fields from
 * nested JSON arrays, while the parallel array fields are left for setters or a parcel. Every
 * Parcelable writes its fields in one fixed order that its Parcel constructor reads back in the
 * same order. ReplyBean decrypts its payload with a key looked up per post, and the card derives
 * its drag-board column index from its position.
 */
package com.cymevia.securecomm.ui2.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.time.cat.dragboardview.model.DragItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoardCardItem
        implements DragItem, Parcelable {

    /**
     * A person attached to a card, held as name, numeric id, photo and nickname. The JSON
     * constructor sets all four together with empty-string or zero fallbacks, and the other
     * constructors may leave strings null.
     */
    public static class DelegateBean implements Parcelable {
        private String userName;
        private long   userId;
        private String photo;
        private String nickName;

        public DelegateBean(JSONObject json) {
            // Defaults are set before reading. If json is null, the first opt call throws
            // NullPointerException and the catch then leaves every field at an empty string or 0
            // rather than null.
            initDelegate();
            try {
                // Each key has an explicit fallback, so a missing key gives the same empty string
                // or 0 that initDelegate already set.
                userName = json.optString("userName", "");
                userId = json.optLong("userId", 0l);
                photo = json.optString("photo", "");
                nickName = json.optString("nickName", "");
            } catch (Exception e) {
                // Errors are only printed. The constructor still completes, with whatever fields
                // were assigned before the failure.
                e.printStackTrace();
            }
        }

        private void initDelegate() {
            userName = "";
            userId = 0l;
            photo = "";
            nickName = "";
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public long getUserId() {
            return userId;
        }

        public void setUserId(long userId) {
            this.userId = userId;
        }

        public String getPhoto() {
            return photo;
        }

        public void setPhoto(String photo) {
            this.photo = photo;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        /**
         * Leaves all three strings null and userId 0, unlike the JSON constructor, which uses
         * empty strings.
         */
        public DelegateBean() {
        }

        /**
         * Sets only name and id, so photo and nickName stay null.
         */
        public DelegateBean(String userName, long userId) {
            this.userName = userName;
            this.userId = userId;
        }

        @Override
        public String toString() {
            return "DelegateBean{" +
                    "userName='" + userName + '\'' +
                    ", userId=" + userId +
                    ", photo='" + photo + '\'' +
                    ", nickName='" + nickName + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes userName, userId, photo, nickName in that order. The Parcel constructor must read
         * them in exactly this order, or values shift into the wrong fields.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.userName);
            dest.writeLong(this.userId);
            dest.writeString(this.photo);
            dest.writeString(this.nickName);
        }

        /**
         * Reads back in the order writeToParcel wrote. A new field must be added at the same
         * position in both methods.
         */
        protected DelegateBean(Parcel in) {
            this.userName = in.readString();
            this.userId = in.readLong();
            this.photo = in.readString();
            this.nickName = in.readString();
        }

        /**
         * BoardCardItem's Parcel constructor passes this to createTypedArray and
         * createTypedArrayList to rebuild delegates from a parcel.
         */
        public static final Creator<DelegateBean> CREATOR = new Creator<DelegateBean>() {
            @Override
            public DelegateBean createFromParcel(Parcel source) {
                return new DelegateBean(source);
            }

            @Override
            public DelegateBean[] newArray(int size) {
                return new DelegateBean[size];
            }
        };
    }

    /**
     * A reply on a card whose content arrives encrypted in payload. msg holds readable text only
     * after handleMediaInfo succeeds or setMsg is called.
     */
    public static class ReplyBean implements Parcelable {
        private long   replyId;
        private long   creatorId;
        private long   createTime;
        /**
         * Encrypted reply JSON as received. decodeReply reads its hash_content_key and
         * hash_content entries.
         */
        private String payload;
        private String creatorName;
        private String msg;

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

        public long getCreateTime() {
            return createTime;
        }

        public void setCreateTime(long createTime) {
            this.createTime = createTime;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public String getCreatorName() {
            return creatorName;
        }

        public void setCreatorName(String creatorName) {
            this.creatorName = creatorName;
        }

        public long getReplyId() {
            return replyId;
        }

        public void setReplyId(long replyId) {
            this.replyId = replyId;
        }

        /**
         * Parses in two stages. decodeReply returns the payload JSON with its hash_content value
         * replaced by decrypted text; that text is itself JSON, and its msg entry becomes this
         * reply's message. postId picks the key. For example, a payload whose hash_content
         * decrypts to an object with msg "hello" leaves getMsg() returning "hello".
         */
        public void handleMediaInfo(String postId) {
            // payload should already hold the encrypted JSON. decodeReply returns an empty string
            // on any failure.
            String replyMessage = decodeReply(payload, postId);
            try {
                // An empty string from a failed decode cannot be parsed as a JSON object. The
                // constructor throws, control reaches the catch, and msg keeps its previous value.
                final JSONObject itemObj = new JSONObject(replyMessage);
                // getString throws when a key is missing, so a decrypted object without
                // hash_content or msg also leaves msg unchanged.
                final String contentJson = itemObj.getString("hash_content");
                final JSONObject hashContentObj = new JSONObject(contentJson);
                setMsg(hashContentObj.getString("msg"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Looks up the AES key stored for objectId and combines it with the payload's
         * hash_content_key fragment through keyShuffle. It then decrypts hash_content using the
         * first two entries of the result, each converted from hex to bytes. It returns the whole
         * payload object re-serialised with the decrypted text in place of hash_content, so other
         * payload keys pass through. Any failure, such as a missing entry or bad hex, yields an
         * empty string.
         */
        private String decodeReply(String replyPayload, String objectId) {
            String outMessage = "";
            try {
                String aesKey = DataManager.getInstance().getPostAesKey(objectId);
                JSONObject replyObj = new JSONObject(replyPayload);
                String keyFrag = replyObj.getString("hash_content_key");
                String content = replyObj.getString("hash_content");
                // keys needs at least two entries. A shorter array throws
                // ArrayIndexOutOfBoundsException, which the catch turns into an empty result.
                String[] keys = SecureKeyUtil.getInstance().keyShuffle(aesKey, keyFrag);

                String decMessage = SecureKeyUtil.getInstance().decryptAESMessage(
                        SecureKeyUtil.getInstance().convertHexStringToByte(keys[0]),
                        SecureKeyUtil.getInstance().convertHexStringToByte(keys[1]), content);

                // put replaces the existing hash_content value, so the returned object keeps the
                // same keys as the payload.
                replyObj.put("hash_content", decMessage);
                outMessage = replyObj.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return outMessage;
        }

        /**
         * Fields stay at Java defaults: ids and times 0, strings null, until setters or the Parcel
         * constructor fill them.
         */
        public ReplyBean() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes replyId, creatorId, createTime, payload, creatorName, msg in that order, matching
         * the Parcel constructor. msg travels with the payload, so an already decrypted message
         * crosses the parcel without a second decode.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.replyId);
            dest.writeLong(this.creatorId);
            dest.writeLong(this.createTime);
            dest.writeString(this.payload);
            dest.writeString(this.creatorName);
            dest.writeString(this.msg);
        }

        protected ReplyBean(Parcel in) {
            this.replyId = in.readLong();
            this.creatorId = in.readLong();
            this.createTime = in.readLong();
            this.payload = in.readString();
            this.creatorName = in.readString();
            this.msg = in.readString();
        }

        public static final Creator<ReplyBean> CREATOR = new Creator<ReplyBean>() {
            @Override
            public ReplyBean createFromParcel(Parcel source) {
                return new ReplyBean(source);
            }

            @Override
            public ReplyBean[] newArray(int size) {
                return new ReplyBean[size];
            }
        };
    }

    /**
     * A file attached to a card, carrying a filePath and an establishTime string alongside id,
     * name, size and creator. It has no JSON constructor, so it is filled through setters, the
     * three-argument constructor or a parcel.
     */
    public static class FileBean implements Parcelable {

        private String objectId;
        private String filename;
        private String creatorName;
        private long   size;
        private long   creatorId;
        private String establishTime;
        private String filePath;

        public FileBean() {
        }

        /**
         * Sets only filename, size and filePath. objectId, creatorName and establishTime stay null
         * and creatorId stays 0.
         */
        public FileBean(String filename, long size, String filePath) {
            this.filename = filename;
            this.size = size;
            this.filePath = filePath;
        }

        public String getObjectId() {
            return objectId;
        }

        public void setObjectId(String objectId) {
            this.objectId = objectId;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public String getCreatorName() {
            return creatorName;
        }

        public void setCreatorName(String creatorName) {
            this.creatorName = creatorName;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public long getCreatorId() {
            return creatorId;
        }

        public void setCreatorId(long creatorId) {
            this.creatorId = creatorId;
        }

        public String getEstablishTime() {
            return establishTime;
        }

        public void setEstablishTime(String establishTime) {
            this.establishTime = establishTime;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes seven fields in a fixed order, with size and creatorId written as longs between
         * the strings. The Parcel constructor reads the same sequence.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.objectId);
            dest.writeString(this.filename);
            dest.writeString(this.creatorName);
            dest.writeLong(this.size);
            dest.writeLong(this.creatorId);
            dest.writeString(this.establishTime);
            dest.writeString(this.filePath);
        }

        /**
         * Reads objectId, filename, creatorName, size, creatorId, establishTime, filePath,
         * mirroring writeToParcel exactly.
         */
        protected FileBean(Parcel in) {
            this.objectId = in.readString();
            this.filename = in.readString();
            this.creatorName = in.readString();
            this.size = in.readLong();
            this.creatorId = in.readLong();
            this.establishTime = in.readString();
            this.filePath = in.readString();
        }

        public static final Creator<FileBean> CREATOR = new Creator<FileBean>() {
            @Override
            public FileBean createFromParcel(Parcel source) {
                return new FileBean(source);
            }

            @Override
            public FileBean[] newArray(int size) {
                return new FileBean[size];
            }
        };

        @Override
        public String toString() {
            return "FileBean{" +
                    "objectId='" + objectId + '\'' +
                    ", filename='" + filename + '\'' +
                    ", creatorName='" + creatorName + '\'' +
                    ", size=" + size +
                    ", creatorId=" + creatorId +
                    ", establishTime='" + establishTime + '\'' +
                    ", filePath='" + filePath + '\'' +
                    '}';
        }
    }

    /**
     * A label with a numeric id, a title and an int color, built from one element of a card's tags
     * array or from a parcel.
     */
    public static class TagBean implements Parcelable {
        private long   tagId;
        private String title;
        private int    color;

        public long getTagId() {
            return tagId;
        }

        public void setTagId(long tagId) {
            this.tagId = tagId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        @Override
        public String toString() {
            return "TagBean{" +
                    "tagId=" + tagId +
                    ", title='" + title + '\'' +
                    ", color=" + color +
                    '}';
        }

        public TagBean() {
        }

        /**
         * Defaults come first so that a null tagJson, which throws inside the try, still leaves
         * title as an empty string. The single-argument opt methods return an empty string or 0
         * for missing keys, so an object without color yields color 0.
         */
        public TagBean(JSONObject tagJson) {
            initTagBean();
            try {
                title = tagJson.optString("title");
                color = tagJson.optInt("color");
                tagId = tagJson.optLong("tagId");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void initTagBean() {
            tagId = 0l;
            title = "";
            color = 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }


        /**
         * Writes tagId, title, color in that order. The Parcel constructor depends on this order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.tagId);
            dest.writeString(this.title);
            dest.writeInt(this.color);
        }

        protected TagBean(Parcel in) {
            this.tagId = in.readLong();
            this.title = in.readString();
            this.color = in.readInt();
        }

        public static final Creator<TagBean> CREATOR = new Creator<TagBean>() {
            @Override
            public TagBean createFromParcel(Parcel source) {
                return new TagBean(source);
            }

            @Override
            public TagBean[] newArray(int size) {
                return new TagBean[size];
            }
        };
    }

    /**
     * A checklist entry whose state is kept as an int flag, with only the value 1 treated as
     * checked.
     */
    public static class CheckBean implements Parcelable {

        private long   itemId;
        private String title;
        /**
         * Kept as an int to match the JSON value. isChecked interprets it, and getChecked returns
         * it unchanged.
         */
        private int    checked = 0;

        /**
         * -1 marks an entry with no id in the no-argument constructor. The JSON constructor
         * overwrites it, because optLong returns 0 for a missing itemId, so -1 survives there only
         * when json is null.
         */
        private void init() {
            itemId = -1;
            title = "";
            checked = 0;
        }

        public CheckBean() {
            init();
        }

        /**
         * Stores the values as given. Nothing limits checked to 0 or 1.
         */
        public CheckBean(long itemId, String title, int checked) {
            this.itemId = itemId;
            this.title = title;
            this.checked = checked;
        }

        public CheckBean(JSONObject json) {
            init();
            try {
                // optString and optInt without a fallback give an empty string and 0 for missing
                // keys, so an absent checked reads as unchecked.
                title = json.optString("title");
                checked = json.optInt("checked");
                itemId = json.optLong("itemId");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public long getItemId() {
            return itemId;
        }

        public void setItemId(long itemId) {
            this.itemId = itemId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * Compares strictly: checked 1 gives true, while 0, 2 or -1 all give false even though
         * getChecked still returns those values.
         */
        public boolean isChecked() {
            return checked == 1;
        }

        public int getChecked() {
            return checked;
        }

        public void setChecked(int checked) {
            this.checked = checked;
        }

        /**
         * Reads itemId, title, checked in the order writeToParcel writes them.
         */
        protected CheckBean(Parcel in) {
            this.itemId = in.readLong();
            this.title = in.readString();
            this.checked = in.readInt();
        }

        public static final Creator<CheckBean> CREATOR = new Creator<CheckBean>() {
            @Override
            public CheckBean createFromParcel(Parcel source) {
                return new CheckBean(source);
            }

            @Override
            public CheckBean[] newArray(int size) {
                return new CheckBean[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.itemId);
            dest.writeString(this.title);
            dest.writeInt(this.checked);
        }

        @Override
        public String toString() {
            return "CheckListBean{" +
                    "itemId=" + itemId +
                    ", title='" + title + '\'' +
                    ", checked=" + checked +
                    '}';
        }
    }

    /**
     * Checklist totals as delivered in the card JSON: total entries and checked entries. They are
     * stored as given and not recomputed from any checklist list.
     */
    public static class ChecklistCount implements Parcelable {

        private int total;
        private int checked;

        /**
         * There is no defaults step here: both int fields already start at 0, so a null json or
         * missing keys leave total and checked at 0.
         */
        public ChecklistCount(JSONObject json) {
            try {
                total = json.optInt("total");
                checked = json.optInt("checked");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public int getChecked() {
            return checked;
        }

        public void setChecked(int checked) {
            this.checked = checked;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes total then checked. The Parcel constructor reads them in the same order.
            dest.writeInt(this.total);
            dest.writeInt(this.checked);
        }

        protected ChecklistCount(Parcel in) {
            this.total = in.readInt();
            this.checked = in.readInt();
        }

        public static final Parcelable.Creator<ChecklistCount> CREATOR = new Parcelable.Creator<ChecklistCount>() {
            @Override
            public ChecklistCount createFromParcel(Parcel source) {return new ChecklistCount(source);}

            @Override
            public ChecklistCount[] newArray(int size) {return new ChecklistCount[size];}
        };
    }

    /**
     * A file entry parsed from one element of the card JSON's files array: object id, name, size
     * and creator.
     */
    public static class KanbanFileBean implements Parcelable {

        private String objectId;
        private String filename;
        private long   size;
        private long   creatorId;
        private String creatorName;

        public KanbanFileBean() {
        }

        // Every field takes the matching argument.
        public KanbanFileBean(String objectId, String filename, long size, long creatorId, String creatorName) {
            this.objectId = objectId;
            this.filename = filename;
            this.size = size;
            this.creatorId = creatorId;
            this.creatorName = creatorName;
        }

        /**
         * Follows the other JSON beans: defaults, then single-argument opt reads. A missing string
         * key gives an empty string and a missing number gives 0.
         */
        public KanbanFileBean(JSONObject json) {
            initKanbanFile();
            try {
                objectId = json.optString("objectId");
                filename = json.optString("filename");
                size = json.optLong("size");
                creatorId = json.optLong("creatorId");
                creatorName = json.optString("creatorName");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void initKanbanFile() {
            objectId = "";
            filename = "";
            size = 0l;
            creatorId = 0l;
            creatorName = "";
        }


        public String getObjectId() {
            return objectId;
        }

        public void setObjectId(String objectId) {
            this.objectId = objectId;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public long getCreatorId() {
            return creatorId;
        }

        public void setCreatorId(long creatorId) {
            this.creatorId = creatorId;
        }

        public String getCreatorName() {
            return creatorName;
        }

        public void setCreatorName(String creatorName) {
            this.creatorName = creatorName;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes objectId, filename, size, creatorId, creatorName in that order. The Parcel
         * constructor below reads the same sequence.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.objectId);
            dest.writeString(this.filename);
            dest.writeLong(this.size);
            dest.writeLong(this.creatorId);
            dest.writeString(this.creatorName);
        }

        /**
         * Mirrors writeToParcel field for field. Reordering either side corrupts every later
         * value.
         */
        protected KanbanFileBean(Parcel in) {
            this.objectId = in.readString();
            this.filename = in.readString();
            this.size = in.readLong();
            this.creatorId = in.readLong();
            this.creatorName = in.readString();
        }

        public static final Parcelable.Creator<KanbanFileBean> CREATOR = new Parcelable.Creator<KanbanFileBean>() {
            @Override
            public KanbanFileBean createFromParcel(Parcel source) {return new KanbanFileBean(source);}

            @Override
            public KanbanFileBean[] newArray(int size) {return new KanbanFileBean[size];}
        };

        @Override
        public String toString() {
            return "KanbanFileBean{" +
                    "objectId='" + objectId + '\'' +
                    ", filename='" + filename + '\'' +
                    ", size=" + size +
                    ", creatorId=" + creatorId +
                    ", creatorName='" + creatorName + '\'' +
                    '}';
        }
    }


    private long   cardId;
    private long   boardId;
    private String title;
    private int    color;
    private String coverObject;
    /**
     * Not read from JSON. init sets it to -1, and only the setter or a parcel change it.
     */
    private double boardPosition;
    /**
     * Read with optDouble, which gives NaN when the key is missing. getColumnIndex truncates this
     * value to an int.
     */
    private double position;
    private String payload;
    /**
     * Gson maps this field to the JSON key public, which cannot be a Java field name. The JSON
     * constructor reads the same key by hand.
     */
    @SerializedName("public")
    private int    _public;
    private long   creatorId;
    private long   modifyTime;
    private long   createTime;
    private long   expire;
    /**
     * Array and list forms of several collections exist side by side. The JSON constructor fills
     * only the list fields; delegates, reply, files, tags and checklist are filled through setters
     * or a parcel.
     */
    private DelegateBean[] delegates;
    private List<DelegateBean> delegateBeanList;
    private ReplyBean[]    reply;
    private FileBean[]     files;
    private TagBean[]      tags;
    private CheckBean[]    checklist;
    private String         displayContent;
    /**
     * Stored together with displayContent, which init sets to an empty string and false. This
     * class only holds the flag; setHasDecoded or a parcel change it.
     */
    private boolean        hasDecoded;
    private int            isArchive;
    private int            userAuth;
    private String         objectId, filename;
    private List<KanbanFileBean> kanbanFileBeanList;
    private List<TagBean>        kanbanTagBeanList;
    private List<CheckBean>      kanbanCheckBeanList;
    /**
     * Public, and also reachable through isSection and setSection. The no-argument and JSON
     * constructors set it false, and a parcel restores its written value.
     */
    public  boolean              section;
    private long                 archiveTime;
    /**
     * Stays null unless the JSON has a checklistCount object, a parcel carries one, or the setter
     * is called.
     */
    private ChecklistCount       checklistCount;

    /**
     * Only section is set. Every list field stays null here, unlike the JSON constructor, so
     * getDelegateBeanList and the other list getters return null until their setters are called.
     */
    public BoardCardItem() {
        section = false;
    }

    /**
     * Resets every field through init, then reads scalar keys with opt methods and nested arrays
     * with get methods. Scalars come first so they are kept if a nested array is malformed. For
     * example, a non-array delegates value makes getJSONArray throw, the catch ends parsing, and
     * files, tags, checklist, checklistCount and archiveTime are skipped.
     */
    public BoardCardItem(JSONObject json) {
        // init must run before the loops because it creates the lists they add to. Without it, add
        // would throw NullPointerException and the catch would end parsing.
        init();
        try {
            cardId = json.optLong("cardId");
            boardId = json.optLong("boardId");
            title = json.optString("title");
            color = json.optInt("color");
            coverObject = json.optString("coverObject");
            // A missing position becomes NaN rather than 0, overwriting the 0 that init set.
            position = json.optDouble("position");
            payload = json.optString("payload");
            creatorId = json.optLong("creatorId");
            createTime = json.optLong("createTime");
            expire = json.optLong("expire");
            isArchive = json.optInt("isArchive");
            objectId = json.optString("objectId");
            filename = json.optString("filename");
            // The JSON key is public, the same name the serialized-name annotation gives _public.
            _public = json.optInt("public");
            userAuth = json.optInt("userAuth");

            // has is checked first because getJSONArray throws for a missing key, so an absent
            // array leaves the list empty. Items are appended in array order, so list index i
            // matches JSON index i.
            if (json.has("delegates")) {
                JSONArray jsonArr = json.getJSONArray("delegates");
                for (int i = 0; i < jsonArr.length(); i++) {
                    // Each element must be a JSON object. A non-object element throws; items added
                    // so far are kept, and the rest of the constructor is skipped.
                    DelegateBean item = new DelegateBean(jsonArr.getJSONObject(i));
                    delegateBeanList.add(item);
                }
            }

            if (json.has("files")) {
                JSONArray jsonArr = json.getJSONArray("files");
                for (int i = 0; i < jsonArr.length(); i++) {
                    // Elements become KanbanFileBean entries in kanbanFileBeanList. The FileBean
                    // array field files is not touched.
                    KanbanFileBean item = new KanbanFileBean(jsonArr.getJSONObject(i));
                    kanbanFileBeanList.add(item);
                }
            }

            if (json.has("tags")) {
                JSONArray jsonArr = json.getJSONArray("tags");
                for (int i = 0; i < jsonArr.length(); i++) {
                    TagBean item = new TagBean(jsonArr.getJSONObject(i));
                    kanbanTagBeanList.add(item);
                }
            }

            if (json.has("checklist")) {
                JSONArray jsonArr = json.getJSONArray("checklist");
                for (int i = 0; i < jsonArr.length(); i++) {
                    CheckBean item = new CheckBean(jsonArr.getJSONObject(i));
                    kanbanCheckBeanList.add(item);
                }
            }

            // An absent key leaves checklistCount null, so readers of getChecklistCount must
            // handle null.
            if (json.has("checklistCount")) {
                JSONObject countJson = json.getJSONObject("checklistCount");
                checklistCount = new ChecklistCount(countJson);
            }

            // Read last, so a failure in any array section above leaves archiveTime at 0.
            archiveTime = json.optLong("archiveTime");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the defaults the JSON constructor relies on, including fresh empty lists. modifyTime,
     * _public, userAuth, checklistCount and the array fields are not touched and keep Java
     * defaults of 0 or null.
     */
    private void init() {
        cardId = 0l;
        boardId = 0l;
        title = "";
        color = 0;
        // The default cover is the string "0". The JSON read replaces it with an empty string when
        // the key is missing, so "0" remains only if parsing stops before that read, as with a
        // null json.
        coverObject = "0";
        boardPosition = -1;
        position = 0;
        payload = "";
        creatorId = 0l;
        createTime = 0l;
        expire = 0l;
        delegateBeanList = new ArrayList<>();
        displayContent = "";
        hasDecoded = false;
        isArchive = 0;
        objectId = "";
        filename = "";
        kanbanFileBeanList = new ArrayList<>();
        kanbanTagBeanList = new ArrayList<>();
        kanbanCheckBeanList = new ArrayList<>();
        section = false;
        archiveTime = 0l;
    }

    public long getCardId() {
        return cardId;
    }

    public void setCardId(long cardId) {
        this.cardId = cardId;
    }

    public int getPublic() {
        return _public;
    }

    public void setPublic(int aPublic) {
        this._public = aPublic;
    }

    public int getUserAuth() {
        return userAuth;
    }

    public void setUserAuth(int userAuth) {
        this.userAuth = userAuth;
    }

    public long getBoardId() {
        return boardId;
    }

    public void setBoardId(long boardId) {
        this.boardId = boardId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getCoverObject() {
        return coverObject;
    }

    public void setCoverObject(String coverObject) {
        this.coverObject = coverObject;
    }

    public double getPosition() {
        return position;
    }

    // Position is only set from JSON or a parcel; this setter does nothing.
    public void setPosition(double position) {

    }

    public int getIsArchive() {
        return isArchive;
    }

    public void setIsArchive(int isArchive) {
        this.isArchive = isArchive;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public double getBoardPosition() {
        return boardPosition;
    }

    public void setBoardPosition(double boardPosition) {
        this.boardPosition = boardPosition;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getExpire() {
        return expire;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public DelegateBean[] getDelegates() {
        return delegates;
    }

    public void setDelegates(DelegateBean[] delegates) {
        this.delegates = delegates;
    }

    public ReplyBean[] getReply() {
        return reply;
    }

    public void setReply(ReplyBean[] reply) {
        this.reply = reply;
    }

    public String getDisplayContent() {
        return displayContent;
    }

    public void setDisplayContent(String displayContent) {
        this.displayContent = displayContent;
    }

    public boolean getHasDecoded() {
        return hasDecoded;
    }

    public void setHasDecoded(boolean decoded) {
        this.hasDecoded = decoded;
    }

    public FileBean[] getFiles() {
        return files;
    }

    public void setFiles(FileBean[] files) {
        this.files = files;
    }

    public TagBean[] getTags() {
        return tags;
    }

    public void setTags(TagBean[] tags) {
        this.tags = tags;
    }

    /**
     * No item index is stored: this returns 0 for every card, and setItemIndex discards its
     * argument.
     */
    @Override
    public int getItemIndex() {
        return 0;
    }

    @Override
    public void setItemIndex(int itemIndex) {

    }

    public long getArchiveTime() {
        return archiveTime;
    }

    public void setArchiveTime(long archiveTime) {
        this.archiveTime = archiveTime;
    }

    /**
     * Casts position toward zero: 2.9 gives 2, -1.5 gives -1, and a NaN position from JSON without
     * the key gives 0. Values beyond the int range clamp to Integer.MIN_VALUE or
     * Integer.MAX_VALUE. setColumnIndex does not change this result.
     */
    @Override
    public int getColumnIndex() {
        return (int) getPosition();
    }

    @Override
    public void setColumnIndex(int columnIndex) {

    }

    /**
     * Returns the field itself, so callers that add or remove items change this card's list
     * directly.
     */
    public List<DelegateBean> getDelegateBeanList() {
        return delegateBeanList;
    }

    public void setDelegateBeanList(List<DelegateBean> delegateBeanList) {
        this.delegateBeanList = delegateBeanList;
    }

    public List<KanbanFileBean> getKanbanFileBeanList() {
        return kanbanFileBeanList;
    }

    public void setKanbanFileBeanList(List<KanbanFileBean> kanbanFileBeanList) {
        this.kanbanFileBeanList = kanbanFileBeanList;
    }

    public List<TagBean> getKanbanTagBeanList() {
        return kanbanTagBeanList;
    }

    public void setKanbanTagBeanList(List<TagBean> kanbanTagBeanList) {
        this.kanbanTagBeanList = kanbanTagBeanList;
    }

    public CheckBean[] getChecklist() {
        return checklist;
    }

    public void setChecklist(CheckBean[] checklist) {
        this.checklist = checklist;
    }

    public List<CheckBean> getKanbanCheckBeanList() {
        return kanbanCheckBeanList;
    }

    public void setKanbanCheckBeanList(List<CheckBean> kanbanCheckBeanList) {
        this.kanbanCheckBeanList = kanbanCheckBeanList;
    }

    public boolean isSection() {
        return section;
    }

    public void setSection(boolean section) {
        this.section = section;
    }

    public ChecklistCount getChecklistCount() {
        return checklistCount;
    }

    public void setChecklistCount(ChecklistCount checklistCount) {
        this.checklistCount = checklistCount;
    }

    /**
     * Arrays.toString prints null for a null array field. Lists print through their own toString,
     * which calls each element's toString.
     */
    @Override
    public String toString() {
        return "BoardCardItem{" +
                "cardId=" + cardId +
                ", boardId=" + boardId +
                ", title='" + title + '\'' +
                ", color=" + color +
                ", coverObject='" + coverObject + '\'' +
                ", boardPosition=" + boardPosition +
                ", position=" + position +
                ", payload='" + payload + '\'' +
                ", creatorId=" + creatorId +
                ", modifyTime=" + modifyTime +
                ", createTime=" + createTime +
                ", expire=" + expire +
                ", delegates=" + Arrays.toString(delegates) +
                ", delegateBeanList=" + delegateBeanList +
                ", reply=" + Arrays.toString(reply) +
                ", files=" + Arrays.toString(files) +
                ", tags=" + Arrays.toString(tags) +
                ", checklist=" + Arrays.toString(checklist) +
                ", displayContent='" + displayContent + '\'' +
                ", hasDecoded=" + hasDecoded +
                ", isArchive=" + isArchive +
                ", objectId='" + objectId + '\'' +
                ", filename='" + filename + '\'' +
                ", kanbanFileBeanList=" + kanbanFileBeanList +
                ", kanbanTagBeanList=" + kanbanTagBeanList +
                ", kanbanCheckBeanList=" + kanbanCheckBeanList +
                ", section=" + section +
                ", archiveTime=" + archiveTime +
                ", checklistCount=" + checklistCount +
                ", _public=" + _public +
                ", userAuth=" + userAuth +
                '}';
    }

    /**
     * Rebuilds a card through the Parcel constructor, which restores fields without calling init.
     */
    public static final Parcelable.Creator<BoardCardItem> CREATOR = new Parcelable.Creator<BoardCardItem>() {
        @Override
        public BoardCardItem createFromParcel(Parcel source) {return new BoardCardItem(source);}

        @Override
        public BoardCardItem[] newArray(int size) {return new BoardCardItem[size];}
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every field in a fixed order that the Parcel constructor reads back one for one. A
     * new field must be added at the same position in both, or every later value is read from the
     * wrong bytes. The two boolean flags are stored as bytes 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.cardId);
        dest.writeLong(this.boardId);
        dest.writeString(this.title);
        dest.writeInt(this.color);
        dest.writeString(this.coverObject);
        dest.writeDouble(this.boardPosition);
        dest.writeDouble(this.position);
        dest.writeString(this.payload);
        dest.writeLong(this.creatorId);
        dest.writeLong(this.modifyTime);
        dest.writeLong(this.createTime);
        dest.writeLong(this.expire);
        // writeTypedArray and writeTypedList accept null and record it, so null arrays and lists
        // come back as null rather than empty.
        dest.writeTypedArray(this.delegates, flags);
        dest.writeTypedList(this.delegateBeanList);
        dest.writeTypedArray(this.reply, flags);
        dest.writeTypedArray(this.files, flags);
        dest.writeTypedArray(this.tags, flags);
        dest.writeTypedArray(this.checklist, flags);
        dest.writeString(this.displayContent);
        dest.writeByte(this.hasDecoded ? (byte) 1 : (byte) 0);
        dest.writeInt(this.isArchive);
        dest.writeString(this.objectId);
        dest.writeString(this.filename);
        dest.writeTypedList(this.kanbanFileBeanList);
        dest.writeTypedList(this.kanbanTagBeanList);
        dest.writeTypedList(this.kanbanCheckBeanList);
        dest.writeByte(this.section ? (byte) 1 : (byte) 0);
        dest.writeLong(this.archiveTime);
        // writeParcelable also records the class name, so the reader needs a class loader. A null
        // checklistCount is written and read back as null.
        dest.writeParcelable(this.checklistCount, flags);
        dest.writeInt(this._public);
        dest.writeInt(this.userAuth);
    }

    /**
     * Unlike the JSON constructor, this does not call init, so each field takes exactly the
     * parcelled value, including null lists.
     */
    protected BoardCardItem(Parcel in) {
        this.cardId = in.readLong();
        this.boardId = in.readLong();
        this.title = in.readString();
        this.color = in.readInt();
        this.coverObject = in.readString();
        this.boardPosition = in.readDouble();
        this.position = in.readDouble();
        this.payload = in.readString();
        this.creatorId = in.readLong();
        this.modifyTime = in.readLong();
        this.createTime = in.readLong();
        this.expire = in.readLong();
        this.delegates = in.createTypedArray(DelegateBean.CREATOR);
        this.delegateBeanList = in.createTypedArrayList(DelegateBean.CREATOR);
        this.reply = in.createTypedArray(ReplyBean.CREATOR);
        this.files = in.createTypedArray(FileBean.CREATOR);
        this.tags = in.createTypedArray(TagBean.CREATOR);
        this.checklist = in.createTypedArray(CheckBean.CREATOR);
        this.displayContent = in.readString();
        // Any nonzero byte means true, matching the 1 or 0 written for hasDecoded.
        this.hasDecoded = in.readByte() != 0;
        this.isArchive = in.readInt();
        this.objectId = in.readString();
        this.filename = in.readString();
        this.kanbanFileBeanList = in.createTypedArrayList(KanbanFileBean.CREATOR);
        this.kanbanTagBeanList = in.createTypedArrayList(TagBean.CREATOR);
        this.kanbanCheckBeanList = in.createTypedArrayList(CheckBean.CREATOR);
        this.section = in.readByte() != 0;
        this.archiveTime = in.readLong();
        // ChecklistCount's own class loader is passed so the class name written by writeParcelable
        // can be resolved.
        this.checklistCount = in.readParcelable(ChecklistCount.class.getClassLoader());
        this._public = in.readInt();
        this.userAuth = in.readInt();
    }
}
