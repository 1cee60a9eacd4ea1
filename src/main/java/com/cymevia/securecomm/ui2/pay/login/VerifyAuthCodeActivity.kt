/*
 * An activity that collects a six-digit code through one edit field mirrored into six text views,
 * then signs in through PayViewModel or hands the code back to its caller, depending on the mode
 * passed in the intent. onCreate reads the mode and transaction id, binds the layout, wires input
 * in initView and subscribes to the view model in setupObservers. Each edit passes through the
 * TextWatcher into handleVerifyCode, which redraws the boxes and acts once six characters are
 * present. An Error command calls handleInvalidVerify, which marks the boxes red until the next
 * edit. After each focus gain that follows a pause, a six-digit clipboard text is offered for
 * pasting.
 */
package com.cymevia.securecomm.ui2.pay.login

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.databinding.ActivityVerifyAuthCodeBinding
import com.cymevia.securecomm.ui.util.FunctionViewUtil
import com.cymevia.securecomm.ui.util.Log
import com.cymevia.securecomm.ui.util.PreferenceUtil
import com.cymevia.securecomm.ui2.mvvm.BaseCommand
import com.cymevia.securecomm.ui2.pay.PayViewModel
import com.cymevia.securecomm.ui2.view.BaseActivity
import com.cymevia.securecomm.ui2.view.util.Tools

class VerifyAuthCodeActivity : BaseActivity() {

    lateinit var binding: ActivityVerifyAuthCodeBinding

    lateinit var mPayViewModel:PayViewModel

    /**
     * Set by handleInvalidVerify and cleared by the next handleVerifyCode call, which restores the
     * normal box style and hides the error hint.
     */
    private var isInvalidVerify = false

    private var mTransactionId:String? = null

    /**
     * Last accepted text, at most six characters; it restores the field when input grows past six
     * and lets the watcher skip repeats of the same text.
     */
    private var lastVerifyCode = ""



    /**
     * Only MODE_SIGN_IN and MODE_GET_TOKEN act on a full code; in the other modes the boxes are
     * only filled.
     */
    private var mode = MODE_SIGN_IN

    /**
     * Limits the clipboard check to once per focus gain; onPause resets it so returning to the
     * screen checks again.
     */
    private var hasShowCheckClipboard = false

