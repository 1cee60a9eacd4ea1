/*
 * Collects a payment transfer and checks it before opening the confirmation screen; the target is
 * either an external address (typed or scanned from a QR code) or a contact. onCreate reads the
 * contact, the transfer type and an optional token from the intent, builds the views, and
 * subscribes to a per-account PayViewModel. When assets arrive, a token is applied: this sets the
 * balance, the unit and the USD rate, and asks the view model for that token's fee. The fee comes
 * back through an observer and recomputes the received amounts. Each edit of the amount field
 * recomputes the USD value, the received amount and the confirm button state, all kept in the
 * current* fields that the confirm step reads.
 */
package com.cymevia.securecomm.ui2.pay

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.databinding.DataBindingUtil
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.databinding.ActivityPayTransferBinding
import com.cymevia.securecomm.db.data.Contact
import com.cymevia.securecomm.ui.util.ImageCache
import com.cymevia.securecomm.ui.util.Log
import com.cymevia.securecomm.ui.util.PictureUtil
import com.cymevia.securecomm.ui.util.PreferenceUtil
import com.cymevia.securecomm.ui.util.ServerConstant
import com.cymevia.securecomm.ui2.view.BaseActivity
import com.cymevia.securecomm.ui2.view.QRCodeScannerActivity
import com.cymevia.securecomm.ui2.view.util.Tools
import com.cymevia.securecomm.ui2.view.util.ToolsKt.Companion.getNumberText
import com.cymevia.securecomm.ui2.view.util.ToolsKt.Companion.getPayTitleTextSize
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode

class PayTransferActivity : BaseActivity() {

    /**
     * Passed to ImageCache.getBitmap as the size argument for both avatar lookups in setThumbView.
     */
    private val thumbSize = "46";
    /**
     * Scale applied with RoundingMode.FLOOR to the USD amount, the received USD amount and the USD
     * fee, so none of these figures is rounded up.
     */
    private val maxDecimalPlaces = 18
    private var behavior: BottomSheetBehavior<View>? = null

    private var transferType: String? = null

    /**
     * Balance parsed from the balance text on the last amount edit that parsed. It stays zero
     * until the user edits the amount, so the confirm guards compare against this snapshot rather
     * than against the token object.
     */
    private var currentMaxAmount = BigDecimal(0)
    private var currentAmount = BigDecimal(0)
    private var currentUsdAmount = BigDecimal(0)
    private var currentFee = BigDecimal(0)
    private var currentUsdFee = BigDecimal(0)
    /**
     * Stays 1 until a token is applied, so before that every USD value equals its token amount.
     */
    private var currentProportion = BigDecimal(1) // usd rate
    private var currentContact: Contact? = null
    private var currentToken: PayAssetsEntity.PayAssetsToken? = null
    /**
     * Follows the address field through its text watcher and through a scanned QR code; only the
     * external transfer path reads it.
     */
    private var currentAddress = ""
    /**
     * Amount minus fee, clamped at zero. It is recomputed on every parsed amount edit, on every
     * fee update and when the confirm texts are first filled.
     */
    private var currentReceivedAmount = BigDecimal(0)
    private var currentReceivedUsdAmount = BigDecimal(0)

    companion object {
        val TAG = PayTransferActivity::class.java.simpleName
    }

    private var actionBar: ActionBar? = null

    private var bottomSheetDialog: BottomSheetDialog? = null
    lateinit var payViewModel: PayViewModel
    lateinit var binding: ActivityPayTransferBinding

    lateinit var payTokenAdapter: PayAssetsListAdapter;

