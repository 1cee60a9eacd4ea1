/*
 * Holds the account string it is built with and a private log tag.
 */
package com.cymevia.securecomm.ui2.pay

class PayDataModel(
    val account: String
) {
    private val TAG = PayDataModel::class.java.simpleName
}
