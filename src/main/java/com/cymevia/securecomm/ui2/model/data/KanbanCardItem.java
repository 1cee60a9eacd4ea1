/*
 * Models one card as a flat item, built from a JSON object, from a Parcel, or empty. Both
 * non-Parcel constructors call init, which sets ids and numbers to 0, strings to empty and the
 * three lists to new empty lists, while checklistCount stays null. The delegate, file and tag
 * lists and the checklist count hold nested types from BoardCardItem, parsed from the "delegates",
 * "files", "tags" and "checklistCount" keys. sectionType holds one of the SectionType constants
 * and is not read from JSON. writeToParcel and the Parcel constructor share one field order.
 */
package com.cymevia.securecomm.ui2.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KanbanCardItem implements Parcelable {


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Constants for sectionType. None is the default set at the field declaration; only
     * setSectionType, a direct write or the Parcel changes it.
     */
    public interface SectionType {
        int None = 0;
        int DueDate = 1;
        int KanbanTitle = 2;
    }
    /**
     * Public and also reachable through its getter and setter; it is written to the Parcel after
     * the three lists.
     */
    public int sectionType = SectionType.None;
    private long    kanbanId;
    private String  roomId;
    private long    cardId;
    private int     cardColor;
    private String  cardTitle;
    /**
     * Not part of the JSON input; it stays empty unless set through setDuedateTitle or restored
     * from a Parcel.
     */
    private String  duedateTitle;
    private long    expire;
    private List<BoardCardItem.DelegateBean> delegateBeanList;
    private List<BoardCardItem.KanbanFileBean> kanbanFileBeanList;
    private List<BoardCardItem.TagBean> kanbanTagBeanList;

    /**
     * Left null by init and by JSON without a "checklistCount" key, so callers must check it
     * before use.
     */
    private BoardCardItem.ChecklistCount checklistCount;

    public KanbanCardItem() {

        init();
    }

    /**
     * Unlike BoardItem, every scalar here is optional; only a value of the wrong type stops the
     * parse.
     */
    public KanbanCardItem(JSONObject jsonObject) {

        init();

        try{
            // The opt calls never throw for a missing key and fall back to the given default; for
            // example, JSON without "cardColor" gives 0.
            this.kanbanId    = jsonObject.optLong("kanbanId", 0);
            this.roomId      = jsonObject.optString("roomId", "");
            this.cardId      = jsonObject.optLong("cardId", 0);
            this.cardColor   = jsonObject.optInt("cardColor", 0);
            this.cardTitle   = jsonObject.optString("cardTitle", "");
            this.expire      = jsonObject.optLong("expire", 0);

            // getJSONArray and getJSONObject still throw if a value has the wrong type; the catch
            // then ends parsing, so any list after the failing one stays empty.
            if (jsonObject.has("delegates")) {
                JSONArray delegateList = jsonObject.getJSONArray("delegates");
                for (int i = 0; i < delegateList.length(); i++) {
                    BoardCardItem.DelegateBean bean = new BoardCardItem.DelegateBean(delegateList.getJSONObject(i));
                    delegateBeanList.add(bean);
                }
            }

            if (jsonObject.has("files")) {
                JSONArray delegateList = jsonObject.getJSONArray("files");
                for (int i = 0; i < delegateList.length(); i++) {
                    BoardCardItem.KanbanFileBean bean = new BoardCardItem.KanbanFileBean(delegateList.getJSONObject(i));
                    kanbanFileBeanList.add(bean);
                }
            }

            if (jsonObject.has("tags")) {
                JSONArray delegateList = jsonObject.getJSONArray("tags");
                for (int i = 0; i < delegateList.length(); i++) {
                    BoardCardItem.TagBean bean = new BoardCardItem.TagBean(delegateList.getJSONObject(i));
                    kanbanTagBeanList.add(bean);
                }
            }

            if (jsonObject.has("checklistCount")) {
                JSONObject itemObject = jsonObject.getJSONObject("checklistCount");
                checklistCount = new BoardCardItem.ChecklistCount(itemObject);
            }

        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    private void init() {
        kanbanId    = 0;
        roomId      = "";
        cardId      = 0;
        cardColor   = 0;
        cardTitle   = "";
        duedateTitle  = "";
        expire      = 0;

        // Creating the lists here lets the JSON constructor append without null checks, and gives
        // the no-argument constructor empty lists rather than null.
        delegateBeanList = new ArrayList<>();
        kanbanFileBeanList = new ArrayList<>();
        kanbanTagBeanList  = new ArrayList<>();
    }

    public long getKanbanId() {
        return kanbanId;
    }

    public void setKanbanId(long kanbanId) {
        this.kanbanId = kanbanId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public long getCardId() {
        return cardId;
    }

    public void setCardId(long cardId) {
        this.cardId = cardId;
    }

    public int getCardColor() {
        return cardColor;
    }

    public void setCardColor(int cardColor) {
        this.cardColor = cardColor;
    }

    public String getCardTitle() {
        return cardTitle;
    }

    public void setCardTitle(String cardTitle) {
        this.cardTitle = cardTitle;
    }

    public long getExpire() {
        return expire;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public String getDuedateTitle() {
        return duedateTitle;
    }

    public void setDuedateTitle(String duedateTitle) {
        this.duedateTitle = duedateTitle;
    }

    public List<BoardCardItem.DelegateBean> getDelegateBeanList() {
        return delegateBeanList;
    }

    public void setDelegateBeanList(List<BoardCardItem.DelegateBean> delegateBeanList) {
        this.delegateBeanList = delegateBeanList;
    }

    public List<BoardCardItem.KanbanFileBean> getKanbanFileBeanList() {
        return kanbanFileBeanList;
    }

    public void setKanbanFileBeanList(List<BoardCardItem.KanbanFileBean> kanbanFileBeanList) {
        this.kanbanFileBeanList = kanbanFileBeanList;
    }

    public List<BoardCardItem.TagBean> getKanbanTagBeanList() {
        return kanbanTagBeanList;
    }

    public void setKanbanTagBeanList(List<BoardCardItem.TagBean> kanbanTagBeanList) {
        this.kanbanTagBeanList = kanbanTagBeanList;
    }

    public int getSectionType() {
        return sectionType;
    }

    public void setSectionType(int sectionType) {
        this.sectionType = sectionType;
    }

    public BoardCardItem.ChecklistCount getChecklistCount() {
        return checklistCount;
    }

    public void setChecklistCount(BoardCardItem.ChecklistCount checklistCount) {
        this.checklistCount = checklistCount;
    }

    @Override
    public String toString() {
        return "KanbanCardItem{" +
                "kanbanId=" + kanbanId +
                ", roomId='" + roomId + '\'' +
                ", cardId=" + cardId +
                ", cardColor=" + cardColor +
                ", cardTitle='" + cardTitle + '\'' +
                ", duedateTitle='" + duedateTitle + '\'' +
                ", expire=" + expire +
                ", delegateBeanList=" + delegateBeanList +
                ", kanbanFileBeanList=" + kanbanFileBeanList +
                ", kanbanTagBeanList=" + kanbanTagBeanList +
                ", sectionType=" + sectionType +
                ", checklistCount=" + checklistCount +
                "}";
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.kanbanId);
        parcel.writeString(this.roomId);
        parcel.writeLong(this.cardId);
        parcel.writeInt(this.cardColor);
        parcel.writeString(this.cardTitle);
        parcel.writeString(this.duedateTitle);
        parcel.writeLong(this.expire);
        // writeTypedList requires each bean class to be Parcelable; the Parcel constructor reads
        // them back with the matching CREATOR.
        parcel.writeTypedList(this.delegateBeanList);
        parcel.writeTypedList(this.kanbanFileBeanList);
        parcel.writeTypedList(this.kanbanTagBeanList);
        parcel.writeInt(this.sectionType);

        // writeParcelable accepts null, so a card without a checklist count still parcels and
        // reads back as null.
        parcel.writeParcelable(this.checklistCount, flags);
    }


    /**
     * Reads fields in exactly the order writeToParcel writes them; any new field must be added at
     * the same position on both sides.
     */
    protected KanbanCardItem(Parcel in) {
        kanbanId = in.readLong();
        roomId = in.readString();
        cardId = in.readLong();
        cardColor = in.readInt();
        cardTitle = in.readString();
        duedateTitle = in.readString();
        expire = in.readLong();
        // createTypedArrayList returns a new ArrayList, so these calls replace the lists rather
        // than fill them, and init is not needed here.
        delegateBeanList = in.createTypedArrayList(BoardCardItem.DelegateBean.CREATOR);
        kanbanFileBeanList = in.createTypedArrayList(BoardCardItem.KanbanFileBean.CREATOR);
        kanbanTagBeanList = in.createTypedArrayList(BoardCardItem.TagBean.CREATOR);
        sectionType = in.readInt();

        checklistCount = in.readParcelable(BoardCardItem.ChecklistCount.class.getClassLoader());
    }

    public static final Creator<KanbanCardItem> CREATOR = new Creator<KanbanCardItem>() {
        @Override
        public KanbanCardItem createFromParcel(Parcel in) {
            return new KanbanCardItem(in);
        }

        @Override
        public KanbanCardItem[] newArray(int size) {
            return new KanbanCardItem[size];
        }
    };
}
