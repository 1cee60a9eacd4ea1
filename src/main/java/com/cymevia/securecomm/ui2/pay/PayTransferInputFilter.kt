package com.cymevia.securecomm.ui2.pay

import android.text.InputFilter
import android.text.Spanned

/**
 * Input filter of the transfer amount field: only digits and one decimal point, at most
 * [maxDecimalPlaces] digits after the point, and a leading point becomes "0.".
 */
class PayTransferInputFilter(private val maxDecimalPlaces: Int = 18) : InputFilter {

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val inserted = source.subSequence(start, end).toString()
        val result = StringBuilder(dest).replace(dstart, dend, inserted).toString()
        if (result.isEmpty()) {
            return null
        }
        if (result == ".") {
            return "0."
        }
        if (!result.all { it.isDigit() || it == '.' } || result.count { it == '.' } > 1) {
            return ""
        }
        val pointIndex = result.indexOf('.')
        if (pointIndex >= 0 && result.length - pointIndex - 1 > maxDecimalPlaces) {
            return ""
        }
        return null
    }
}
