/*
 * Holds one payment history entry, built either from a JSON object or from a Parcel, so it can be
 * passed between Android components as an Intent extra. The JSON constructor uses optString and
 * optLong, so a missing key becomes an empty string or 0 instead of throwing. writeToParcel and
 * CREATOR must handle the fields in the same order, with dateTimestamp as the one long value in
 * ninth place.
 */
package com.cymevia.securecomm.ui2.pay.history

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

/**
 * amount is the only mutable property, and the data class builds equals, hashCode and copy from
 * all thirteen constructor properties.
 */
data class PayTransactionData(
    val id: String,
    val type: String, //充值（deposit）、提现（withdrawal）、接收（transferIn）
    val hash: String,
    var amount: String,
    val fee: String,
    val address: String,
    val status: String, //completed,processing
    val date: String,
    val dateTimestamp: Long,
    val token: String,
    val subTitle: String,
    val network: String,
    val unit: String
) : Parcelable {

    constructor(jsonObject: JSONObject) : this(
        jsonObject.optString("id"),
        jsonObject.optString("type"),
        jsonObject.optString("hash"),
        jsonObject.optString("amount"),
        jsonObject.optString("fee"),
        jsonObject.optString("address"),
        jsonObject.optString("status"),
        jsonObject.optString("date"),
        jsonObject.optLong("dateTimestamp"),
        jsonObject.optString("token"),
        jsonObject.optString("subTitle"),
        jsonObject.optString("network"),
        jsonObject.optString("unit")
    )

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * This write order is the read order in createFromParcel, so adding, removing or moving a
     * field needs the same change in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(type)
        parcel.writeString(hash)
        parcel.writeString(amount)
        parcel.writeString(fee)
        parcel.writeString(address)
        parcel.writeString(status)
        parcel.writeString(date)
        parcel.writeLong(dateTimestamp)
        parcel.writeString(token)
        parcel.writeString(subTitle)
        parcel.writeString(network)
        parcel.writeString(unit)
    }

    companion object CREATOR : Parcelable.Creator<PayTransactionData> {
        override fun createFromParcel(parcel: Parcel): PayTransactionData {
            // Each string read is asserted non-null. A parcel written by writeToParcel holds only
            // non-null strings and reads back fully, but a null string in any other parcel throws
            // NullPointerException.
            return PayTransactionData(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<PayTransactionData?> {
            return arrayOfNulls(size)
        }
    }

}
