/*
 * Shows one pay token's balance and hosts a history fragment for it, with the token picked by the
 * name in the launching intent. onCreate reads that name before building the toolbar, the action
 * buttons and the fragment, and only then observes the shared PayViewModel's assets info. onResume
 * asks for a fresh balance, and each assets emission is scanned for the token with a matching
 * name, which becomes currentToken. currentToken is the parcelable extra handed to the receive,
 * history and transfer screens, so it is null until a matching emission has arrived. Transfers
 * start from a bottom sheet: the friend option goes through a contact picker to an internal
 * transfer, the other option goes straight to an external one, and a success result from either
 * opens a dialog leading to payment history.
 */
package com.cymevia.securecomm.ui2.pay

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.databinding.DataBindingUtil
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.databinding.ActivityPayTokenDetailBinding
import com.cymevia.securecomm.db.data.Contact
import com.cymevia.securecomm.ui.util.FunctionViewUtil
import com.cymevia.securecomm.ui.util.Log
import com.cymevia.securecomm.ui2.pay.history.PayHistoryActivity
import com.cymevia.securecomm.ui2.pay.history.PayHistoryTabFragment
import com.cymevia.securecomm.ui2.pay.login.WalletSettingsActivity
import com.cymevia.securecomm.ui2.view.BaseActivity
import com.cymevia.securecomm.ui2.view.PickContactActivity
import com.cymevia.securecomm.ui2.view.util.Tools
import com.cymevia.securecomm.ui2.view.util.ToolsKt

