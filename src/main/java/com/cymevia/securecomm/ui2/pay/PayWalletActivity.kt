/*
 * Shows the wallet's total balance and a list of tokens, and routes the user to the receive,
 * history, token-detail, settings and transfer screens. The view model's payAssetsInfo observer
 * fills the balance text and the adapter, and it also stores the token list in currentTokens. Each
 * transfer intent takes its first token as the default. onResume asks the view model for a fresh
 * balance, and the result arrives through that observer. The transfer bottom sheet leads either to
 * the contact picker and then an internal transfer, or straight to an external transfer. Both
 * kinds of transfer return through one launcher, which shows a success dialog.
 */
package com.cymevia.securecomm.ui2.pay

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.databinding.ActivityPayWalletBinding
import com.cymevia.securecomm.db.data.Contact
import com.cymevia.securecomm.ui.util.FunctionViewUtil
import com.cymevia.securecomm.ui.util.Log
import com.cymevia.securecomm.ui.util.SyncTimeUtil
import com.cymevia.securecomm.ui2.pay.history.PayHistoryActivity
import com.cymevia.securecomm.ui2.pay.login.WalletSettingsActivity
import com.cymevia.securecomm.ui2.view.BaseActivity
import com.cymevia.securecomm.ui2.view.PickContactActivity
import com.cymevia.securecomm.ui2.view.util.Tools
import java.util.ArrayList

class PayWalletActivity : BaseActivity() {
    lateinit var binding: ActivityPayWalletBinding

    lateinit var payViewModel : PayViewModel

    lateinit var payTokenAdapter: PayAssetsListAdapter

    private var bottomSheetDialog: BottomSheetDialog? = null

    private var actionBar: ActionBar? = null

    private var behavior: BottomSheetBehavior<View>? = null

    /**
     * Holds the last non-null token list the observer delivered, and stays null until then. If a
     * transfer starts before data arrives, or the list is empty, the intent carries no
     * PARAM_CURRENT_TOKEN extra.
     */
    private var currentTokens: ArrayList<PayAssetsEntity.PayAssetsToken>? = null

