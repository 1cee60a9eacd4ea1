/*
 * Holds one festival entry parsed from JSON. The secondary constructor reads each number with
 * optLong, so a missing key gives 0L, and builds both list fields through stringList.
 */
package com.cymevia.securecomm.db.data

import org.json.JSONObject

data class FestivalData(
    val id: Long,
    val startTime: Long,
    val endTime: Long,
    val fileUrls: ArrayList<String>,
    val modificationTime: Long,
    val keywords: ArrayList<String>
) {
    constructor(jsonObject: JSONObject) : this(
        jsonObject.optLong("id"),
        jsonObject.optLong("startTime"),
        jsonObject.optLong("endTime"),
        stringList(jsonObject, "fileUrls"),
        jsonObject.optLong("modificationTime"),
        stringList(jsonObject, "keywords")
    )

    companion object {
        private fun stringList(jsonObject: JSONObject, name: String): ArrayList<String> {
            val list = ArrayList<String>()
            try {
                val array = jsonObject.optJSONArray(name)
                if (array != null) {
                    for (i in 0 until array.length()) {
                        // A non-string element throws ClassCastException, which the catch
                        // swallows, leaving only the elements added before it.
                        list.add(array.get(i) as String)
                    }
                }
            } catch (e: Exception) {
            }
            return list
        }
    }
}
