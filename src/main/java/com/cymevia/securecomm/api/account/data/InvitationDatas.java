/*
 * Wraps an array of InvitationData under codes, extending DefaultData.
 */
package com.cymevia.securecomm.api.account.data;

public class InvitationDatas extends DefaultData {
    private InvitationData[] codes;

    public void setCodes(InvitationData[] codes) { this.codes = codes; }
    public InvitationData[] getCodes() { return codes; }
}
