/*
 * Holds the version that PostRequest sends as the auth_ver header.
 */
package com.cymevia.securecomm.api.net;

public class ApiConstant {

    public static String AUTH_VERSION = "1.0.53";
}
