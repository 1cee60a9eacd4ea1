/*
 * Helpers that turn Volley network errors into log lines, status text and toast messages, and that
 * format amount strings and pick title text sizes for display. parseVolleyError reads the status
 * code and JSON body from the error's network response, chooses a message by status, logs it, and
 * may show it as a toast. getVolleyErrorStatus and getVolleyErrorMessage each pull one of those
 * pieces on its own. getNumberText formats the integer part through getCurrencyFormatString and
 * appends a trimmed fraction.
 */
package com.cymevia.securecomm.ui2.view.util

import android.content.res.Resources
import android.widget.Toast
import com.android.volley.VolleyError
import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.ui.util.Log
import java.io.UnsupportedEncodingException
import java.math.RoundingMode
import java.text.DecimalFormat
import org.json.JSONException
import org.json.JSONObject

class ToolsKt {
    companion object {

        /**
         * Logs a VolleyError and optionally shows its message as a toast.
         */
        @JvmStatic
        fun parseVolleyError(tag: String?, url: String, error: VolleyError, showToast: Boolean) {
            // statusCode and messages start as the literal text "null" so the later checks and the
            // log can test for it; showMessage stays null unless a message is found.
            var showMessage: String? = null
            var statusCode: String = "null"
            var messages: String = "null"
            if (error.networkResponse != null) {
                try {
                    statusCode = error.networkResponse.statusCode.toString()
                    val data = JSONObject(
                        String(
                            error.networkResponse.data,
                            Charsets.UTF_8
                        )
                    )
                    // messages is set only after the body parses as JSON, so a non-JSON body
                    // leaves it "null" while statusCode already holds the real code.
                    messages = data.toString()
                    try {
                        showMessage = data.getString("message")
                        // The value of "code" is not used; if it is missing, the JSONException is
                        // caught after showMessage has already been set.
                        data.getString("code")
                    } catch (e: JSONException) {
                        // Ignore parsing error
                    } catch (e: UnsupportedEncodingException) {
                        // Ignore parsing error
                    }
                } catch (e: JSONException) {
                    // Ignore parsing error
                } catch (e: UnsupportedEncodingException) {
                    // Ignore parsing error
                }
            }

            // Fall back to the whole response body when no message was given
            when (statusCode) {
                "400",
                "403",
                "404",
                "413" -> {
                    // If the body wasn't JSON, messages is still the text "null", and no toast is
                    // shown.
                    if (showMessage.isNullOrEmpty() && messages != "null") showMessage = messages
                }
                "401" -> {
                    // Unlike the cases above, this copies messages even when it is the text
                    // "null", so that text can reach the toast.
                    if (showMessage.isNullOrEmpty()) showMessage = messages
                }
                else -> {
                    // Any parsed message is replaced here. For example, a 500 with body
                    // {"message":"x"} gives statusCode:500, messages:{"message":"x"}, and an error
                    // with no network response gives null, so no toast is shown.
                    showMessage =
                        if (statusCode == "null" || messages == "null") null else "statusCode:$statusCode, messages:$messages"
                }
            }

            // The caller's tag prefixes the log line when given; otherwise the url does.
            val log: String =
                tag?.let {
                    "$tag error:$error, statusCode:$statusCode, messages:$messages"
                } ?: "$url error:$error, statusCode:$statusCode, messages:$messages"

            if (showToast && showMessage != null) {
                Toast.makeText(
                    SecureCommApplication.getContext(),
                    showMessage,
                    Toast.LENGTH_LONG
                ).show()
            }
            // The line is logged under this class's TAG, with the caller's tag only inside the
            // text.
            Log.d(TAG, log)
        }

        /**
         * Resolves to "ToolsKt".
         */
        val TAG: String = ToolsKt::class.simpleName!!

        /**
         * Formats the integer part with grouping and appends the fraction
         * without trailing zeros, limited by maxDisplayCount.
         */
        fun getNumberText(amount: String, maxDisplayCount: Int): String {
            // Any exception while formatting yields an empty string.
            return try {
                val indexOfDec = amount.indexOf('.');
                val integerRegion = if (indexOfDec >= 0) amount.substring(0, indexOfDec) else amount
                val integerRegionCount = integerRegion.length
                // The integer part holds no dot. An empty part, as in ".5", fails to parse and
                // becomes "0".
                var showValue = getCurrencyFormatString(integerRegion)
                // When the integer part already has maxDisplayCount or more characters, the
                // fraction is dropped.
                if (indexOfDec > -1 && integerRegionCount < maxDisplayCount) {
                    var valueStr = amount.substring(indexOfDec)
                    // For "12345.6700" with maxDisplayCount 8: valueStr is ".6700", maxValueRegion
                    // is 4 (dot plus three digits), length starts at 3, the scan back skips index
                    // 3 ('0') and stops at index 2 ('7'), and the result is "12,345.67".
                    var maxValueRegion = maxDisplayCount + 1 - integerRegionCount
                    var length = valueStr.length.coerceAtMost(maxValueRegion) - 1
                    // If every fraction digit is zero, the scan stops on the dot at index 0,
                    // leaving ".", which the length check below drops.
                    length = (0..length).reversed().firstOrNull {
                        valueStr[it] != '0'
                    } ?: length
                    valueStr = valueStr.substring(0, (length + 1).coerceAtMost(maxValueRegion))
                    if (valueStr.length > 1) {
                        showValue += valueStr
                    }
                }
                showValue
            } catch (ignored: Exception) {
                ""
            }
        }

        /**
         * Formats a price with grouping separators, rounding down to two decimals.
         */
        fun getCurrencyFormatString(price: String): String {
            // Input that does not parse as a number shows as "0".
            var showPrice = "0"
            val bigDecimal = price.toBigDecimalOrNull()
            if (bigDecimal != null) {
                // The pattern groups thousands and shows at most two fraction digits without
                // trailing zeros. RoundingMode.DOWN truncates toward zero, so "1234.567" becomes
                // "1,234.56".
                val decriceformat = DecimalFormat("#,###.##")
                decriceformat.roundingMode = RoundingMode.DOWN
                decriceformat.format(bigDecimal)?.let { showPrice = it }
            }
            return showPrice
        }

        /**
         * Picks a smaller title text size for longer balance amounts.
         */
        fun getPayTitleTextSize(balanceAmount: String, resources: Resources): Float {
            val textSize: Float
            // Longer strings are checked first. For example, length 21 takes design_font_24, and
            // 13 characters or fewer take design_font_36.
            if (balanceAmount.length > 22) {
                textSize = resources.getDimension(R.dimen.design_font_20)
            } else if (balanceAmount.length > 20) {
                textSize = resources.getDimension(R.dimen.design_font_24)
            } else if (balanceAmount.length > 16) {
                textSize = resources.getDimension(R.dimen.design_font_28)
            } else if (balanceAmount.length > 13) {
                textSize = resources.getDimension(R.dimen.design_font_32)
            } else {
                textSize = resources.getDimension(R.dimen.design_font_36)
            }

            return textSize
        }

        /**
         * get VolleyError status code
         */
        fun getVolleyErrorStatus(error: VolleyError): String {
            // Returns the text "null" when the error has no network response.
            var statusCode = "null"
            if (error.networkResponse != null) {
                try {
                    statusCode = error.networkResponse.statusCode.toString()
                } catch (e: Exception) {

                }
            }
            return statusCode
        }

        /**
         * get VolleyError error message
         */
        fun getVolleyErrorMessage(error: VolleyError): String {
            var showMessage = "null"
            if (error.networkResponse != null) {
                try {
                    // The text "null" is kept when the body is not JSON or has no "message".
                    showMessage = JSONObject(
                        String(
                            error.networkResponse.data,
                            Charsets.UTF_8
                        )
                    ).getString("message")
                } catch (e: Exception) {

                }
            }
            return showMessage
        }
    }
}