    /**
     * Any RESULT_OK from wallet settings closes this screen as well, while other result codes
     * leave it open.
     */
    private val startWalletSettingForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            finish()
        }
    }

    /**
     * If the picker returns no "PARAM_CONTACT", goInternalTransferActivity receives null and
     * launches nothing.
     */
    private val startPickerContactForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val data: Intent? = result.data
            goInternalTransferActivity(data?.getParcelableExtra("PARAM_CONTACT"))
        }
    }

    /**
     * Internal and external transfers both report here. Only a RESULT_OK that carries
     * PAY_ACTION_TRANSFER_SUCCESS does anything, and any other or missing action is ignored.
     */
    private val startTransferForResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            val data: Intent? = result.data
            when(data?.getStringExtra("PAY_ACTION")) {
                "PAY_ACTION_TRANSFER_SUCCESS" -> {
                    Log.d(TAG, "PAY_ACTION_TRANSFER_SUCCESS")
                    showTransferSuccessfulDialog()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The order matters: setupObservers calls into payTokenAdapter, so initComponent must
        // create the adapter first, and the view model must already exist before observers attach.
        payViewModel = SecureCommApplication.getInstance().appContainer.getPayViewModel(account)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_pay_wallet)
        initToolbar()
        initComponent()
        setupObservers()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_wallet_settings, menu)
        val menuItem = menu!!.findItem(R.id.action_wallet_settings)
        menuItem.setIcon(R.drawable.ic_icon_tab_setting_outlined)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_wallet_settings) {
            val intent = Intent(this, WalletSettingsActivity::class.java)
            // Launched through the result launcher rather than startActivity, so a RESULT_OK from
            // settings finishes this activity.
            startWalletSettingForResult.launch(intent)
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out)
        }
        return super.onOptionsItemSelected(item)
    }

    private fun initToolbar() {
        setSupportActionBar(binding.toolbar)
        actionBar = supportActionBar
        actionBar?.apply {
            title = getString(R.string.pay_wallet)
            setDisplayShowHomeEnabled(false)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        Tools.setSystemBarColor(this, R.color.transparent)
    }

    private fun initComponent() {
        val bottomSheet = binding.bottomSheet
        // Kept so showTransferSheetDialog can collapse the on-page sheet before opening its
        // dialog.
        behavior = BottomSheetBehavior.from(bottomSheet)

        // Starts empty, and rows appear only once updatePayWalletData passes data from the
        // observer.
        payTokenAdapter  = PayAssetsListAdapter(
            this@PayWalletActivity,
            ArrayList<PayAssetsEntity.PayAssetsToken>()
        )

        payTokenAdapter.setOnItemClickListener(object : PayAssetsListAdapter.OnItemClickListener {
            override fun onItemClick(view: View?, token: PayAssetsEntity.PayAssetsToken?, pos: Int) {
                Log.d(TAG, "payToken onclick: " + token)
                // A null token is ignored, and otherwise its name, which may be null, is sent as
                // PAY_TOKEN_NAME.
                token?.let {
                    goTokenHistoryDetailPage(it.name)
                }
            }
        })

        binding.payAssetsRecyclerView.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@PayWalletActivity)
            adapter = payTokenAdapter
        }

        binding.payActions.payTransferLayout.setOnClickListener {
            showTransferSheetDialog()
        }

        binding.payActions.payReceiveLayout.setOnClickListener {
            goActivity(Intent(this@PayWalletActivity, PayReceiveActivity::class.java))
        }

        binding.payActions.payHistoryLayout.setOnClickListener {
            goActivity(Intent(this@PayWalletActivity, PayHistoryActivity::class.java))
        }
    }

    private fun goTokenHistoryDetailPage(tokenName: String?) {
        val intent = Intent(this, PayTokenDetailActivity::class.java)
        intent.putExtra("PAY_TOKEN_NAME",  tokenName )
        startActivity(intent)
    }

    private fun setupObservers() {
        // Bound to this activity's lifecycle, and each emission overwrites the balance text and
        // replaces the list.
        payViewModel.payAssetsInfo.observe(this, {
            updatePayWalletData(it)
        })
    }

    private fun updatePayWalletData(payAssetsInfo: PayAssetsEntity.PayAssetsInfo?) {
        // If payAssetsInfo is null, the balance text is set to null. The token list and
        // currentTokens keep their previous values, because the block below runs only when tokens
        // is non-null.
        binding.payTotalAssets.payTotalAssetsAmount.text = payAssetsInfo?.usdBalance
        payAssetsInfo?.tokens?.apply {
            this.let {
                // The adapter gets a copy made by toList(), while currentTokens keeps a reference
                // to the same ArrayList.
                payTokenAdapter.setData(it.toList())
                currentTokens = this
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including a return from a transfer or settings, so the balance is
        // requested again. The new value reaches the UI later through the observer.
        payViewModel.apply { this.getPayBalance() }

        // The time shown comes from SyncTimeUtil when the screen resumes. It is set before the
        // balance request above completes.
        val lastUpdateAtStr = getString(R.string.pay_last_update_at, Tools.getCustomizeTimeDisplay(SyncTimeUtil.getTime()))
        binding.payTotalAssets.payTotalAssetsDate.text = lastUpdateAtStr
    }

    private fun showTransferSheetDialog() {
        // Collapses the on-page sheet whenever the transfer dialog opens, so it is never left
        // expanded under the dialog.
        if (behavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
            behavior?.setState(BottomSheetBehavior.STATE_COLLAPSED)
        }

        val layoutInflater = layoutInflater
        // A new view is inflated on each call with no parent, because the dialog created below
        // becomes its owner.
        val inflatedLayout = layoutInflater.inflate(R.layout.pay_transfer_sheet, null)
        inflatedLayout.findViewById<View>(R.id.transferToFriendLayout).setOnClickListener {
            actionTransferToFriend()
            // The next screen is launched first and the dialog is dismissed after, and its dismiss
            // listener then clears bottomSheetDialog.
            bottomSheetDialog?.dismiss()
        }

        inflatedLayout.findViewById<View>(R.id.transferLayout).setOnClickListener {
            actionTransfer()
            bottomSheetDialog?.dismiss()
        }

        inflatedLayout.findViewById<View>(R.id.cancelFrameLayout).setOnClickListener { bottomSheetDialog?.dismiss() }

        bottomSheetDialog = BottomSheetDialog(this).apply {
            this.setContentView(inflatedLayout)
            this.window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

            this.show()
            // Resets the field to null once the dialog closes, so later ?.dismiss() calls do
            // nothing until a new dialog is built.
            this.setOnDismissListener {
                bottomSheetDialog = null
            }
        }
    }

    private fun actionTransferToFriend() {
        // action Transfer
        goPickerContactActivity()
    }

    private fun goPickerContactActivity() {
        val intent = Intent(this@PayWalletActivity, PickContactActivity::class.java)

        val bundle = Bundle()
        // The picker type travels as a Serializable inside a Bundle, and the picker's result comes
        // back to startPickerContactForResult.
        bundle.putSerializable("PARAM_PICKER_TYPE", PickContactActivity.PickerType.PayTransfer)
        intent.putExtras(bundle)

        startPickerContactForResult.launch(intent)
    }

    private fun actionTransfer() {
        // action External transfer
        goOutsideTransferActivity()
    }

    private fun goOutsideTransferActivity() {
        val intent = Intent(this@PayWalletActivity, PayTransferActivity::class.java)
        // An external transfer carries no contact, only the transfer type and, if any are loaded,
        // the first token as the default.
        intent.putExtra("PAY_TRANSFER_TYPE", "PAY_EXTERNAL_TRANSFER")
        currentTokens?.let {
            if (it.isNotEmpty()) {
                intent.putExtra("PARAM_CURRENT_TOKEN", it[0])
            }
        }

        startTransferForResult.launch(intent)
    }

    private fun goInternalTransferActivity(contact: Contact?) {
        val intent = Intent(this@PayWalletActivity, PayTransferActivity::class.java)
        // If the contact is null, no extras are added and no transfer screen opens.
        contact?.apply {
            intent.putExtra("PARAM_CONTACT", contact)
            intent.putExtra("PAY_TRANSFER_TYPE", "PAY_INTERNAL_TRANSFER")
            currentTokens?.let {
                if (it.isNotEmpty()) {
                    intent.putExtra("PARAM_CURRENT_TOKEN", it[0])
                }
            }
            startTransferForResult.launch(intent)
        }
    }

    private fun showTransferSuccessfulDialog() {
        // The dialog's button hides the dialog and then opens the payment history.
        FunctionViewUtil.getInstance().showPayTransferSuccessDialog(this,
            View.OnClickListener {
                FunctionViewUtil.getInstance().hideDialog()
                goActivity(Intent(this, PayHistoryActivity::class.java))
            })
    }

    companion object {
        val TAG = PayWalletActivity::class.java.simpleName
    }
}
