package com.cymevia.securecomm.api.account.data;

/**
 * One entry of InvitationDatas. Callers read nothing from it.
 */
public class InvitationData {
}