    /**
     * Registered as a property initializer so it exists before the activity starts, as the
     * Activity Result API requires. When the confirmation screen returns RESULT_OK with the
     * transfer-success action, this screen sets the same action as its own result and closes, so
     * its caller sees the success. Any other result leaves the user here to edit the transfer.
     */
    val startForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val intent = result.data
                if (intent?.getStringExtra("PAY_ACTION") == "PAY_ACTION_TRANSFER_SUCCESS") {
                    val resultIntent = Intent()
                    resultIntent.putExtra("PAY_ACTION", "PAY_ACTION_TRANSFER_SUCCESS")
                    setResult(RESULT_OK, resultIntent)
                    finish()
                }
            }
        }

    /**
     * Installed on the amount field in initComponent; Android also runs input filters on text set
     * from code, such as the max-amount copy and the reset to an empty string.
     */
    private val inputFilter: InputFilter = PayTransferInputFilter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be assigned before setupObservers, which subscribes to this view model's LiveData.
        payViewModel =
            SecureCommApplication.getInstance().appContainer.getPayViewModel(account)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_pay_transfer)

        // The extras are read before initComponent because it uses the contact, the transfer type
        // and the token to fill and show the views.
        currentContact = intent.getParcelableExtra("PARAM_CONTACT")
        transferType = intent.getStringExtra("PAY_TRANSFER_TYPE")

        // Without this extra, currentToken stays null and updateTransferData falls back to the
        // first token in the assets list.
        if (intent.hasExtra("PARAM_CURRENT_TOKEN")) {
            currentToken = intent.getParcelableExtra("PARAM_CURRENT_TOKEN")
        }

        // setupObservers runs after the views are bound and wired, since every one of its
        // callbacks writes into them.
        initToolbar()
        initComponent()
        setupObservers()
    }

    private fun initToolbar() {
        setSupportActionBar(binding.toolbar)
        actionBar = supportActionBar

        if (actionBar != null) {
            actionBar!!.title = getString(R.string.title_pay_transfer)
            actionBar!!.setDisplayShowHomeEnabled(false)
            actionBar!!.setHomeButtonEnabled(true)
            actionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        Tools.setSystemBarColor(this, R.color.transparent)
    }

    private fun initComponent() {
        behavior = BottomSheetBehavior.from(binding.bottomSheet)

        Log.d(TAG, "currentContact: $currentContact")
        // Without a display name, the title keeps the layout's own text.
        if(currentContact?.displayName != null) {
            binding.payTransferContactInfo.payTransferContactInfoTitleTxt.setText(
                currentContact?.displayName
            )
        }
        // setThumbView does nothing for a null contact, so an external transfer opened without one
        // keeps the layout's default image.
        setThumbView(currentContact)

        // Before any amount or fee arrives, the received amount is shown as zero.
        binding.payTransferConfirmInfo.payTransferConfirmInfoAmountTxt.setText("${getNumberText(currentReceivedAmount.toString(), 36)} ${currentToken?.name}")
        binding.payTransferConfirmInfo.payTransferConfirmInfoUsdAmountTxt.setText("≈${getNumberText(currentReceivedUsdAmount.toString(), 36)} USD")

        binding.payTransferOutsideInfo.payTransferTokenContractAddressEdt.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    val address = s.toString()

                    // Both typing and setText from a QR scan land here, so currentAddress follows
                    // the field.
                    currentAddress = address
                }
            })

        binding.payTransferAmountInfo.payTransferAmountEdt.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                Log.d(TAG, "text change: $s")

                // An empty field counts as zero. Clearing the amount therefore resets every
                // derived value and disables the button instead of failing to parse.
                var textS = s.toString()

                if (s != null && s.length == 0) {
                    textS = "0"
                }

                // Either BigDecimal parse can throw. The catch then skips the whole update, so the
                // current* fields and the button keep their previous state and the user sees no
                // error.
                try {
                    // The balance is read back from the text on screen, so it is whatever
                    // updateTransferDataByToken last wrote there.
                    val maxAmountD =
                        BigDecimal(binding.payTransferBalanceInfo.payTransferBalanceInfoAmountTxt.text.toString())
                    val textD = BigDecimal(textS)

                    showAssetsNotEnoughInfo(textD.compareTo(maxAmountD) > 0)

                    // Example with rate 2 and fee 0.5: typing 10 gives a USD amount of 20 (scale
                    // 18), a received amount of 9.5 and a received USD amount of 19.
                    var usdAmountD = textD.multiply(currentProportion)
                    usdAmountD = usdAmountD.setScale(maxDecimalPlaces, RoundingMode.FLOOR)

                    var receivedAmount = textD.subtract(currentFee)

                    // A fee larger than the amount would make the received value negative; it is
                    // shown as zero instead.
                    if (receivedAmount < BigDecimal(0)) {
                        receivedAmount = BigDecimal(0)
                    }

                    var receivedUsdAmount = receivedAmount.multiply(currentProportion)
                    receivedUsdAmount = receivedUsdAmount.setScale(maxDecimalPlaces, RoundingMode.FLOOR)

                    // State is written only after every calculation has succeeded, so a failed
                    // parse leaves no half-updated fields.
                    currentMaxAmount = maxAmountD
                    currentAmount = textD
                    currentUsdAmount = usdAmountD
                    currentReceivedAmount = receivedAmount
                    currentReceivedUsdAmount = receivedUsdAmount

                    Log.d(TAG, "receivedAmount: $receivedAmount, transferAmount: $currentAmount")
                    // After the confirm texts are redrawn, the button is enabled only when the
                    // amount is nonzero, exceeds the fee and is at most the balance. BigDecimal
                    // equality depends on scale, so "0.00" passes the first test. With a
                    // non-negative fee, the amount-minus-fee test still rejects it.
                    binding.payTransferConfirmInfo.payTransferConfirmInfoAmountTxt.setText("${getNumberText(currentReceivedAmount.toString(), 36)} ${currentToken?.name}")
                    binding.payTransferConfirmInfo.payTransferConfirmInfoUsdAmountTxt.setText("≈${getNumberText(currentReceivedUsdAmount.toString(), 36)} USD")

                    // enable or disable transfer btn
                    binding.payTransferConfirmInfo.payTransferConfirmBtn.isEnabled =
                        currentAmount != BigDecimal(0) && currentAmount.subtract(currentFee)
                            .compareTo(BigDecimal(0)) > 0 && currentAmount.compareTo(currentMaxAmount) <= 0
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })

        binding.payTransferAmountInfo.payTransferAmountEdt.filters = arrayOf(inputFilter)

        // The unit area and the balance area open the same token picker.
        binding.payTransferBalanceInfo.payTransferBalanceInfoUnitLayout.setOnClickListener {
            showUnitListSheet()
        }

        binding.payTransferBalanceInfo.payTransferBalanceInfoContent.setOnClickListener {
            showUnitListSheet()
        }

        // twoFactorToken on the view model is reset before each confirm attempt.
        // goPayTransferConfirmActivity then runs its own checks and may return without opening
        // anything.
        binding.payTransferConfirmInfo.payTransferConfirmBtn.setOnClickListener {
            payViewModel.twoFactorToken = ""
            goPayTransferConfirmActivity()
        }

        // Any other or missing transfer type leaves both layouts as the XML declares them; fee
        // requests and the confirm step then do nothing for it.
        when (transferType) {
            "PAY_EXTERNAL_TRANSFER" -> {
                binding.payTransferContactInfo.payTransferContactInfoLayout.visibility = View.GONE
                binding.payTransferOutsideInfo.payTransferOutsideInfoLayout.visibility =
                    View.VISIBLE
            }
            "PAY_INTERNAL_TRANSFER" -> {
                binding.payTransferContactInfo.payTransferContactInfoLayout.visibility =
                    View.VISIBLE
                binding.payTransferOutsideInfo.payTransferOutsideInfoLayout.visibility = View.GONE
            }
        }

        // The scan result comes back through onActivityResult, not through startForResult.
        binding.payTransferOutsideInfo.payTransferTokenContractAddressScanImg.setOnClickListener {
            goQRCodeScanner()
        }

        binding.payTransferAmountInfo.payTransferMaxAmount.setOnClickListener {
            setTransferAmountToMaxValue()
        }
    }

    /**
     * Called on every amount edit that parses, with true when the typed amount is larger than the
     * displayed balance.
     */
    private fun showAssetsNotEnoughInfo(isNotEnough: Boolean) {
        if (isNotEnough) {
            // input amount exceeds the balance
            binding.payTransferAmountInfo.payTransferAssetsNotEnoughPromptTxt.visibility =
                View.VISIBLE
        } else if (!isNotEnough) {
            // input amount within the balance
            binding.payTransferAmountInfo.payTransferAssetsNotEnoughPromptTxt.visibility = View.GONE
        }
    }

    /**
     * Copies the displayed balance text, not the token's balance field. Setting it fires the
     * amount watcher, which recomputes everything. With balance 3 and fee 0.5, the received amount
     * becomes 2.5.
     */
    private fun setTransferAmountToMaxValue() {
        val maxValue = binding.payTransferBalanceInfo.payTransferBalanceInfoAmountTxt.getText()
        binding.payTransferAmountInfo.payTransferAmountEdt.setText(maxValue)
    }

    private fun actionTransfer() {

    }

    private fun actionTransferToFriend() {

    }

    private fun showUnitListSheet() {
        // The picker gets the tokens from the view model's latest assets value, which is null if
        // none has arrived yet, and also gets the current token.
        val payAssetsInfo = payViewModel.payAssetsInfo.value
        val tokens = payAssetsInfo?.tokens

        Log.d(TAG, "showUnitListSheet: $tokens")

        val payUnitSheetDialog = PayUnitSheetDialog()

        payUnitSheetDialog.setPayUnitSheetCallback(object : PayUnitSheetDialog.CallbackListener {
            override fun onUnitClicked(payToken: PayAssetsEntity.PayAssetsToken?) {
                Log.d(TAG, "onUnitClicked: $payToken")
                // The amount is cleared before the switch, so the watcher runs with zero against
                // the old rate and fee. The new token's fee arrives later through the fee
                // observer. After typing 5 and switching, the received amount shown is 0 with the
                // new token's name.
                binding.payTransferAmountInfo.payTransferAmountEdt.setText("")
                updateTransferDataByToken(payToken)
                payUnitSheetDialog.dismiss()
            }
        }, tokens, currentToken)
        payUnitSheetDialog.show(supportFragmentManager, payUnitSheetDialog.tag)
    }

    private fun setupObservers() {
        payViewModel.payAssetsInfo.observe(this) {
            updateTransferData(it)
        }

        // LiveData hands its latest value to a new observer. Resetting to false first keeps a true
        // left over from an earlier use of this view model from closing the screen as soon as it
        // starts.
        payViewModel.isNeedFinishActivity.value = false

        payViewModel.isNeedFinishActivity.observe(this) {
            if (it) {
                finish()
            }
        }

        // The progress dialog follows the view model's loading flag.
        payViewModel.isLoading.observe(this) { isLoading ->
            if (isLoading) {
                showProgressDialog()
            } else {
                hideProgressDialog()
            }
        }

        // Fees are requested in updateTransferDataByToken and delivered here.
        payViewModel.payTransferFee.observe(this) {
            updateTransferFeeData(it)
        }
    }

    /**
     * A null fee is ignored and the previous fee is kept. The confirm button's enabled state is
     * not recomputed here; it changes on the next amount edit, and goPayTransferConfirmActivity
     * checks the fee again.
     */
    private fun updateTransferFeeData(fee: BigDecimal?) {
        if (fee != null) {
            currentFee = fee

            // Received amounts are recomputed from the current amount when the fee changes.
            var receivedAmount = currentAmount.subtract(currentFee)
            if (receivedAmount < BigDecimal(0)) {
                receivedAmount = BigDecimal(0)
            }
            currentReceivedAmount = receivedAmount
            currentReceivedUsdAmount = receivedAmount.multiply(currentProportion)
                .setScale(maxDecimalPlaces, RoundingMode.FLOOR)
            binding.payTransferConfirmInfo.payTransferConfirmInfoAmountTxt.setText("${getNumberText(currentReceivedAmount.toString(), 36)} ${currentToken?.name}")
            binding.payTransferConfirmInfo.payTransferConfirmInfoUsdAmountTxt.setText("≈${getNumberText(currentReceivedUsdAmount.toString(), 36)} USD")

            var feeText = "${getNumberText(currentFee.toString(), 36)} ${currentToken?.name}"

            binding.payTransferConfirmInfo.payTransferConfirmInfoFeeTxt.setText(
                getString(
                    R.string.pay_handling_fee,
                    feeText
                )
            )

            // With fee 1 and rate 2, the USD fee is 2, floored to 18 places.
            var usdFee = fee.multiply(currentProportion)
            usdFee = usdFee.setScale(maxDecimalPlaces, RoundingMode.FLOOR)

            currentUsdFee = usdFee
            binding.payTransferConfirmInfo.payTransferConfirmInfoUsdFeeTxt.setText("≈${getNumberText(currentUsdFee.toString(), 36)} USD")
        }
    }

    private fun updateTransferData(payAssetsInfo: PayAssetsEntity.PayAssetsInfo?) {
        // When the token list is present but empty, there is no default token.
        val defaultToken = payAssetsInfo?.tokens?.firstOrNull()

        // currentToken comes from the intent extra or from an earlier call. Later asset updates
        // therefore re-apply that same object instead of switching to the list's first token.
        if (currentToken != null) { // 如果是从 token 列表过来的
            updateTransferDataByToken(currentToken)
        } else { // 默认
            updateTransferDataByToken(defaultToken)
        }
    }

    /**
     * A null token changes nothing. Otherwise the balance text size is chosen by
     * getPayTitleTextSize from the formatted balance. The token and its USD rate are stored before
     * the fee request, so the fee observer reads the new token's name and rate.
     */
    private fun updateTransferDataByToken(payToken: PayAssetsEntity.PayAssetsToken?) {
        if (payToken != null) {
            binding.payTransferBalanceInfo.payTransferBalanceInfoUnitTxt.setText(payToken.name)
            val numberText = getNumberText(payToken.balance, 36)
            binding.payTransferBalanceInfo.payTransferBalanceInfoAmountTxt.setText(
                numberText
            )
            binding.payTransferBalanceInfo.payTransferBalanceInfoAmountTxt.setTextSize(
                TypedValue.COMPLEX_UNIT_PX, getPayTitleTextSize(
                    numberText,
                    resources
                )
            )

            binding.payTransferBalanceInfo.payTransferBalanceInfoNetworkTxt.setText(payToken.network)

            binding.payTransferAmountInfo.payTransferAmountUnit.setText(payToken.name)

            currentToken = payToken
            currentProportion = BigDecimal(payToken.rate) // usd rate

            if (currentToken != null) {

                // Only the two known transfer types request a fee; for any other type currentFee
                // keeps its last value.
                if (transferType == "PAY_EXTERNAL_TRANSFER") {
                    payViewModel.getTransactionExternalFee(currentToken!!.name)
                } else if (transferType == "PAY_INTERNAL_TRANSFER") {
                    payViewModel.getTransactionInternalFee(currentToken!!.name)
                }
            }

            // Only the token amount line is relabelled here. The USD line keeps its previous text
            // until the next amount edit or fee.
            binding.payTransferConfirmInfo.payTransferConfirmInfoAmountTxt.setText("${getNumberText(currentReceivedAmount.toString(), 36)} ${payToken.name}")
        }
    }

    /**
     * Removes trailing zeros, then trailing dots, so "1.500" gives "1.5" and "2.000" gives "2".
     * Both loops index the last character, so at least one character must remain after the zeros
     * go.
     */
    private fun trimZeroTail(balance: String): String {
        var value = balance

        while (value[value.length - 1] == '0') {
            value = value.dropLast(1)
        }

        while (value[value.length - 1] == '.') {
            value = value.dropLast(1)
        }

        return value
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the confirmation and scanner screens, so
        // the view model is asked for balances again.
        payViewModel.getPayBalance()
    }

    /**
     * Returns the text after the first dash, so "A-B" gives "B". With no dash, indexOf returns -1
     * and the whole name comes back.
     */
    private fun getUnitFromName(name: String): String {
        return name.substring(name.indexOf("-") + 1, name.length)
    }


    /**
     * Ends one character before the first dash, so "AB -CD" gives "AB". A name with no dash makes
     * the end index -2, and substring throws.
     */
    private fun getChainFromName(name: String): String {
        return name.substring(0, name.indexOf("-") - 1)
    }

    private fun setThumbView(contact: Contact?) {
        // A null contact leaves the image view untouched.
        if (contact != null) {
            // For the user's own account, the large ("l") local thumbnail is used only when a
            // thumb key is stored and the file exists. Otherwise, or when the cache returns null,
            // the getPhoto bitmap for the account and its stored nickname is shown.
            if (contact.accountName == account) {
                val thumbKey = PreferenceUtil.getInstance().getThumbKey(account)
                if (thumbKey.isNotEmpty() && File(
                        PictureUtil.getMyThumbPath("l", account)
                    ).exists()
                ) {
                    val issuingThumbBitmap =
                        ImageCache.getInstance()
                            .getBitmap(PictureUtil.getMyThumbPath("l", account), thumbSize)

                    if (issuingThumbBitmap != null) {
                        binding.payTransferContactInfo.payTransferContactInfoImg.setImageBitmap(
                            issuingThumbBitmap
                        )
                    } else {
                        val defaultBitmap = ImageCache.getInstance().getPhoto(
                            account,
                            PreferenceUtil.getInstance().getNickName(account)
                        )
                        binding.payTransferContactInfo.payTransferContactInfoImg.setImageBitmap(
                            defaultBitmap
                        )
                    }
                } else {
                    val defaultBitmap = ImageCache.getInstance().getPhoto(
                        account,
                        PreferenceUtil.getInstance().getNickName(account)
                    )
                    binding.payTransferContactInfo.payTransferContactInfoImg.setImageBitmap(
                        defaultBitmap
                    )
                }
            } else if (contact.isBotAccount) {
                // A bot with a photo key loads its thumbnail from the persistence domain plus
                // "BotPhoto/" and the key. Without a key, the theme's official avatar attribute is
                // resolved to a drawable.
                if (contact.photoKey != null && contact.photoKey.isNotEmpty()) {
                    Tools.displayOfficialThumb(
                        this,
                        binding.payTransferContactInfo.payTransferContactInfoImg,
                        ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contact.photoKey
                    )
                } else {
                    binding.payTransferContactInfo.payTransferContactInfoImg.setImageResource(
                        Tools.getResourceId(this, R.attr.drawable_avatar_offcial)
                    )
                }
            } else if (contact.accountName.startsWith("#secretbase_")) {
                // Any account name starting with "#secretbase_" gets this fixed drawable.
                binding.payTransferContactInfo.payTransferContactInfoImg.setImageResource(
                    R.drawable.ic_image_official_personalhideout
                )
            } else {
                // Other contacts use the small ("s") cached thumbnail when they have a photo key
                // and the file exists. If the cache returns null, they fall back to the getPhoto
                // bitmap for their account and display name.
                if (contact.photoKey != null && contact.photoKey.isNotEmpty() &&
                    PictureUtil.checkPhotoExists(
                        PictureUtil.getThumbPath(contact.accountName, "s", account)
                    )
                ) {
                    val issuingThumbBitmap = ImageCache.getInstance().getBitmap(
                        PictureUtil.getThumbPath(contact.accountName, "s", account),
                        thumbSize
                    )

                    if (issuingThumbBitmap != null) {
                        binding.payTransferContactInfo.payTransferContactInfoImg.setImageBitmap(
                            issuingThumbBitmap
                        )
                    } else {
                        val defaultBitmap = ImageCache.getInstance()
                            .getPhoto(contact.accountName, contact.nameForDisplay)
                        binding.payTransferContactInfo.payTransferContactInfoImg.setImageBitmap(
                            defaultBitmap
                        )
                    }
                } else {
                    val defaultBitmap = ImageCache.getInstance()
                        .getPhoto(contact.accountName, contact.nameForDisplay)
                    binding.payTransferContactInfo.payTransferContactInfoImg.setImageBitmap(
                        defaultBitmap
                    )

                    // When the key is set, is not "-1" and the file is missing, a download starts.
                    // setThumbView is called only from initComponent, so this screen does not
                    // redraw the avatar afterwards.
                    if (contact.photoKey != null && contact.photoKey.isNotEmpty() &&
                        contact.photoKey != "-1" && !PictureUtil.checkPhotoExists(
                            PictureUtil.getThumbPath(
                                contact.accountName,
                                "s",
                                account
                            )
                        )
                    ) {
                        PictureUtil.downloadPhotoFile(
                            SecureCommApplication.getInstance(),
                            contact.accountName,
                            contact.photoKey,
                            account
                        )
                    }
                }
            }
        }
    }

    private fun goPayTransferConfirmActivity() {
        // The guards run in order and return without any message. With balance 3 and fee 0.5: 0
        // stops at the first guard, 4 at the second, 0.4 at the third, and 2 passes.
        if (currentAmount == BigDecimal(0)) {
            return
        }

        if (currentAmount.compareTo(currentMaxAmount) > 0) {
            return
        }

        if (currentAmount.subtract(currentFee).compareTo(BigDecimal(0)) <= 0) {
            return
        }

        val intent = Intent(this, PayTransferConfirmActivity::class.java)

        if (transferType == "PAY_EXTERNAL_TRANSFER") {
            if (currentAddress.isEmpty()) {
                return
            }

            // A null token also stops here silently, after the address check.
            if (currentToken != null) {
                val balance1 = BigDecimal(currentToken!!.balance) // balance
                val balance2 = currentAmount // input
                // The remaining balance uses the token's balance field, not currentMaxAmount
                // parsed from the screen, and is formatted for display.
                val balance3 = balance1.subtract(balance2) // 剩余可用余额

                // The scanned or typed address fills the first two constructor arguments; the
                // internal branch fills them with the contact's display name and account name. The
                // USD fee passed is the unscaled product of fee and rate, unlike currentUsdFee,
                // which is floored.
                intent.putExtra(
                    "PAY_TRANSFER_CONFIRM_DATA",
                    PayTransferConfirmEntity.PayTransferConfirm(
                        currentAddress,
                        currentAddress,
                        currentToken!!.name,
                        currentToken!!.subTitle,
                        currentToken!!.network,
                        currentAmount.toString(),
                        currentUsdAmount.toString(),
                        currentFee.toString(),
                        (currentFee * currentProportion).toString(),
                        getNumberText(balance3.toString(), 36),
                        currentReceivedAmount.toString(),
                        currentReceivedUsdAmount.toString()
                    )
                )
                intent.putExtra("PAY_TRANSFER_TYPE", "PAY_EXTERNAL_TRANSFER")
                startForResult.launch(intent)
            }
        } else if (transferType == "PAY_INTERNAL_TRANSFER") {
            // An internal transfer needs the contact passed in the intent; without one, nothing
            // opens.
            if (currentContact == null) {
                return
            }

            if (currentToken != null) {
                val balance1 = BigDecimal(currentToken!!.balance) // balance
                val balance2 = currentAmount // input
                val balance3 = balance1.subtract(balance2) // 剩余可用余额

                intent.putExtra(
                    "PAY_TRANSFER_CONFIRM_DATA",
                    PayTransferConfirmEntity.PayTransferConfirm(
                        currentContact!!.displayName,
                        currentContact!!.accountName,
                        currentToken!!.name,
                        currentToken!!.subTitle,
                        currentToken!!.network,
                        currentAmount.toString(),
                        currentUsdAmount.toString(),
                        currentFee.toString(),
                        (currentFee * currentProportion).toString(),
                        getNumberText(balance3.toString(), 36),
                        currentReceivedAmount.toString(),
                        currentReceivedUsdAmount.toString()
                    )
                )
                intent.putExtra("PAY_TRANSFER_TYPE", "PAY_INTERNAL_TRANSFER")
                startForResult.launch(intent)
            }
        }
    }

    fun goQRCodeScanner() {
        // Opens the scanner as a custom capture activity that reads QR codes only, with the beep
        // off and the orientation free. IntentIntegrator starts it with startActivityForResult, so
        // the result reaches onActivityResult.
        val integrator = IntentIntegrator(this)
        integrator.setBeepEnabled(false)
        integrator.setOrientationLocked(false)
        integrator.setCaptureActivity(QRCodeScannerActivity::class.java) // 设置自定义的 Activity
        integrator.setDesiredBarcodeFormats("QR_CODE") // 只扫描 QR Code
        integrator.addExtra("QRCODE_SCAN_TYPE", 1)
        integrator.initiateScan()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // request code used by IntentIntegrator
        if (requestCode == 49374) {
            // Any other request code goes only to the superclass.
            handleQrCodeResult(requestCode, resultCode, data)
        }
    }

    private fun handleQrCodeResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null for a foreign request code, and a cancelled scan yields
        // null contents. Both are ignored, and the address field stays as it was.
        val scanResult: IntentResult? =
            IntentIntegrator.parseActivityResult(requestCode, resultCode, data)

        if (scanResult != null && scanResult.contents != null) {
            val contents = scanResult.contents
            Log.d(TAG, "handleQrCodeResult: $contents")
            if (contents != null) {
                try {
                    updateAddressData(contents)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun updateAddressData(qrCodeContent: String) {
        // Accepts text only when every character passes Char.isLetterOrDigit, which also counts
        // non-Latin letters. "abc:123" is rejected: the field is cleared and a toast is shown.
        // Empty content passes, because all() is true on an empty string, so it clears the field
        // without a toast.
        val isAddress = isLettersOrDigits(qrCodeContent)

        if (isAddress) {
            binding.payTransferOutsideInfo.payTransferTokenContractAddressEdt.setText(qrCodeContent)
            // setText has already updated currentAddress through the watcher; this assignment
            // stores the same value.
            currentAddress = qrCodeContent
        } else {
            binding.payTransferOutsideInfo.payTransferTokenContractAddressEdt.setText("")
            showInvalidAddressDialog()
        }
    }

    private fun showInvalidAddressDialog() {
        // The toast uses the application context rather than this activity.
        Toast.makeText(
            SecureCommApplication.getContext(),
            getString(R.string.pay_invalid_address),
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun isLettersOrDigits(chars: String) = chars.all { it.isLetterOrDigit() }

}
