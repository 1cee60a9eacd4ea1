/*
 * Reads an int from a JSONObject, falling back to 0 on any exception, including a missing key or a
 * null object.
 */
package com.cymevia.securecomm.ui2.view.util;

import org.json.JSONObject;

public class CusJSONObject {
    public static  int getInt(JSONObject jsonObject, String key){
        try {
            return jsonObject.getInt(key);
        }catch (Exception e){
           return 0;
        }
    }
}
