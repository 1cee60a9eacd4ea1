/*
 * Shows the details of one payment transaction, received as an Intent extra under
 * PARAM_TRANSACTION_DATA. onCreate inflates the view binding and sets up the toolbar, then reads
 * the extra. If the extra is missing, it shows an error toast and leaves the views unfilled;
 * otherwise loadData fills them. loadData chooses labels by transaction type: deposits and
 * withdrawals show a copyable address, and other types treat the address as an account ID and show
 * a contact name from getOrCreateContact. The status value sets the colour of both the status text
 * and the status dot.
 */
package com.cymevia.securecomm.ui2.pay.history

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat

import com.cymevia.securecomm.R
import com.cymevia.securecomm.databinding.ActivityPayTransactionDetailBinding
import com.cymevia.securecomm.db.SecureCommDBManager
import com.cymevia.securecomm.db.data.Contact
import com.cymevia.securecomm.mqtt.MqttClientManager
import com.cymevia.securecomm.mqtt.data.GlobalData
import com.cymevia.securecomm.ui.util.PreferenceUtil
import com.cymevia.securecomm.ui2.view.BaseActivity
import com.cymevia.securecomm.ui2.view.util.Tools
import com.cymevia.securecomm.ui2.view.util.ToolsKt.Companion.getNumberText

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Locale

class PayTransactionDetailActivity : BaseActivity() {

    lateinit var binding: ActivityPayTransactionDetailBinding

    private var actionBar: ActionBar? = null

    var mTransactionData: PayTransactionData? = null
    /**
     * Formats dateTimestamp as epoch milliseconds into year/month/day and 24-hour time, using the
     * device's default locale.
     */
    var mDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPayTransactionDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initToolbar()
        initComponent()
        // The extra is rebuilt through PayTransactionData.CREATOR, and a missing key gives null.
        mTransactionData = intent.getParcelableExtra<PayTransactionData>(PARAM_TRANSACTION_DATA)
        if (mTransactionData == null) {
            showErrorToast()
            return
        }

        loadData(mTransactionData!!)
    }

    private fun loadData(transactionData: PayTransactionData) {
        binding.statusText.text = transactionData.status
        // deposit and transferIn both show the receive label, while withdrawal and any other or
        // empty type show the transfer label.
        binding.typeText.text = if (transactionData.type == "deposit") {
            getString(R.string.text_receive)
        } else if (transactionData.type == "transferIn") {
            getString(R.string.text_receive)
        } else {
            getString(R.string.text_transfer)
        }
        // Only deposit and withdrawal show an address with a copy icon, and tapping the text
        // copies the full address.
        if (transactionData.type == "deposit" || transactionData.type == "withdrawal") {
            binding.addressTitleText.text = getString(R.string.text_address)
            binding.addressText.text = transactionData.address
            binding.addressText.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_icon_sign_copy,
                0
            )
            binding.addressText.setOnClickListener {
                Tools.copyText(this, "", transactionData.address)
            }
        } else {
            // Other types treat address as an account name: the current account shows its stored
            // nickname, and any other account shows its contact display name, both followed by the
            // ID in parentheses.
            binding.addressTitleText.text = getString(R.string.btn_string_contact)
            binding.addressText.text =
                if (transactionData.address == account) PreferenceUtil.getInstance()
                    .getNickName(transactionData.address) + " (ID:" + transactionData.address + ")" else
                    getOrCreateContact(transactionData.address).getNameForDisplay() + " (ID:" + transactionData.address + ")"

            // This clears the copy icon, and no copy click listener is set in this branch.
            binding.addressText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        // Amount and fee both go through getNumberText with 36, and then the unit is appended.
        binding.amountText.text =
            getNumberText(transactionData.amount, 36) + " " + transactionData.unit
        binding.tokenText.text = transactionData.network
        binding.dateText.text = mDateFormat.format(transactionData.dateTimestamp)
        binding.feeText.text = getNumberText(transactionData.fee, 36) + " " + transactionData.unit
        binding.transactionIdText.text = transactionData.id
        binding.transactionIdText.setOnClickListener {
            Tools.copyText(this, "", transactionData.id)
        }

        // The net amount is amount minus fee in exact decimal arithmetic, for example "10.5" minus
        // "0.5" gives "10.0". An empty or non-numeric string in either field makes the BigDecimal
        // constructor throw NumberFormatException.
        val realTransTokenAmount = BigDecimal(transactionData.amount).subtract(BigDecimal(transactionData.fee)).toString()
        binding.payTransactionInfo.payTransAmount.text = getNumberText(realTransTokenAmount, 36) + " " + transactionData.unit
        binding.payTransactionInfo.payTransUsdAmount.visibility = View.GONE

        // completed and processing each get their own colour, and any other status, including
        // empty, gets the failed red.
        val color = when (transactionData.status) {
            "completed" ->
                ContextCompat.getColor(this, R.color.colorPrimary)

            "processing" ->
                ContextCompat.getColor(this, R.color.color_FB9700)

            else -> {
                ContextCompat.getColor(this, R.color.colorRedFailed)
            }
        }

        binding.statusText.setTextColor(color)
        binding.statusDot.setCardBackgroundColor(color)
    }

    /**
     * For the current account, this returns the self contact. Otherwise it uses the contact cached
     * in GlobalData, and if there is none, it adds one to the database with contactName as both
     * names and asks MqttClientManager to fetch that user's profile from the API.
     */
    private fun getOrCreateContact(contactName: String?): Contact {
        if (contactName == account) {
            return Tools.getSelfContact(account)
        }

        var contact = GlobalData.getInstance(account).getContact(contactName)
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account)
                .addContact(contactName, contactName, "", 0L, false, false)
            if (contactName != account) {
                MqttClientManager.getInstance(account)
                    .getUserProfileFromAPI(contact.getAccountName())
            }
        }

        return contact
    }

    /**
     * Sets the title and shows the up arrow without the home icon, and makes the system bar
     * transparent.
     */
    private fun initToolbar() {
        setSupportActionBar(binding.toolbar)
        actionBar = supportActionBar
        actionBar?.let {
            it.title = getString(R.string.title_transaction_details)
            it.setDisplayShowHomeEnabled(false)
            it.setHomeButtonEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
        }
        Tools.setSystemBarColor(this, R.color.transparent)
    }

    private fun initComponent() {

    }

    companion object {
        val TAG = PayTransactionDetailActivity::class.java.simpleName
        /**
         * Intent extra key under which the sender must put a PayTransactionData.
         */
        const val PARAM_TRANSACTION_DATA = "PARAM_TRANSACTION_DATA"
    }
}
