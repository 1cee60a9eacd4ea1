/*
 * Public-field record of a coin entry read from server JSON, plus title, desc and amountUnitStr,
 * which no constructor sets and which are filled through setters. The JSON constructor resets the
 * parsed fields via init, then reads nine required keys in order; the first failure is swallowed
 * and leaves later fields at defaults.
 */
package com.cymevia.securecomm.db.data;

import org.json.JSONObject;

public class MyCoinData {
    public long id;
    public long type;
    public String typeKey;     // 类型
    public long amount;        // 数量
    public String amountUnit;  // 数量单位
    public long createTime;
    public long applyId;
    public long applyStatus;
    public String applyKey;
    public String title;
    public String desc;
    public String amountUnitStr;

    public MyCoinData(long id, String title, String desc, long amount, String amountUnit, long createTime) {
    }


    /**
     * Skips init, so every string field stays null.
     */
    public MyCoinData() {
    }

    public MyCoinData(JSONObject jsonObject){
        init();

        try {
            //  "id", "type", "typeKey", "amount","amountUnit", "createTime"
            id = jsonObject.getLong("id");
            type = jsonObject.getLong("type");
            typeKey = jsonObject.getString("typeKey");
            amount = jsonObject.getLong("amount");
            amountUnit = jsonObject.getString("amountUnit");
            createTime = jsonObject.getLong("createTime");
            applyId = jsonObject.getLong("applyId");
            applyStatus = jsonObject.getLong("applyStatus");
            applyKey = jsonObject.getString("applyKey");
        } catch (Exception e){
        }
    }

    /**
     * title, desc and amountUnitStr are not reset here, so after JSON construction they are null
     * until set.
     */
    private void init() {
        id = 0;
        type = 0;
        typeKey = "";
        amount = 0;
        amountUnit = "";
        createTime = 0;

        applyId = 0;
        applyStatus = 0;
        applyKey = "";
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getAmountUnitStr() {
        return amountUnitStr;
    }

    public void setAmountUnitStr(String amountUnitStr) {
        this.amountUnitStr = amountUnitStr;
    }

    @Override
    public String toString() {
        // Fields never set, such as title after JSON construction, print as null.
        return "MyCoinData{" +
                "id=" + id +
                ", type=" + type +
                ", typeKey='" + typeKey + '\'' +
                ", amount=" + amount +
                ", amountUnit='" + amountUnit + '\'' +
                ", createTime=" + createTime +
                ", applyId=" + applyId +
                ", applyStatus=" + applyStatus +
                ", applyKey='" + applyKey + '\'' +
                ", title='" + title + '\'' +
                ", desc='" + desc + '\'' +
                ", amountUnitStr='" + amountUnitStr + '\'' +
                '}';
    }
}
