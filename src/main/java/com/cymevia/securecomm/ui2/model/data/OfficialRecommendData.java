/*
 * Pairs the list of official accounts with the list of official chat rooms for one recommendation
 * result. The no-argument constructor starts with two new empty lists. The other constructor
 * stores the given list references, which may be null. The getters return those same lists, so any
 * change a caller makes to a returned list also changes this object.
 */
package com.cymevia.securecomm.ui2.model.data;

import java.util.ArrayList;

public class OfficialRecommendData {
    private ArrayList<OfficialAccountData> officialAccountDataList;
    private ArrayList<OfficialChatroomData> officialChatroomDataList;

    public OfficialRecommendData(ArrayList<OfficialAccountData> officialAccountDataList, ArrayList<OfficialChatroomData> officialChatroomDataList) {
        this.officialAccountDataList = officialAccountDataList;
        this.officialChatroomDataList = officialChatroomDataList;
    }

    public OfficialRecommendData() {
        this.officialAccountDataList = new ArrayList<>();
        this.officialChatroomDataList = new ArrayList<>();
    }

    public ArrayList<OfficialAccountData> getOfficialAccountDataList() {
        return officialAccountDataList;
    }

    public void setOfficialAccountDataList(ArrayList<OfficialAccountData> officialAccountDataList) {
        this.officialAccountDataList = officialAccountDataList;
    }

    public ArrayList<OfficialChatroomData> getOfficialChatroomDataList() {
        return officialChatroomDataList;
    }

    public void setOfficialChatroomDataList(ArrayList<OfficialChatroomData> officialChatroomDataList) {
        this.officialChatroomDataList = officialChatroomDataList;
    }
}
