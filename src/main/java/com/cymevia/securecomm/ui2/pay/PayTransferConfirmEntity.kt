/*
 * Holds the twelve display strings of a pay transfer confirmation and makes them a Parcelable, so
 * the whole set can be written to an Android Parcel and rebuilt from it. writeToParcel and the
 * CREATOR's createFromParcel work as a pair by position: the fields are written and read in the
 * same fixed order.
 */
package com.cymevia.securecomm.ui2.pay

import android.os.Parcel
import android.os.Parcelable

class PayTransferConfirmEntity {

    companion object

    /**
     * Every value is a non-null String, including amounts, fees and balances, so nothing here
     * parses or formats numbers.
     */
    data class PayTransferConfirm(
        val payeeDisplayName: String,
        val payeeAccountName: String,
        val tokenName: String,
        val tokenSubtitle: String,
        val tokenNetwork: String,
        val transferAmount: String,
        val transferAmountUsd: String,
        val handlingFee: String,
        val handlingFeeUsd: String,
        val balanceResult: String,
        val receivedAmount: String,
        val receivedUsdAmount: String,
        ): Parcelable {
        /**
         * Returns 0 because no field holds a file descriptor.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Writes the fields in constructor order. createFromParcel reads them back by position, so
         * adding, removing or reordering a field needs the same change in both methods.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeString(payeeDisplayName)
            out.writeString(payeeAccountName)
            out.writeString(tokenName)
            out.writeString(tokenSubtitle)
            out.writeString(tokenNetwork)
            out.writeString(transferAmount)
            out.writeString(transferAmountUsd)
            out.writeString(handlingFee)
            out.writeString(handlingFeeUsd)
            out.writeString(balanceResult)
            out.writeString(receivedAmount)
            out.writeString(receivedUsdAmount)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<PayTransferConfirm> =
                object : Parcelable.Creator<PayTransferConfirm> {
                    // Reads twelve strings in the order they were written. Each !! throws a
                    // NullPointerException if a read returns null, for example when the parcel
                    // holds fewer strings than expected.
                    override fun createFromParcel(parcel: Parcel): PayTransferConfirm {
                        return PayTransferConfirm(
                            parcel.readString()!!,
                            parcel.readString()!!,
                            parcel.readString()!!,
                            parcel.readString()!!,
                            parcel.readString()!!,
                            parcel.readString()!!,
                            parcel.readString()!!,
                            parcel.readString()!!,
                            parcel.readString()!!,
                            parcel.readString()!!,
                            parcel.readString()!!,
                            parcel.readString()!!,
                        )
                    }

                    override fun newArray(size: Int): Array<PayTransferConfirm?> {
                        return arrayOfNulls(size)
                    }
                }
        }
    }
}
