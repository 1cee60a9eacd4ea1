package com.cymevia.securecomm.api.account.data;

/**
 * Response of the remote control id request. Callers read nothing beyond the DefaultData fields.
 */
public class RemoteControlID extends DefaultData {
}
