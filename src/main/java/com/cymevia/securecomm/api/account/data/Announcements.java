package com.cymevia.securecomm.api.account.data;

import java.util.List;

/**
 * One announcement, personal (chatRoomId -1) or of a group. Subject and content are encrypted for
 * type 5 and plain for type 1; hashKeyId and hashContentKey give their key.
 */
public class Announcements {
    private long id;
    private int type;
    private String sender;
    private String subject;
    private String content;
    private long chatRoomId;
    private long startDate;
    private long endDate;
    private long keyId;
    private int hashKeyId;
    private String hashContentKey;
    private List<AttachesBean> attaches;

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getSender() {
        return sender;
    }

    public String getSubject() {
        return subject;
    }

    public String getContent() {
        return content;
    }

    public long getChatRoomId() {
        return chatRoomId;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public long getKeyId() {
        return keyId;
    }

    public int getHashKeyId() {
        return hashKeyId;
    }

    public String getHashContentKey() {
        return hashContentKey;
    }

    public List<AttachesBean> getAttaches() {
        return attaches;
    }

    /**
     * One attached file: its storage key and its file name.
     */
    public static class AttachesBean {
        private String key;
        private String fileName;

        public String getKey() {
            return key;
        }

        public String getFileName() {
            return fileName;
        }
    }
}
