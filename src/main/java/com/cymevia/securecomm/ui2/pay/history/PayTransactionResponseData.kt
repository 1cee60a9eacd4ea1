/*
 * Holds one page of transaction history: its index, the total page count and that page's
 * transactions.
 */
package com.cymevia.securecomm.ui2.pay.history

import java.util.ArrayList

data class PayTransactionResponseData(
    val pageIndex: Int,
    val pageTotal: Int,
    val transactions: ArrayList<PayTransactionData>
)
