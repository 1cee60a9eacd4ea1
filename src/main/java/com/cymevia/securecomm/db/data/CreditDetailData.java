/*
 * Holds one credit application record in public fields, filled from a JSON object. The JSON
 * constructor first calls init so that every number is 0 and every string is "". It then reads the
 * keys one after another in a single try block.
 */
package com.cymevia.securecomm.db.data;

import org.json.JSONObject;

public class CreditDetailData {
    public long applyId;
    public long userId;
    public long amount;
    public long applyTime;
    public long completedTime;
    public long status;
    public String uuid;
    public String bankCode;
    public String bankAccount;
    public String applyKey;
    public long actualAmount;
    public long fee;
    public String failComment; // failure reason

    /**
     * Leaves the fields at Java defaults, so the strings start as null here rather than the ""
     * that init sets.
     */
    public CreditDetailData() {

    }

    public CreditDetailData(JSONObject jsonObject) {
        // Runs before parsing so that any field the try block never reaches keeps 0 or "" instead
        // of a Java default.
        init();
        try {
            applyId = jsonObject.getLong("applyId");
            userId = jsonObject.getLong("userId");
            amount = jsonObject.getLong("amount");
            applyTime = jsonObject.getLong("applyTime");
            completedTime = jsonObject.getLong("completedTime");
            status = jsonObject.getLong("status");
            uuid = jsonObject.getString("uuid");
            bankCode = jsonObject.getString("bankCode");
            bankAccount = jsonObject.getString("bankAccount");
            applyKey = jsonObject.getString("applyKey");
            actualAmount = jsonObject.getLong("actualAmount");
            fee = jsonObject.getLong("fee");
            failComment = jsonObject.getString("failComment");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() {
        applyId = 0;
        userId = 0;
        amount = 0;
        applyTime = 0;
        completedTime = 0;
        status = 0;
        uuid = "";
        bankCode = "";
        bankAccount = "";
        applyKey = "";
        actualAmount = 0;
        fee = 0;
        failComment = "";
    }

    @Override
    public String toString() {
        return "CreditDetailData{" +
                "applyId=" + applyId +
                ", userId=" + userId +
                ", amount=" + amount +
                ", applyTime=" + applyTime +
                ", completedTime=" + completedTime +
                ", uuid='" + uuid + '\'' +
                ", status=" + status +
                ", bankCode='" + bankCode + '\'' +
                ", bankAccount='" + bankAccount + '\'' +
                ", applyKey='" + applyKey + '\'' +
                ", actualAmount=" + actualAmount +
                ", fee=" + fee +
                ", failComment='" + failComment + '\'' +
                '}';
    }
}