    companion object{
        private val TAG:String = VerifyAuthCodeActivity::class.java.simpleName

        const val PARAM_MODE = "PARAM_MODE"

        const val PARAM_TRANSACTION_ID = "PARAM_TRANSACTION_ID"

        //註冊
        const val MODE_SIGN_UP = 0
        //登入
        const val MODE_SIGN_IN = 1
        //交易授權
        const val MODE_GET_TOKEN = 2
        //重設2FA
        const val MODE_RESET_AUTH = 3
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Falls back to sign-in when the caller passes no mode.
        mode = intent.getIntExtra(PARAM_MODE, MODE_SIGN_IN)
        mTransactionId = intent.getStringExtra(PARAM_TRANSACTION_ID)


        mPayViewModel = SecureCommApplication.getInstance().appContainer.getPayViewModel(account)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_verify_auth_code)
        binding.viewModel =mPayViewModel
        initView()
        setupObservers()
    }

    override fun onWindowFocusChanged(hasFocus : Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus && hasShowCheckClipboard == false){
            hasShowCheckClipboard = true

            // Runs only once the window has focus, since recent Android versions refuse clipboard
            // reads to apps without focus.
            binding.editRealVerifyCode.postDelayed(checkClipboard(), 50)
        }
    }

    override fun onPause() {
        super.onPause()

        hasShowCheckClipboard = false
    }

    private fun checkClipboard(): Runnable {
        return Runnable {
            Log.i(TAG, "checkClipboard")
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val data : ClipData? = clipboard.getPrimaryClip()

            data?.let {
                Log.i(TAG, "primaryClip has data")
                // Clips with more than one item are ignored.
                if (it.itemCount == 1){
                    // items without text (e.g. URIs or intents) are ignored
                    val readableText = it.getItemAt(0).text?.toString() ?: ""

                    // Only exactly six digits qualify: "123456" is offered, while "12345" or
                    // "12a456" are not.
                    if (readableText.length == 6 && TextUtils.isDigitsOnly(readableText)) {
                        // The clipboard is emptied before the dialog, so the same code is not
                        // offered again on a later focus gain.
                        clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
                        FunctionViewUtil.getInstance()
                            .showNewTwoOptionDialog(
                                this, getString(R.string.text_from_clipboard), 0,
                                getString(R.string.text_from_clipboard_desc, readableText),
                                getString(R.string.btn_yes), getString(R.string.btn_no),
                                { v: View? ->
                                    binding.editRealVerifyCode.setText(readableText)
                                }, null, true
                            )
                    }

                }
            }
        }
    }

    fun initView(){

        setSupportActionBar(binding.appBar.findViewById(R.id.toolbar))
        supportActionBar?.setTitle("")

        binding.btClose.setOnClickListener {
            finish()
        }

        binding.frameCodeInput.setOnClickListener {
            showSoftKeyboard()
        }

        // The backup-code hint is only shown for sign-in, though its click listener is set in
        // every mode.
        if (mode == MODE_SIGN_IN){
            binding.backupCodesHint.visibility = View.VISIBLE
        }
        binding.backupCodesHint.setOnClickListener {
            goEnterBackupCodesActivity()
        }


        binding.editRealVerifyCode.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                Log.i(TAG, "text change:" + s)

                // Over six characters, the field is reset to lastVerifyCode with the cursor at the
                // end. For example, typing "7" after "123456" restores "123456"; that setText
                // re-enters this watcher, and the equality check below returns at once.
                if (s.length > 6) {

                    binding.editRealVerifyCode.setText(lastVerifyCode)
                    val text: Editable? = binding.editRealVerifyCode.text
                    if (text != null) {
                        val len = text.length
                        binding.editRealVerifyCode.setSelection(len)
                    }
                    return
                }
                // Skips text that is already handled, such as the re-entry caused by the reset
                // above.
                if (s.toString() == lastVerifyCode) return

                lastVerifyCode = s.toString()
                handleVerifyCode(s.toString())
            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        // 初始化顯示
        handleVerifyCode("")

        showSoftKeyboard()
    }

    private fun setupObservers(){
        mPayViewModel.commend.observe(this, Observer<BaseCommand> { command ->
            if (command is BaseCommand.Success) {
                if (mode == MODE_SIGN_IN){
                    if (mTransactionId.isNullOrEmpty()){
                        setResult(Activity.RESULT_OK)
                    }else{
                        setResult(Activity.RESULT_OK, Intent().putExtra(VerifyAuthCodeActivity.PARAM_TRANSACTION_ID, mTransactionId))
                    }
                    PreferenceUtil.getInstance().setActivateWallet(account, true)
                    finish()
                }
            }else if (command is BaseCommand.Error){
                handleInvalidVerify()
            }
        })

        mPayViewModel.isLoading
            .observe(this,
                Observer<Boolean?> { isShow ->
                    if (isShow!!){
                        showProgressDialog()
                    }else{
                        hideProgressDialog()
                    }
                })

    }

    /**
     * The order matters. setText("") fires the watcher, so handleVerifyCode("") runs while
     * isInvalidVerify is still false. The boxes are then painted red, and the flag is set last so
     * that the watcher call does not undo the red style.
     */
    private fun handleInvalidVerify(){

        binding.editRealVerifyCode.setText("")

        for (index in 0..5) {

            val id:String = "textCode$index"
            // Boxes are looked up by the names textCode0 to textCode5, so the layout must define
            // all six ids.
            val resId:Int = resources.getIdentifier(id,"id", packageName)

            val textView:TextView = findViewById(resId)
            textView.setBackgroundResource(R.drawable.background_round_phone_number_verify)
            textView.setTextColor(getColor(R.color.colorRed))
            textView.text = ""
        }

        isInvalidVerify = true
        binding.errorHint.visibility = View.VISIBLE
    }

    private fun showSoftKeyboard() {
        // Focus and the keyboard request are delayed 200 ms rather than made right away.
        binding.editRealVerifyCode.postDelayed({
            binding.editRealVerifyCode.requestFocusFromTouch()

            val lManager: InputMethodManager =
                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            lManager.showSoftInput(binding.editRealVerifyCode, 0)
        }, 200)
    }

    private fun handleVerifyCode(verifyCode:String){

        for (index in 0..5) {

            val id:String = "textCode$index"
            val resId:Int = resources.getIdentifier(id,"id", packageName)

            val textView:TextView = findViewById(resId)
            // For example, "123" fills boxes 0 to 2 and blanks boxes 3 to 5.
            if (index < verifyCode.length) {
                textView.text = verifyCode[index].toString()
            } else {
                textView.text = ""
            }
            if (isInvalidVerify){
                textView.setBackgroundResource(R.drawable.background_round_phone_number_focus)
                textView.setTextColor(Tools.getAttrColor(this, R.attr.color_text_title))
            }
        }

        if (isInvalidVerify){
            binding.errorHint.visibility = View.GONE
            isInvalidVerify = false
        }

        if (verifyCode.length == 6){
            if (mode == MODE_SIGN_IN){
                // The field text equals verifyCode here, since this call comes from the watcher
                // with the field's current text.
                mPayViewModel.signIn(binding.editRealVerifyCode.text.toString())
            }else if (mode == MODE_GET_TOKEN){
                // Token mode does no network call. It returns the code under "PAY_VERIFY_CODE" and
                // closes.
                var intent = Intent()
                intent.putExtra("PAY_VERIFY_CODE", verifyCode)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
    }

    private fun goEnterBackupCodesActivity(){
        val intent = Intent(this, VerifyBackupCodeActivity::class.java)
        // Request code 92 is matched in onActivityResult.
        goActivityForResult(intent, 92)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // RESULT_OK from the backup-code screen is passed up as RESULT_OK. Result code 1 closes
        // this screen without setting a result, and any other code leaves it open.
        if (requestCode == 92) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK)
                finish()
            } else if (resultCode == 1){
                finish()
            }

        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Closes without calling setResult, so the caller receives a cancel unless a result was set
     * earlier.
     */
    override fun onBackPressed() {
        finish()
    }
}
