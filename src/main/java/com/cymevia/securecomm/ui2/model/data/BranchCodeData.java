/*
 * Holds a code string with an array of branches, where Gson fills each BranchBean from the JSON
 * keys "sNum" and "sName" rather than from the field names.
 */
package com.cymevia.securecomm.ui2.model.data;

import com.google.gson.annotations.SerializedName;

public class BranchCodeData {
    private String num;
    private BranchBean[] branch;

    public BranchCodeData(String num, BranchBean[] branch) {
        this.num = num;
        this.branch = branch;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public BranchBean[] getBranch() {
        return branch;
    }

    public void setBranch(BranchBean[] branch) {
        this.branch = branch;
    }

    /**
     * Has no constructor, so Gson or the setters fill the fields; any field left unset stays null.
     */
    public static class BranchBean {
        @SerializedName("sNum")
        private String branchNum;
        @SerializedName("sName")
        private String branchName;

        public String getBranchNum() {
            return branchNum;
        }

        public void setBranchNum(String branchNum) {
            this.branchNum = branchNum;
        }

        public String getBranchName() {
            return branchName;
        }

        public void setBranchName(String branchName) {
            this.branchName = branchName;
        }
    }
}
