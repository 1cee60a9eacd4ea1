/*
 * Holds three strings, invitees, failList and blockByInvitees, on top of the DefaultData fields,
 * each with a getter and a setter.
 */
package com.cymevia.securecomm.api.account.data;

public class InviteeData extends DefaultData {
    private String invitees;
    private String failList;
    private String blockByInvitees;

    public String getFailList() {
        return failList;
    }

    public void setFailList(String failList) {
        this.failList = failList;
    }

    public String getBlockByInvitees() {
        return blockByInvitees;
    }

    public void setBlockByInvitees(String blockByInvitees) {
        this.blockByInvitees = blockByInvitees;
    }

    public String getInvitees() { return invitees; }
    public void setInvitees(String invitees) { this.invitees = invitees; }

    /**
     * Prints the three strings in quotes; an unset field appears as 'null'.
     */
    @Override
    public String toString() {
        return "InviteeData{" +
                "invitees='" + invitees + '\'' +
                ", failList='" + failList + '\'' +
                ", blockByInvitees='" + blockByInvitees + '\'' +
                '}';
    }
}
