/*
 * Drives a screen where the user types a six-character backup code to sign in to the pay view
 * model. A hidden edit field takes the keystrokes, and handleVerifyCode copies each character into
 * one of six boxes, textCode0 to textCode5. When the sixth character arrives, the code is
 * submitted. Observers on the view model then close the screen with RESULT_OK on success, or mark
 * the boxes as invalid on error. The isInvalidVerify flag links that error state to the next edit,
 * which clears it.
 */
package com.cymevia.securecomm.ui2.pay.login

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.databinding.DataBindingUtil

import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.databinding.ActivityVerifyAuthCodeBinding
import com.cymevia.securecomm.ui.util.Log
import com.cymevia.securecomm.ui2.mvvm.BaseCommand
import com.cymevia.securecomm.ui2.pay.PayViewModel
import com.cymevia.securecomm.ui2.view.BaseActivity

class VerifyBackupCodeActivity : BaseActivity() {
    lateinit var mPayViewModel: PayViewModel
    /**
     * Set by handleInvalidVerify and cleared by the next handleVerifyCode, so the red error
     * styling lasts only until the user edits the code.
     */
    private var isInvalidVerify = false
    /**
     * Holds the last accepted text; it is used both to undo overlong input and to skip repeated
     * callbacks.
     */
    private var lastVerifyCode = ""

    lateinit var binding: ActivityVerifyAuthCodeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mPayViewModel = SecureCommApplication.getInstance().appContainer.getPayViewModel(account)

        binding = DataBindingUtil.setContentView(
            this, R.layout.activity_verify_auth_code
        )
        binding.setViewModel(mPayViewModel)

        initView()
        setupObservers()
    }

    fun initView() {
        binding.authTitle.text = getString(R.string.text_enter_backup_code)
        binding.authDesc.text = getString(R.string.text_enter_backup_code_desc)

        binding.backupCodesHint.visibility = View.VISIBLE
        binding.enterCodeHint.text = getString(R.string.text_use_verify_code1)
        binding.enterCodeHint2.text = getString(R.string.text_use_verify_code2)

        binding.backupCodesHint.setOnClickListener {
            finishWithAnimate()
        }

        binding.frameCodeInput.setOnClickListener { showSoftKeyboard() }

        binding.btClose.setOnClickListener {
            // Result code 1 differs from the RESULT_OK sent on success, so the caller can tell a
            // close from a sign-in.
            setResult(1)
            finish()
        }

        binding.editRealVerifyCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                Log.d(TAG, "text change:$s")
                if (s.length > 6) {
                    // reject input longer than six characters
                    binding.editRealVerifyCode.setText(lastVerifyCode)
                    binding.editRealVerifyCode.text?.let {
                        binding.editRealVerifyCode.setSelection(it.length)
                    }
                    return
                }
                // This skips processing when the text has not really changed, so an unchanged
                // six-character code does not trigger a second sign-in.
                if (s.toString() == lastVerifyCode) return
                lastVerifyCode = s.toString()
                handleVerifyCode(s.toString())
            }

        })

        // Starts with all six boxes empty.
        handleVerifyCode("")
    }

    private fun setupObservers() {
        mPayViewModel.commend.observe(this) { result ->
            when (result) {
                is BaseCommand.Success -> {
                    setResult(RESULT_OK);
                    finish()
                }
                is BaseCommand.Error -> {
                    handleInvalidVerify()
                }

            }
        }

        mPayViewModel.isLoading.observe(this) {
            if (it)
                showProgressDialog()
            else
                hideProgressDialog()
        }
    }

    /**
     * Gives every box the error background and shows the error hint; the flag makes the next
     * handleVerifyCode restore the normal look.
     */
    private fun handleInvalidVerify() {
        isInvalidVerify = true
        for (i in 0..5) {
            val textView = findViewById<TextView>(
                resources.getIdentifier(
                    "textCode$i", "id",
                    packageName
                )
            )
            textView.setBackgroundResource(R.drawable.background_round_phone_number_verify)
        }
        binding.errorHint.visibility = View.VISIBLE
    }

    private fun showSoftKeyboard() {
        // Runs 200 ms later on the field's queue, and focuses the field first so the soft keyboard
        // attaches to it.
        binding.editRealVerifyCode.postDelayed({
            binding.editRealVerifyCode.requestFocusFromTouch()
            val imm: InputMethodManager =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(binding.editRealVerifyCode, 0)
        }, 200)
    }

    /**
     * Fills box i with character i, or blanks it. For example, "123" fills boxes 0 to 2 and clears
     * boxes 3 to 5.
     */
    private fun handleVerifyCode(verifyCode: String) {
        for (i in 0..5) {
            val textView = findViewById<TextView>(
                resources.getIdentifier(
                    "textCode$i", "id",
                    packageName
                )
            )
            if (i < verifyCode.length) {
                textView.text = verifyCode[i].toString()
            } else {
                textView.text = ""
            }
            if (isInvalidVerify)
                textView.setBackgroundResource(R.drawable.background_round_phone_number_focus)
        }
        if (isInvalidVerify) {
            binding.errorHint.visibility = View.GONE
            isInvalidVerify = false
        }
        // Submits only at exactly six characters, because longer input is rejected in
        // afterTextChanged.
        if (verifyCode.length == 6) {
            mPayViewModel.signInBackupCode(binding.editRealVerifyCode.text.toString())
        }
    }

    companion object {
        private val TAG = VerifyBackupCodeActivity::class.java.simpleName
    }
}
