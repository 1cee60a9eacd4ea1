/*
 * Turns one kanban activity-log entry from server JSON into a bean and records whether parsing
 * fully succeeded. The constructor fills -1 and "" defaults via init, then reads required keys
 * with throwing getters and the two titles only when present. isValid is set true as the last
 * step, so it is true only when every required read succeeded; failures are swallowed without
 * output.
 */
package com.cymevia.securecomm.db.data;

import org.json.JSONObject;

public class KanbanLogBean {
    private long id;
    private long kanbanId;
    private long userId;
    private String userName;
    private long cardId;
    private String cardTitle;
    private long boardId;
    private String boardTitle;
    private long createTime;
    private int actionType;
    private String actionValue;

    // 自定义判断所用
    private boolean isValid;

    public KanbanLogBean(JSONObject jsonObject){
        // The -1 defaults mark numeric fields that were never parsed.
        init();
        try{
            // Example: JSON lacking "createTime" fills id through boardTitle and then throws, so
            // createTime and actionType stay -1, actionValue stays "" and isValid stays false.
            id = jsonObject.getLong("id");
            kanbanId = jsonObject.getLong("kanbanId");
            userId = jsonObject.getLong("userId");
            userName = jsonObject.getString("userName");
            cardId = jsonObject.getLong("cardId");
            // cardTitle and boardTitle are optional and keep "" when absent; every other key is
            // required.
            if (jsonObject.has("cardTitle")) {
                cardTitle = jsonObject.getString("cardTitle");
            }
            boardId = jsonObject.getLong("boardId");
            if (jsonObject.has("boardTitle")) {
                boardTitle = jsonObject.getString("boardTitle");
            }
            createTime = jsonObject.getLong("createTime");
            actionType = jsonObject.getInt("actionType");
            actionValue = jsonObject.getString("actionValue");
            // Must stay the last statement, after every required read.
            isValid = true;
        } catch (Exception e){
        }

    }

    /**
     * isValid is not reset here, so it starts at Java's false.
     */
    private void init() {
        id = -1;
        kanbanId = -1;
        userId = -1;
        userName = "";
        cardId = -1;
        cardTitle = "";
        boardId = -1;
        boardTitle = "";
        createTime = -1;
        actionType = -1;
        actionValue = "";
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getKanbanId() {
        return kanbanId;
    }

    public void setKanbanId(long kanbanId) {
        this.kanbanId = kanbanId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getCardId() {
        return cardId;
    }

    public void setCardId(long cardId) {
        this.cardId = cardId;
    }

    public long getBoardId() {
        return boardId;
    }

    public void setBoardId(long boardId) {
        this.boardId = boardId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public String getActionValue() {
        return actionValue;
    }

    public void setActionValue(String actionValue) {
        this.actionValue = actionValue;
    }

    public String getCardTitle() {
        return cardTitle;
    }

    public void setCardTitle(String cardTitle) {
        this.cardTitle = cardTitle;
    }

    public String getBoardTitle() {
        return boardTitle;
    }

    public void setBoardTitle(String boardTitle) {
        this.boardTitle = boardTitle;
    }

    public boolean isValid() {
        // False means a required key was missing or mistyped, and every field after it holds its
        // init default.
        return isValid;
    }

    public void setValid(boolean valid) {
        isValid = valid;
    }

    @Override
    public String toString() {
        return "KanbanLogBean{" +
                "id=" + id +
                ", kanbanId=" + kanbanId +
                ", userId=" + userId +
                ", userName='" + userName + '\'' +
                ", cardId=" + cardId +
                ", cardTitle='" + cardTitle + '\'' +
                ", boardId=" + boardId +
                ", boardTitle='" + boardTitle + '\'' +
                ", createTime=" + createTime +
                ", actionType=" + actionType +
                ", actionValue='" + actionValue + '\'' +
                ", isValid=" + isValid +
                '}';
    }
}
