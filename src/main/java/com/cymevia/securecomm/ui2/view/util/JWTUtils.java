/*
 * Decodes the header or body of a JWT-style string for logging or return. The token is split on
 * '.', and getJson decodes part 0 or part 1 from URL-safe Base64 into UTF-8 text.
 */
package com.cymevia.securecomm.ui2.view.util;

import android.util.Base64;

import com.cymevia.securecomm.ui.util.Log;

import java.io.UnsupportedEncodingException;

public class JWTUtils {
    private static final String TAG = JWTUtils.class.getSimpleName();

    public static void decoded(String JWTEncoded) throws Exception {
        try {
            // A token without a '.' makes split[1] throw ArrayIndexOutOfBoundsException, and bad
            // Base64 makes Base64.decode throw IllegalArgumentException. Neither is caught here,
            // so both reach the caller.
            String[] split = JWTEncoded.split("\\.");
            Log.i(TAG, "JWT_DECODEDHeader: " + getJson(split[0]));
            Log.i(TAG, "JWT_DECODEDBody: " + getJson(split[1]));
        } catch (UnsupportedEncodingException e) {
        }
    }

    public static String getDecodedHeader(String JWTEncoded) throws Exception {
        String jwtHeaderDecoded = "";
        try {
            String[] split = JWTEncoded.split("\\.");
            Log.i(TAG, "JWT_DECODEDHeader: " + getJson(split[0]));
            // The part is decoded a second time after logging it; "" is returned only if the UTF-8
            // decode throws.
            jwtHeaderDecoded = getJson(split[0]);
        } catch (UnsupportedEncodingException e) {
        }

        return jwtHeaderDecoded;
    }

    public static String getDecodedBody(String JWTEncoded) throws Exception {
        String jwtBodyDecoded = "";
        try {
            String[] split = JWTEncoded.split("\\.");
            Log.i(TAG, "JWT_DECODEDBody: " + getJson(split[1]));
            jwtBodyDecoded = getJson(split[1]);
        } catch (UnsupportedEncodingException e) {
        }

        return jwtBodyDecoded;
    }

    private static String getJson(String strEncoded) throws UnsupportedEncodingException {
        byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);
        return new String(decodedBytes, "UTF-8");
    }
}
