/*
 * Holds six account status flags and makes them Parcelable by writing each flag as one int, 1 for
 * true and 0 for false, in declaration order. createFromParcel reads six ints back in that same
 * order and passes them to the constructor by position. Reordering, adding or removing a flag
 * means changing writeToParcel and createFromParcel together, or the values land in the wrong
 * fields.
 */
package com.cymevia.securecomm.ui2.pay.data

import android.os.Parcel
import android.os.Parcelable

data class UserState(
    var activeEmail: Boolean = false,
    var activePhone: Boolean = false,
    var activePassword: Boolean = false,
    var active2fa: Boolean = false,//authorization2FA
    var hasAlreadySignup: Boolean = false,
    var walletSwitch: Boolean = false
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UserState> {
            // Any nonzero int reads as true, so only the order of the reads matters.
            override fun createFromParcel(parcel: Parcel) =
                UserState(
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0
                )

            override fun newArray(size: Int): Array<UserState?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int = 0
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (activeEmail) 1 else 0)
        out.writeInt(if (activePhone) 1 else 0)
        out.writeInt(if (activePassword) 1 else 0)
        out.writeInt(if (active2fa) 1 else 0)
        out.writeInt(if (hasAlreadySignup) 1 else 0)
        out.writeInt(if (walletSwitch) 1 else 0)
    }
}