class PayTokenDetailActivity : BaseActivity(), PayHistoryTabFragment.OnActivityCallbackListener {
    /**
     * Used both as the toolbar title and as the key compared against each token name from the view
     * model.
     */
    private var tokenName: String? = null
    lateinit var binding: ActivityPayTokenDetailBinding
    lateinit var payViewModel: PayViewModel
    private var actionBar: ActionBar? = null
    /**
     * Set to the last token whose name equals tokenName; the launch extras pass it along even
     * while it is still null.
     */
    private var currentToken: PayAssetsEntity.PayAssetsToken? = null
    private var tokenHistoryFragment: PayHistoryTabFragment? = null
    private var behavior: BottomSheetBehavior<View>? = null
    private var bottomSheetDialog: BottomSheetDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be assigned before setupObservers runs, because the observer is attached to this
        // instance.
        payViewModel = SecureCommApplication.getInstance().appContainer.getPayViewModel(account)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_pay_token_detail)

        // Read before the init steps because the toolbar title and both fragment set-up steps
        // depend on it.
        tokenName = getIntent().getStringExtra("PAY_TOKEN_NAME")

        initToolbar()
        initComponent()
        initFragment()
        setupObservers()
    }

    private fun initToolbar() {
        setSupportActionBar(binding.toolbar)
        actionBar = getSupportActionBar()
        if (actionBar != null) {
            actionBar!!.setTitle(tokenName)
            actionBar!!.setDisplayShowHomeEnabled(false)
            actionBar!!.setHomeButtonEnabled(true)
            actionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        Tools.setSystemBarColor(this, R.color.transparent)
    }

    private fun initComponent() {
        // Kept only so showTransferSheetDialog can collapse the on-page sheet before opening the
        // dialog sheet.
        behavior = BottomSheetBehavior.from<View>(binding.bottomSheet);

        binding.payActions.payTransferLayout.setOnClickListener { v: View? ->
            showTransferSheetDialog()
        }
        binding.payActions.payReceiveLayout.setOnClickListener { v: View? ->
            val intent = Intent(this, PayReceiveActivity::class.java)
            intent.putExtra("PARAM_CURRENT_TOKEN", currentToken as Parcelable?)
            goActivity(intent)
        }
        binding.payActions.payHistoryLayout.setVisibility(View.GONE)
        binding.payActions.payHistoryLayout.setOnClickListener { v: View? ->
            val intent = Intent(this, PayHistoryActivity::class.java)
            intent.putExtra("PARAM_CURRENT_TOKEN", currentToken as Parcelable?)
            goActivity(intent)
        }

        if (tokenName != null) {
            tokenHistoryFragment = PayHistoryTabFragment.getNewInstance(0, tokenName!!, true)
        }
    }

    private fun initFragment() {
        if (tokenName != null) {
            // After a recreation the fragment manager may already hold a history fragment in the
            // container, so that one is reused instead of building a new instance for index 0 and
            // this token.
            tokenHistoryFragment = getSupportFragmentManager().findFragmentById(R.id.tokenHistoryContainer) as? PayHistoryTabFragment
                ?: PayHistoryTabFragment.getNewInstance(0, tokenName!!, true)
            if (tokenHistoryFragment != null) {
                // Set on every pass so that a reused fragment reports its navigation requests to
                // this activity instance.
                tokenHistoryFragment!!.setOnActivityCallbackListener(this)
            }
            // Adding only when the fragment is not yet added prevents a restored fragment from
            // being attached twice. commitAllowingStateLoss lets the commit go through even if
            // state has already been saved.
            if (tokenHistoryFragment != null && !tokenHistoryFragment!!.isAdded) {
                val transaction = getSupportFragmentManager().beginTransaction()
                transaction.add(R.id.tokenHistoryContainer, tokenHistoryFragment!!)
                    .show(tokenHistoryFragment!!).commitAllowingStateLoss()
            }
        }
    }

    private fun setupObservers() {
        payViewModel.payAssetsInfo
            .observe(this) { payAssetsInfo: PayAssetsEntity.PayAssetsInfo? ->
                updatePayWalletData(
                    payAssetsInfo
                )
            }
    }

    /**
     * The loop never breaks and skips null entries. If two tokens share the name, for example
     * tokens [A(balance 1), A(balance 2)] with tokenName A, the screen ends on balance 2.
     */
    private fun updatePayWalletData(payAssetsInfo: PayAssetsEntity.PayAssetsInfo?) {
        if (payAssetsInfo != null) {
            val tokens = payAssetsInfo.tokens
            if (tokens != null) {
                for (token in tokens) {
                    if (token != null && token.name == tokenName) {
                        currentToken = token
                        updateTokenAssetsData(token)
                    }
                }
            }
        }
    }

    private fun updateTokenAssetsData(token: PayAssetsEntity.PayAssetsToken) {
        binding.payTokenAssets.payTokenAssetsName.setText(token.name)

        val balStr = ToolsKt.getNumberText(token.balance, 36)
        binding.payTokenAssets.payTokenAssetsAmount.setText(balStr)
        // The size is derived from the formatted string rather than the raw balance, so it follows
        // the displayed length. It is applied in pixels.
        val coinAmountTextSize = ToolsKt.getPayTitleTextSize(balStr, getResources())
        binding.payTokenAssets.payTokenAssetsAmount.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            coinAmountTextSize
        )
    }

    override fun onResume() {
        super.onResume()
        // Requested on each resume, including on the way back from transfer or receive screens.
        // The displayed amount only changes through the observer registered in onCreate.
        payViewModel.getPayBalance()
    }

    private fun showTransferSheetDialog() {
        if (behavior?.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            behavior?.setState(BottomSheetBehavior.STATE_COLLAPSED)
        }

        // A fresh sheet view and dialog are built on every call, so the listeners below always
        // refer to the newest dialog held in the field.
        val view = getLayoutInflater().inflate(R.layout.pay_transfer_sheet, null)
        view.findViewById<View?>(R.id.transferToFriendLayout).setOnClickListener { view2: View? ->
            actionTransferToFriend()
            bottomSheetDialog?.dismiss()
        }
        view.findViewById<View?>(R.id.transferLayout).setOnClickListener { view1 ->
            actionTransfer()
            bottomSheetDialog?.dismiss()
        }
        view.findViewById<View?>(R.id.cancelFrameLayout).setOnClickListener {
            bottomSheetDialog?.dismiss()
        }
        // Replaces any previous reference. Each option's click dismisses it through the nullable
        // field after starting its action.
        this.bottomSheetDialog = BottomSheetDialog(this)
        this.bottomSheetDialog!!.setContentView(view)
        this.bottomSheetDialog?.getWindow()
            ?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        this.bottomSheetDialog!!.show()
        // Clears the field on dismiss, so later dismiss calls through the safe call do nothing.
        this.bottomSheetDialog!!.setOnDismissListener(DialogInterface.OnDismissListener { dialog: DialogInterface? -> bottomSheetDialog = null })
    }

    private fun actionTransferToFriend() {
        goPickerContactActivity()
    }

    private fun goPickerContactActivity() {
        val intent = Intent(this, PickContactActivity::class.java)
        val bundle = Bundle()
        // The picker type travels as a Serializable in a bundle; its result is handled by
        // startPickerContactForResult.
        bundle.putSerializable(
            "PARAM_PICKER_TYPE",
            PickContactActivity.PickerType.PayTransfer
        )
        intent.putExtras(bundle)
        startPickerContactForResult.launch(intent)
    }

    private fun actionTransfer() {
        goOutsideTransferActivity()
    }

    private fun goOutsideTransferActivity() {
        val intent = Intent(this, PayTransferActivity::class.java)
        intent.putExtra("PAY_TRANSFER_TYPE", "PAY_EXTERNAL_TRANSFER")
        intent.putExtra("PARAM_CURRENT_TOKEN", currentToken as Parcelable?)
        startTransferForResult.launch(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val menuInflater = getMenuInflater()
        menuInflater.inflate(R.menu.menu_wallet_settings, menu)
        val settingItem = menu!!.findItem(R.id.action_wallet_settings)
        // The icon from the inflated menu is replaced here before the menu is shown.
        settingItem.setIcon(R.drawable.ic_icon_tab_setting_outlined)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == R.id.action_wallet_settings) {
            val intent = Intent(this, WalletSettingsActivity::class.java)
            startWalletSettingForResult.launch(intent)
            // Applied right after the launch so the settings screen slides in from the left.
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out) // enter animation
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A RESULT_OK from wallet settings closes this screen as well. It is registered as a property
     * initializer, so it exists before the activity starts, which registerForActivityResult
     * requires.
     */
    private val startWalletSettingForResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.getResultCode() == RESULT_OK) {
            finish()
        }
    }

    private val startPickerContactForResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.getResultCode() == RESULT_OK) {
            val data: Intent? = result.getData()
            // If the contact extra is missing, null is passed and goInternalTransferActivity
            // launches nothing.
            goInternalTransferActivity(data?.getParcelableExtra<Contact>("PARAM_CONTACT"))
        }
    }

    private fun goInternalTransferActivity(contact: Contact?) {
        val intent = Intent(this, PayTransferActivity::class.java)
        // The internal transfer needs a contact, so without one the intent is dropped.
        if (contact != null) {
            intent.putExtra("PARAM_CONTACT", contact as Parcelable)
            intent.putExtra("PAY_TRANSFER_TYPE", "PAY_INTERNAL_TRANSFER")
            intent.putExtra("PARAM_CURRENT_TOKEN", currentToken as Parcelable?)
            startTransferForResult.launch(intent)
        }
    }

    /**
     * This launcher is shared by the internal and external transfers, so both report success the
     * same way.
     */
    private val startTransferForResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.getResultCode() == RESULT_OK) {
            val data: Intent? = result.getData()
            val action: String? = data?.getStringExtra("PAY_ACTION")
            // Only RESULT_OK whose PAY_ACTION is PAY_ACTION_TRANSFER_SUCCESS shows the dialog; any
            // other result is ignored.
            if (action != null) {
                if (action == "PAY_ACTION_TRANSFER_SUCCESS") {
                    Log.d(TAG, "PAY_ACTION_TRANSFER_SUCCESS")
                    showTransferSuccessfulDialog()
                }
            }
        }
    }

    private fun showTransferSuccessfulDialog() {
        // The dialog's button hides it and opens payment history without a token extra.
        FunctionViewUtil.getInstance().showPayTransferSuccessDialog(this) { v: View? ->
            FunctionViewUtil.getInstance().hideDialog()
            val intent = Intent(this, PayHistoryActivity::class.java)
            goActivity(intent)
        }
    }

    /**
     * Called by the history fragment; its intents go through the same goActivity path as this
     * screen's own buttons.
     */
    override fun onGoActivity(intent: Intent) {
        goActivity(intent)
    }

    companion object {
        /**
         * Log tag taken from the class's simple name, used for the transfer success log.
         */
        val TAG: String = PayTokenDetailActivity::class.java.getSimpleName()
    }
}
