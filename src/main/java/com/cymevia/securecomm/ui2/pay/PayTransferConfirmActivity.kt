/*
 * Shows a pending token transfer and carries it out after the user enters a verification code. The
 * transfer details and the transfer type come in through the intent in onCreate, and both the
 * screen text and the transfer call read them later. Pressing confirm opens
 * VerifyAuthCodeActivity, and the code it returns is passed to transferExternal or
 * transferToFriend on the view model. The view model's status LiveData then ends the flow: success
 * returns RESULT_OK and finishes, while failure shows an error for two seconds before the status
 * is reset.
 */
package com.cymevia.securecomm.ui2.pay

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.databinding.DataBindingUtil
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.databinding.ActivityPayTransferConfirmBinding
import com.cymevia.securecomm.ui.util.Log
import com.cymevia.securecomm.ui.util.SyncTimeUtil
import com.cymevia.securecomm.ui2.pay.PayViewModel.PayTransferStatus.PayTransferFailed
import com.cymevia.securecomm.ui2.pay.PayViewModel.PayTransferStatus.PayTransferNone
import com.cymevia.securecomm.ui2.pay.PayViewModel.PayTransferStatus.PayTransferSuccess
import com.cymevia.securecomm.ui2.pay.login.VerifyAuthCodeActivity
import com.cymevia.securecomm.ui2.view.BaseActivity
import com.cymevia.securecomm.ui2.view.util.Tools
import com.cymevia.securecomm.ui2.view.util.ToolsKt
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

class PayTransferConfirmActivity : BaseActivity() {
    companion object {
        val TAG: String = PayTransferConfirmActivity::class.java.simpleName
    }

