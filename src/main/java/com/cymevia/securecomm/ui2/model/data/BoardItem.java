/*
 * Represents one board column, built either from a JSON object whose "data" array becomes
 * BoardCardItem entries, or from a Parcel. The JSON constructor first resets every field through
 * init, so a parse that fails partway keeps defaults for the fields it has not yet read. Parcel
 * writing and reading use the same field order: boardId, position, title, then the card list.
 */
package com.cymevia.securecomm.ui2.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.time.cat.dragboardview.model.DragColumn;
import com.time.cat.dragboardview.model.DragItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoardItem implements DragColumn, Parcelable {

    private long boardId;
    private double position;

    private String title;
    /**
     * Typed as DragItem so the same list serves getItemList for the drag board library and
     * getBoardCardItems for other callers.
     */
    private List<DragItem> boardCardItems;

    public BoardItem() {
    }

    public BoardItem(JSONObject jsonObject) {

        // init must run before parsing so that boardCardItems exists for the add calls below.
        init();

        try{
            // getLong, getDouble and getString throw when a key is missing, and the catch keeps
            // the values read so far; for example, a missing "title" leaves boardId and position
            // set and title empty.
            this.boardId      = jsonObject.getLong("boardId");
            this.position     = jsonObject.getDouble("position");
            this.title        = jsonObject.getString("title");

            // "data" is optional; without it the column has an empty card list.
            if (jsonObject.has("data")) {
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    BoardCardItem boardCardItem = new BoardCardItem(jsonArray.getJSONObject(i));
                    boardCardItems.add(boardCardItem);
                }
            }

        } catch(Exception exception) {
            exception.printStackTrace();
        }
    }

    private void init() {
        this.boardId    = 0;
        this.position   = 0;
        this.title      = "";
        this.boardCardItems = new ArrayList<>();
    }

    public long getBoardId() {
        return boardId;
    }

    public double getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getColumnIndex() {
        return 0;
    }

    @Override
    public void setColumnIndex(int index) {

    }

    @Override
    public List<DragItem> getItemList() {
        return boardCardItems;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<DragItem> getBoardCardItems() {
        return boardCardItems;
    }

    public void setBoardCardItems(List<DragItem> boardCardItems) {
        this.boardCardItems = boardCardItems;
    }

    /**
     * Returns only the title, so a list or log shows the column name; printString gives the full
     * field dump.
     */
    @Override
    public String toString() {
        return title;
    }

    public String printString() {
        return "BoardItem{" +
                "boardId=" + boardId +
                ", position=" + position +
                ", title='" + title + '\'' +
                ", boardCardItems=" + boardCardItems +
                '}';
    }

    /**
     * Instantiates a new Item from a Parcel
     *
     * @param parcel The Parcel containing the data to be unpacked into a new Item.
     */
    protected BoardItem(Parcel parcel) {

        this.boardId = parcel.readLong();
        this.position = parcel.readDouble();
        this.title = parcel.readString();

        // readList fills an existing list, so the list is created first; entries come back through
        // the DragItem class loader.
        this.boardCardItems = new ArrayList<>();
        parcel.readList(boardCardItems, DragItem.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.boardId);
        parcel.writeDouble(this.position);
        parcel.writeString(this.title);
        // Must stay in step with the Parcel constructor, which reads each value back in this
        // order.
        parcel.writeList(this.boardCardItems);
    }

    /**
     * CREATOR for this class
     */
    public static final Creator<BoardItem> CREATOR = new Creator<BoardItem>() {

        /**
         * Instantiate a new Item instance
         *
         * @param parcel the Parcel to read the object's data from.
         * @return the new instance of Item.
         */
        @Override
        public BoardItem createFromParcel(Parcel parcel) {
            return new BoardItem(parcel);
        }

        /**
         * Instantiate a new Item array
         *
         * @param size the requested Item array size.
         * @return the new instance of Item array.
         */
        @Override
        public BoardItem[] newArray(int size) {
            return new BoardItem[size];
        }
    };
}
