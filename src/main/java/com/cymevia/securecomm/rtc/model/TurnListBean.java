package com.cymevia.securecomm.rtc.model;

/**
 * Response of the TURN list request. Nothing reads it yet.
 */
public class TurnListBean {
}
