/*
 * Shows the receive screen for one payment token: its name, network subtitle, address, a QR code
 * of that address and a button to copy the address. onCreate gets the PayViewModel for the
 * account, builds the views, reads an optional starting token from the intent and then observes
 * the assets info. Every update runs loadToken, which decides which entry to show. Tapping the
 * token frame opens PayUnitSheetDialog with the current token list; a pick there sets currentToken
 * and reruns loadToken, so currentToken is the state that all these paths share.
 */
package com.cymevia.securecomm.ui2.pay

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.ActionBar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.databinding.ActivityPayReceiveBinding
import com.cymevia.securecomm.ui.util.Log
import com.cymevia.securecomm.ui2.pay.PayAssetsEntity.PayAssetsToken
import com.cymevia.securecomm.ui2.view.BaseActivity
import com.cymevia.securecomm.ui2.view.util.Tools

class PayReceiveActivity : BaseActivity() {

    companion object {
        val TAG = PayReceiveActivity::class.java.simpleName
        const val PARAM_CURRENT_TOKEN = "PARAM_CURRENT_TOKEN"
    }

    private var actionBar: ActionBar? = null

    lateinit var binding: ActivityPayReceiveBinding

    private var behavior: BottomSheetBehavior<View>? = null

    private var currentToken: PayAssetsToken? = null

    lateinit var payViewModel: PayViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val appContainer = SecureCommApplication.getInstance().appContainer
        payViewModel = appContainer.getPayViewModel(account)

        binding = ActivityPayReceiveBinding.inflate(layoutInflater)

        setContentView(binding.root)
        initToolbar()
        initComponent()

        // The intent token is read before observers start, so the first loadToken matches against
        // it by name instead of defaulting to the first entry.
        if (intent.hasExtra(PARAM_CURRENT_TOKEN)) {
            currentToken = intent.getParcelableExtra(PARAM_CURRENT_TOKEN)
        }

        setupObservers()
    }

    private fun initToolbar() {
        setSupportActionBar(binding.toolbar)
        actionBar = supportActionBar
        actionBar?.let {
            it.title = getString(R.string.text_receive)
            it.setDisplayShowHomeEnabled(false)
            it.setHomeButtonEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
        }

        Tools.setSystemBarColor(this, R.color.transparent)
    }

    private fun initComponent() {
        behavior = BottomSheetBehavior.from(binding.bottomSheet)

        binding.tokenFrame.setOnClickListener { showUnitListSheet() }

        binding.copyBtn.setOnClickListener {
            val content = binding.addressText.text.toString()
            // Before any token is loaded the address text is empty, and then nothing is copied.
            if (content.isNotEmpty()) {
                Tools.copyText(this, "", content)
            }
        }
    }

    private fun showUnitListSheet() {
        // The sheet gets the view model's token list and the current token as they are at the
        // moment it opens.
        val payAssetsInfo = payViewModel.payAssetsInfo.value
        val list = payAssetsInfo?.tokens
        Log.d(PayTransferActivity.TAG, "showUnitListSheet: $list")

        val payUnitSheet = PayUnitSheetDialog()
        payUnitSheet.setPayUnitSheetCallback(object : PayUnitSheetDialog.CallbackListener {
            override fun onUnitClicked(unit: PayAssetsToken?) {
                Log.d(PayTransferActivity.TAG, "onUnitClicked: $unit")
                currentToken = unit
                loadToken(list!!)
                payUnitSheet.dismiss()
            }
        }, list, currentToken)

        payUnitSheet.show(supportFragmentManager, payUnitSheet.tag)
    }

    private fun setupObservers() {
        // Each emission rebinds the screen from the new list, keeping the selected token by
        // matching its name.
        payViewModel.payAssetsInfo.observe(this) { payAssetsInfo ->
            val list = payAssetsInfo.tokens
            loadToken(list)
        }
    }

    /**
     * Binds the entry whose name equals currentToken's name and replaces currentToken with that
     * entry, so the address and subtitle come from the newest list; null entries are skipped. With
     * no currentToken, the first non-null entry is bound and becomes currentToken, and later
     * entries bind only if they share its name. For example, with [ETH, BTC] and nothing chosen,
     * ETH is shown and BTC is skipped.
     */
    private fun loadToken(list: List<PayAssetsToken?>) {
        for (r in list) {
            if (null == r) {
                continue
            }
            if (currentToken != null) {
                if (currentToken!!.name == r.name) {
                    currentToken = r
                    binding.tokenText.text = r.name
                    binding.networkText.text = r.subTitle
                    binding.addressText.text = r.address

                    genCode(r.address)
                } else {
                    continue
                }
            } else {
                currentToken = r
                binding.tokenText.text = r.name
                binding.networkText.text = r.subTitle
                binding.addressText.text = r.address

                genCode(r.address)
            }
        }
    }

    fun genCode(address: String) {
        val mWriter = BarcodeEncoder()
        try {
            // The QR code is 240 dp square, converted to pixels by screen density; at density 3.0
            // that is 720 by 720 pixels.
            val w = (240 * (resources.displayMetrics.density)).toInt()
            val h = (240 * (resources.displayMetrics.density)).toInt()
            val mMatrix = mWriter.encodeBitmap(address, BarcodeFormat.QR_CODE, w, h)
            binding.imageQRCodeGen.setImageBitmap(mMatrix)
        } catch (e: WriterException) {
            e.printStackTrace()
        }
    }

}
