/*
 * Reads strings, arrays, integers, booleans and colors by resource id from the held Context's
 * resources; an unknown id throws Resources.NotFoundException.
 */
package com.cymevia.securecomm.ui2.mvvm

import android.content.Context
import androidx.core.content.ContextCompat

/**
 *
 * 获取字符串等资源时将Context封装成ResourceProvider
 *
 * */
class ResourceProvider(val mContext: Context) {
    fun getString(resourceIdentifier: Int, vararg arguments: Any): String {
        // Formatting is applied only when arguments are given; with none the stored text is
        // returned as is.
        return if (arguments.isNotEmpty()) {
            mContext.resources.getString(resourceIdentifier, *arguments)
        } else mContext.resources.getString(resourceIdentifier)
    }

    fun getStringArray(resourceIdentifier: Int): Array<String> {
        return mContext.resources.getStringArray(resourceIdentifier)
    }

    fun getInteger(resourceIdentifier: Int): Int {
        return mContext.resources.getInteger(resourceIdentifier)
    }

    fun getIntegerArray(resourceIdentifier: Int): Array<Int> {
        // The primitive IntArray is converted to a boxed Array<Int>.
        return mContext.resources.getIntArray(resourceIdentifier).toTypedArray()
    }

    fun getBoolean(resourceIdentifier: Int): Boolean {
        return mContext.resources.getBoolean(resourceIdentifier)
    }

    fun getColor(resourceIdentifier: Int): Int {
        // ContextCompat chooses the color lookup that suits the device's API level.
        return ContextCompat.getColor(mContext, resourceIdentifier)
    }
}