    /**
     * Registered as a property initializer so the launcher exists before the activity reaches
     * STARTED, which registerForActivityResult requires.
     */
    val startForResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A cancelled verification, or a result without the code extra, does nothing and
            // leaves the user on this screen.
            result.data?.getStringExtra("PAY_VERIFY_CODE")?.let { verifyCode ->
                doTransferToFriend(verifyCode)
            }
        }
    }

    lateinit var binding: ActivityPayTransferConfirmBinding
    lateinit var payViewModel: PayViewModel
    lateinit var payTokenAdapter: PayAssetsListAdapter

    /**
     * Read once in onCreate; if the extra is missing, it stays null, the screen fields are never
     * filled and doTransferToFriend sends nothing.
     */
    private var payTransferConfirmData: PayTransferConfirmEntity.PayTransferConfirm? = null
    /**
     * Only "PAY_EXTERNAL_TRANSFER" and "PAY_INTERNAL_TRANSFER" are acted on; any other value shows
     * no payee and sends no transfer.
     */
    private var transferType: String? = null
    private var actionBar: ActionBar? = null

    /**
     * Holds the two-second reset timers so onDestroy can cancel any still pending.
     */
    private val disposables = CompositeDisposable()

    private var bottomSheetDialog: BottomSheetDialog? = null
    private lateinit var behavior: BottomSheetBehavior<View>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be assigned before setupObservers, which reads and observes its LiveData.
        payViewModel = SecureCommApplication.getInstance().appContainer.getPayViewModel(account)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_pay_transfer_confirm)

        payTransferConfirmData = intent.getParcelableExtra("PAY_TRANSFER_CONFIRM_DATA")
        transferType = intent.getStringExtra("PAY_TRANSFER_TYPE")

        Log.d(TAG, "payTransferConfirmData: ${payTransferConfirmData}")
        initToolbar()
        initComponent()
        setupObservers()
    }

    private fun initToolbar() {
        setSupportActionBar(binding.toolbar)
        actionBar = supportActionBar
        actionBar?.run {
            title = getString(R.string.title_pay_transfer_confirm)
            setDisplayShowHomeEnabled(false)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }
        Tools.setSystemBarColor(this, R.color.transparent)
    }

    private fun initComponent() {
        behavior = BottomSheetBehavior.from<View>(binding.bottomSheet)

        binding.payTransferConfirmBottomInfo.payTransferConfirmBtn.setOnClickListener {
            goAuthCodeActivity()
        }

        binding.payInvalidVerifyLayout.invalidCloseBtn.setOnClickListener {
            binding.payInvalidVerifyLayout.payInvalidVerifyLayout.visibility = View.GONE
        }
    }

    private fun doTransferToFriend(verifyCode: String) {
        val address = payTransferConfirmData?.payeeAccountName
        val amount = payTransferConfirmData?.transferAmount
        val token = payTransferConfirmData?.tokenName

        Log.d(TAG, "doTransferToFriend, address: ${address}, mount: ${amount}, token: ${token}")

        // If any of the three fields is null, no call is made and no error is shown.
        if (address != null && amount != null && token != null) {
            if (transferType == "PAY_EXTERNAL_TRANSFER") {
                payViewModel.transferExternal(address, amount, token, verifyCode)
            } else if (transferType == "PAY_INTERNAL_TRANSFER") {
                payViewModel.transferToFriend(address, amount, token, verifyCode)
            }
        }
    }

    private fun setupObservers() {
        // Setting None before observing means the new observer first receives None rather than any
        // Success or Failed value already held. A held Success would otherwise finish this screen
        // at once.
        payViewModel.currentPayTransferStatus.value = PayTransferNone
        binding.payInvalidVerifyLayout.invalidLayoutTxt.setText("")

        payViewModel.currentPayTransferStatus.observe(this, { status ->
            if (status == PayTransferSuccess) {
                binding.payInvalidVerifyLayout.payInvalidVerifyLayout.visibility = View.GONE

                val data = Intent()
                data.putExtra("PAY_ACTION", "PAY_ACTION_TRANSFER_SUCCESS")
                setResult(Activity.RESULT_OK, data)
                finish()
            } else if (status == PayTransferFailed) {
                // If the failure has no message text, a toast is shown instead of the inline error
                // layout.
                if (payViewModel.currentPayTransferFailedMessage.value.isNullOrEmpty()) {
                    showErrorToast()
                } else {
                    binding.payInvalidVerifyLayout.invalidLayoutTxt.text = payViewModel.currentPayTransferFailedMessage.value
                    binding.payInvalidVerifyLayout.payInvalidVerifyLayout.visibility = View.VISIBLE
                }

                // Reset the status after two seconds
                disposables.add(Observable.timer(2000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        payViewModel.currentPayTransferStatus.value = PayTransferNone
                    }, { e ->
                        e.printStackTrace()
                    }))
            } else {
                binding.payInvalidVerifyLayout.payInvalidVerifyLayout.visibility = View.GONE
            }
        })

        // Shows the progress dialog while the view model reports loading and hides it when loading
        // ends.
        payViewModel.isLoading.observe(this, { isLoading ->
            if (isLoading) {
                showProgressDialog()
            } else {
                hideProgressDialog()
            }
        })
    }

    /**
     * Refreshes the details on each resume, including the return from the verification screen, so
     * the displayed date is renewed each time.
     */
    override fun onResume() {
        super.onResume()

        updatePayTransferConfirmUI()
    }

    override fun onDestroy() {
        // Disposing first stops a pending reset from writing to the view model after this screen
        // is gone.
        disposables.dispose()
        super.onDestroy()
    }

    /**
     * Fills both the transaction panel and the overview panel from the intent data and does
     * nothing if that data is null.
     */
    private fun updatePayTransferConfirmUI() {
        val confirmInfo = payTransferConfirmData
        if (confirmInfo != null) {
            // For display name "D" and account name "A1", this gives "D (ID:A1)"; only internal
            // transfers use it.
            val payeeAccountInfo = "${confirmInfo.payeeDisplayName} (ID:${confirmInfo.payeeAccountName})"
            val tokenNetwork = confirmInfo.tokenNetwork
            val tradeAmount = "${confirmInfo.transferAmount} ${confirmInfo.tokenName}"
            val tradeUsdAmount = "≈${confirmInfo.transferAmountUsd} USD"
            // The date is the current synced time when the screen is shown, not a time taken from
            // the transfer data.
            val formattedDate = Tools.getDateTimeYMDHMSStr(SyncTimeUtil.getTime())
            val updateBalance = "${confirmInfo.balanceResult} ${confirmInfo.tokenName}"

            binding.payTransferConfirmTransactionInfo.payTokenName.text = confirmInfo.tokenName
            binding.payTransferConfirmTransactionInfo.payTransAmount.text = confirmInfo.transferAmount
            binding.payTransferConfirmTransactionInfo.payTokenNetwork.text = confirmInfo.tokenNetwork
            binding.payTransferConfirmTransactionInfo.payTransAmount.text = "${ToolsKt.getNumberText(confirmInfo.receivedAmount, 36)} ${confirmInfo.tokenName}"
            binding.payTransferConfirmTransactionInfo.payTransUsdAmount.text = "≈${ToolsKt.getNumberText(confirmInfo.receivedUsdAmount, 36)} USD"

            // External transfers show only the raw payee account name, while internal ones add the
            // display name.
            if (transferType == "PAY_EXTERNAL_TRANSFER") {
                binding.payTransferConfirmOverviewInfo.payTransferConfirmOverviewPayeeContent.text = confirmInfo.payeeAccountName
            } else if (transferType == "PAY_INTERNAL_TRANSFER") {
                binding.payTransferConfirmOverviewInfo.payTransferConfirmOverviewPayeeContent.text = payeeAccountInfo
            }
            binding.payTransferConfirmOverviewInfo.payTransferConfirmOverviewTokenNetworkContent.text = tokenNetwork
            binding.payTransferConfirmOverviewInfo.payTransferConfirmOverviewAmountContent1.text = tradeAmount
            binding.payTransferConfirmOverviewInfo.payTransferConfirmOverviewAmountContent2.text = tradeUsdAmount
            binding.payTransferConfirmOverviewInfo.payTransferConfirmOverviewTradeDateContent.text = formattedDate
            binding.payTransferConfirmOverviewInfo.payTransferConfirmOverviewFeeContent1.text = "${ToolsKt.getNumberText(confirmInfo.handlingFee, 36)} ${confirmInfo.tokenName}"
            binding.payTransferConfirmOverviewInfo.payTransferConfirmOverviewFeeContent2.text = "≈${ToolsKt.getNumberText(confirmInfo.handlingFeeUsd, 36)} USD"
            binding.payTransferConfirmOverviewInfo.payTransferConfirmOverviewBalanceContent2.text = updateBalance
        }
    }

    /**
     * The code entered on the verification screen comes back through startForResult, which then
     * starts the transfer.
     */
    private fun goAuthCodeActivity() {
        val intent = Intent(this, VerifyAuthCodeActivity::class.java)
        intent.putExtra("PARAM_MODE", 2)
        startForResult.launch(intent)
    }
}
