/*
 * Turns pay asset JSON into parcelable data classes. PayAssetsInfo reads a USD balance string and
 * the tokens array, and each array element becomes a PayAssetsToken through its JSONObject
 * constructor. Absent keys give empty strings, and an absent tokens array gives an empty list.
 */
package com.cymevia.securecomm.ui2.pay

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONException
import org.json.JSONObject

class PayAssetsEntity {
    companion object {
        @Throws(JSONException::class)
        fun getPayTokens(obj: JSONObject): ArrayList<PayAssetsToken> {
            // optJSONArray returns null when the key is missing or is not an array; the check
            // below handles that.
            val payTokensJson = obj.optJSONArray("tokens")
            val payTokens = ArrayList<PayAssetsToken>()
            if (payTokensJson != null) {
                for (i in 0 until payTokensJson.length()) {
                    // An element that is not a JSON object makes this cast throw
                    // ClassCastException rather than JSONException.
                    payTokens.add(PayAssetsToken(payTokensJson[i] as JSONObject))
                }
            }
            return payTokens
        }
    }

    @Parcelize
    data class PayAssetsInfo(
        val usdBalance: String,
        val tokens: ArrayList<PayAssetsToken>
    ) : Parcelable {
        /**
         * The balance is kept as text and is not parsed as a number.
         */
        @Throws(JSONException::class)
        constructor(jsonObject: JSONObject) : this(
            usdBalance = jsonObject.optString("usdBalance"),
            tokens = getPayTokens(jsonObject)
        )
    }

    /**
     * Every field is read with optString, so a numeric value such as 1.5 becomes "1.5".
     */
    @Parcelize
    data class PayAssetsToken(
        val name: String,
        val balance: String,
        val usdBalance: String,
        val address: String,
        val iconUrl: String,
        val subTitle: String,
        val network: String,
        val rate: String
    ) : Parcelable {
        /**
         * JSONObject转为PayAssetsToken
         * */
        constructor(jsonObject: JSONObject) : this(
            name = jsonObject.optString("name"),
            balance = jsonObject.optString("balance"),
            usdBalance = jsonObject.optString("usdBalance"),
            address = jsonObject.optString("address"),
            iconUrl = jsonObject.optString("iconUrl"),
            subTitle = jsonObject.optString("subTitle"),
            network = jsonObject.optString("network"),
            rate = jsonObject.optString("rate")
        )
    }
}
