/*
 * Builds a kanban board record from a server JSON object, with nested board and viewer lists, and
 * holds it for the UI through getters and setters. The JSON constructor first resets fields
 * through init, then reads keys in a fixed order, most of them only when present. The first
 * exception stops reading and is printed, so fields read before it keep their parsed values and
 * the rest keep defaults. Group name, contact name and the decoded last-card content never come
 * from JSON and change only through setters. ViewerItem parses one viewer entry with non-throwing
 * reads.
 */
package com.cymevia.securecomm.db.data;

import com.cymevia.securecomm.ui2.model.data.BoardItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class KanbanData {
    private long kanbanId;
    private String title;
    private int background;
    private String coverObject;
    private String roomId;
    /**
     * Filled from the "board" array in array order; getBoards hands out this same list, so changes
     * made through it alter this record.
     */
    private ArrayList<BoardItem> boards;
    private ArrayList<ViewerItem> viewerItems;
    private long lastLogTime;
    private long readTime;
    private long readLogTime;
    private int cardCount;
    private int expireCardCount;
    private long lastCardId;
    private String lastCardTitle;
    private String lastCardPayload;
    private int lastCardColor;

    /**
     * Neither init nor the JSON constructor sets these two, so they stay null until a setter runs,
     * and printString then shows 'null'.
     */
    private String groupName;
    private String contactName;
    /**
     * No JSON key feeds this flag or lastCardContent; init gives false and "", and only their
     * setters change them.
     */
    private boolean lastCardContentHasDecoded;
    private String lastCardContent;

    private int favorite;//收藏标记

    public KanbanData(JSONObject jsonObject){
        // init must run first because it creates the two lists; without it boards.add and
        // viewerItems.add would hit null, and absent optional keys rely on its defaults.
        init();

        try {
            //*  "kanbanId", "title", "background", "coverObject", "roomId", "board", "viewer"
            kanbanId = jsonObject.getLong("kanbanId");
            // kanbanId and title are read unconditionally, so a missing kanbanId leaves every
            // field at its default, and a missing title keeps only kanbanId.
            title = jsonObject.getString("title");

            if (jsonObject.has("background")) {
                background = jsonObject.getInt("background");
            }
            if (jsonObject.has("coverObject")) {
                coverObject = jsonObject.getString("coverObject");
            }
            if (jsonObject.has("lastLogTime")) {
                lastLogTime = jsonObject.getLong("lastLogTime");
            }
            if (jsonObject.has("readTime")) {
                readTime = jsonObject.getLong("readTime");
            }
            if (jsonObject.has("readLogTime")) {
                readLogTime = jsonObject.getLong("readLogTime");
            }
            if (jsonObject.has("cardCount")) {
                cardCount = jsonObject.getInt("cardCount");
            }
            if (jsonObject.has("expireCardCount")) {
                expireCardCount = jsonObject.getInt("expireCardCount");
            }
            if (jsonObject.has("roomId")) {
                roomId = jsonObject.getString("roomId");
            }
            // Each element goes to BoardItem in array order; if one throws, earlier entries stay
            // in boards while viewers, the last-card fields and favorite are skipped.
            if (jsonObject.has("board")) {
                JSONArray boardJsonArray = jsonObject.getJSONArray("board");
                for(int i = 0; i < boardJsonArray.length(); i++) {
                    BoardItem boardItem = new BoardItem(boardJsonArray.getJSONObject(i));
                    boards.add(boardItem);
                }
            }
            if(jsonObject.has("viewer")){
                JSONArray viewerJsonArray = jsonObject.getJSONArray("viewer");
                for(int i = 0; i < viewerJsonArray.length(); i++){
                    // One viewer per array element, in array order; a non-object element makes
                    // getJSONObject throw, which ends parsing here.
                    ViewerItem viewerItem = new ViewerItem(viewerJsonArray.getJSONObject(i));
                    viewerItems.add(viewerItem);
                }
            }
            // The last-card fields come after both arrays, so they are filled only when any board
            // and viewer arrays parsed without error.
            if (jsonObject.has("lastCardId")) {
                lastCardId = jsonObject.getLong("lastCardId");
            }
            if (jsonObject.has("lastCardTitle")) {
                lastCardTitle = jsonObject.getString("lastCardTitle");
            }
            if (jsonObject.has("lastCardPayload")) {
                lastCardPayload = jsonObject.getString("lastCardPayload");
            }
            if (jsonObject.has("lastCardColor")) {
                lastCardColor = jsonObject.getInt("lastCardColor");
            }
            if (jsonObject.has("favorite")) {
                favorite = jsonObject.getInt("favorite");
            }

        } catch (Exception e){
            // A missing required key or a wrong type is printed and swallowed; the object is still
            // built and no flag records the partial parse.
            e.printStackTrace();
        }
    }

    /**
     * Sets zeros, empty strings and fresh empty lists; groupName and contactName are left out, so
     * they keep Java's null.
     */
    private void init() {
        kanbanId = 0L;
        title = "";
        background = 0;
        coverObject = "";
        roomId = "";
        boards = new ArrayList<>();
        viewerItems = new ArrayList<>();
        lastLogTime = 0L;
        readTime = 0L;
        readLogTime = 0L;
        cardCount = 0;
        expireCardCount = 0;
        lastCardId = 0L;
        lastCardTitle = "";
        lastCardPayload = "";
        lastCardColor = 0;
        lastCardContentHasDecoded = false;
        lastCardContent = "";
        favorite = 0;
    }

    public long getKanbanId() {
        return kanbanId;
    }

    public void setKanbanId(long kanbanId) {
        this.kanbanId = kanbanId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getBackground() {
        return background;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public String getCoverObject() {
        return coverObject;
    }

    public void setCoverObject(String coverObject) {
        this.coverObject = coverObject;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<BoardItem> getBoards() {
        return boards;
    }

    public void setBoards(ArrayList<BoardItem> boards) {
        this.boards = boards;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public ArrayList<ViewerItem> getViewerItems() {
        return viewerItems;
    }

    public void setViewerItems(ArrayList<ViewerItem> viewerItems) {
        this.viewerItems = viewerItems;
    }

    public long getLastLogTime() {
        return lastLogTime;
    }

    public void setLastLogTime(long lastLogTime) {
        this.lastLogTime = lastLogTime;
    }

    public long getReadTime() {
        return readTime;
    }

    public long getReadLogTime() {
        return readLogTime;
    }

    public void setReadLogTime(long readLogTime) {
        this.readLogTime = readLogTime;
    }

    public void setReadTime(long readTime) {
        this.readTime = readTime;
    }

    public int getCardCount() {
        return cardCount;
    }

    public void setCardCount(int cardCount) {
        this.cardCount = cardCount;
    }

    public int getExpireCardCount() {
        return expireCardCount;
    }

    public void setExpireCardCount(int expireCardCount) {
        this.expireCardCount = expireCardCount;
    }

    public long getLastCardId() {
        return lastCardId;
    }

    public void setLastCardId(long lastCardId) {
        this.lastCardId = lastCardId;
    }

    public String getLastCardTitle() {
        return lastCardTitle;
    }

    public void setLastCardTitle(String lastCardTitle) {
        this.lastCardTitle = lastCardTitle;
    }

    public String getLastCardPayload() {
        return lastCardPayload;
    }

    public void setLastCardPayload(String lastCardPayload) {
        this.lastCardPayload = lastCardPayload;
    }

    public int getLastCardColor() {
        return lastCardColor;
    }

    public void setLastCardColor(int lastCardColor) {
        this.lastCardColor = lastCardColor;
    }

    public boolean isLastCardContentHasDecoded() {
        return lastCardContentHasDecoded;
    }

    public void setLastCardContentHasDecoded(boolean lastCardContentHasDecoded) {
        this.lastCardContentHasDecoded = lastCardContentHasDecoded;
    }

    public String getLastCardContent() {
        return lastCardContent;
    }

    public void setLastCardContent(String lastCardContent) {
        this.lastCardContent = lastCardContent;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    @Override
    public String toString() {
        // Returns only the title, for example "" when the JSON failed before "title" was read;
        // printString gives the full dump.
        return title;
    }

    public String printString() {
        // Lists print through their elements' toString; groupName and contactName print as null if
        // never set.
        return "KanbanData{" +
                "kanbanId=" + kanbanId +
                ", title='" + title + '\'' +
                ", background=" + background +
                ", coverObject=" + coverObject +
                ", roomId='" + roomId + '\'' +
                ", boards=" + boards +
                ", viewerItems=" + viewerItems +
                ", lastLogTime=" + lastLogTime +
                ", readTime=" + readTime +
                ", readLogTime=" + readLogTime +
                ", cardCount=" + cardCount +
                ", expireCardCount=" + expireCardCount +
                ", lastCardId=" + lastCardId +
                ", lastCardTitle='" + lastCardTitle + '\'' +
                ", lastCardPayload='" + lastCardPayload + '\'' +
                ", lastCardColor=" + lastCardColor +
                ", groupName='" + groupName + '\'' +
                ", contactName='" + contactName + '\'' +
                ", lastCardContentHasDecoded=" + lastCardContentHasDecoded +
                ", lastCardContent='" + lastCardContent + '\'' +
                ", favorite=" + favorite +
                '}';
    }

    /**
     * Uses opt reads, which do not throw on missing keys: an absent "userId" or "editAuth" gives 0
     * and an absent "userName" gives "", so a missing key here never stops the outer parse.
     */
    public static class ViewerItem{
        private long userId;
        private int editAuth;
        private String userName;
        public ViewerItem(JSONObject jsonObject){
            initViewItem();
            //  ("userId", "editAuth", "userName")
            userId = jsonObject.optLong("userId");
            editAuth = jsonObject.optInt("editAuth");
            userName = jsonObject.optString("userName");
        }
        public long getUserId() {
            return userId;
        }

        public void setUserId(long userId) {
            this.userId = userId;
        }

        public int getEditAuth() {
            return editAuth;
        }

        public void setEditAuth(int editAuth) {
            this.editAuth = editAuth;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        /**
         * These values equal the opt fallbacks used in the constructor.
         */
        private void initViewItem() {
            userId = 0L;
            editAuth = 0;
            userName = "" ;
        }
    }
}
