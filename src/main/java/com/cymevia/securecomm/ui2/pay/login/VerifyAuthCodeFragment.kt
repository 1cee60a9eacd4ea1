/*
 * Collects a six-digit authentication code through a hidden edit field that is mirrored into six
 * single-digit boxes, then hands the code to PayViewModel according to the AuthMode read from the
 * arguments. Each text change passes through afterTextChanged into handleVerifyCode, which redraws
 * the boxes and, once six digits are present, calls activate or signIn, or stores a token and
 * finishes the activity. setupObservers reacts to the view model's command result by navigating,
 * finishing the activity, or marking the boxes invalid. A window-focus listener, registered in
 * onResume and removed in onPause, offers a six-digit clipboard value once per resume.
 */
package com.cymevia.securecomm.ui2.pay.login

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.navigation.fragment.findNavController
import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.databinding.FragmentVerifyAuthCodeBinding
import com.cymevia.securecomm.ui.util.FunctionViewUtil
import com.cymevia.securecomm.ui.util.Log
import com.cymevia.securecomm.ui.util.PreferenceUtil
import com.cymevia.securecomm.ui2.mvvm.BaseCommand
import com.cymevia.securecomm.ui2.pay.PayViewModel
import com.cymevia.securecomm.ui2.pay.data.AuthMode
import com.cymevia.securecomm.ui2.view.BaseFragment
import com.cymevia.securecomm.ui2.view.util.Tools

class VerifyAuthCodeFragment : BaseFragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; the binding getter throws outside that
     * window.
     */
    private var _binding: FragmentVerifyAuthCodeBinding? = null
    private val binding get() = _binding!!

    /**
     * Guard so the clipboard check is posted at most once per resume; onPause clears it.
     */
    private var hasShowCheckClipboard = false
    /**
     * Set after a failed verification so the next edit restores the normal box style and hides the
     * error hint.
     */
    private var isInvalidVerify = false
    lateinit var mPayViewModel: PayViewModel
    private var mode: AuthMode = AuthMode.SIGN_IN
    /**
     * Last accepted text, used both to revert input longer than six characters and to ignore
     * callbacks whose text has not changed.
     */
    private var lastVerifyCode = ""



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing argument or a null value keeps the SIGN_IN default.
        arguments?.let {
            (it.getSerializable(ARG_MODE) as AuthMode?)?.let { argMode -> mode = argMode }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        _binding = FragmentVerifyAuthCodeBinding.inflate(inflater, container, false)

        // The view model comes from the application container, keyed by account.
        mPayViewModel = SecureCommApplication.getInstance().appContainer.getPayViewModel(account)


        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        setupObservers()

    }

    override fun onResume() {
        super.onResume()
        // The focus listener is attached only while the fragment is resumed.
        binding.root.viewTreeObserver.addOnWindowFocusChangeListener(windowsFocusChangeListener)
    }

    override fun onPause() {
        super.onPause()
        hasShowCheckClipboard = false
        binding.root.viewTreeObserver.removeOnWindowFocusChangeListener(windowsFocusChangeListener)
    }

    private val windowsFocusChangeListener = ViewTreeObserver.OnWindowFocusChangeListener {
        // Reacts only when the window gains focus, not when it loses it.
        if (it) {
            if (!hasShowCheckClipboard) {
                hasShowCheckClipboard = true
                binding.editRealVerifyCode.postDelayed(checkClipboard(), 50)
            }

        }
    }

    /**
     * Returns a new Runnable on each call; the clipboard is read when the Runnable runs, not when
     * it is created.
     */
    private fun checkClipboard(): Runnable {


        return Runnable {
            Log.i(TAG,"checkClipboard")
            val clipboardManager = requireContext()
                .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = clipboardManager.primaryClip

            if (clipData != null) {

                Log.i(TAG,"primaryClip has data")
                // Only single-item clips that are exactly six digits are offered, e.g. "123456" is
                // accepted but "12345a" or "1234567" is ignored.
                if (clipData.itemCount == 1) {
                    val code = clipData.getItemAt(0).text?.toString() ?: ""
                    if (code.length == 6 && TextUtils.isDigitsOnly(code)) {
                        // The clipboard is overwritten with empty plain text before the dialog
                        // opens, so the same code is not offered again.
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("", ""))
                        FunctionViewUtil.getInstance().showNewTwoOptionDialog(
                            requireContext(),
                            getString(R.string.text_from_clipboard),
                            0,
                            getString(R.string.text_from_clipboard_desc, code),
                            getString(R.string.btn_yes),
                            getString(R.string.btn_no),
                            {
                                // setText fires afterTextChanged, which redraws the boxes and
                                // submits the six-digit code.
                                binding.editRealVerifyCode.setText(code)
                            },
                            null,
                            true
                        )
                    }
                }
            }

        }
    }

    fun initView() {
        // Runs the check once at creation and sets the flag so that the first focus gain does not
        // repeat it.
        hasShowCheckClipboard = true
        binding.editRealVerifyCode.postDelayed(checkClipboard(), 50)

        binding.frameCodeInput.setOnClickListener {
            showSoftKeyboard()
        }

        //setup signIn
        if (mode == AuthMode.SIGN_IN) {
            binding.backupCodesHint.visibility = View.VISIBLE
        }
        binding.backupCodesHint.setOnClickListener {
        }


        binding.editRealVerifyCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {

                Log.i(TAG,"text change:$s")
                // For example, pasting to reach "1234567" reverts the field to the previous text
                // and puts the cursor at its end; the revert re-enters this callback with
                // unchanged text, which neither branch acts on.
                if (s.length > 6) {
                    binding.editRealVerifyCode.setText(lastVerifyCode)
                    val textLength = binding.editRealVerifyCode.getText()?.length
                    if (textLength != null) {
                        binding.editRealVerifyCode.setSelection(textLength)
                    }
                } else if (s.toString() != lastVerifyCode) {
                    lastVerifyCode = s.toString()
                    handleVerifyCode(s.toString())
                }
            }

        })
        // Draws six empty boxes; because lastVerifyCode starts empty, this does not submit
        // anything.
        handleVerifyCode("")
        showSoftKeyboard()
    }

    private fun setupObservers() {
        mPayViewModel.commend.observe(viewLifecycleOwner) { command ->
            when (command) {
                is BaseCommand.Success -> {

                    // Stops clipboard prompts once verification has succeeded, before the screen
                    // is left.
                    binding.root.viewTreeObserver.removeOnWindowFocusChangeListener(
                        windowsFocusChangeListener
                    )

                    // SIGN_UP and SIGN_IN both mark the account's wallet as activated; GET_TOKEN
                    // has no branch here.
                    if (mode == AuthMode.SIGN_UP) {
                        PreferenceUtil.getInstance().setActivateWallet(account, true)
                        findNavController().navigate(R.id.action_VerifyAuthFragment_to_backupCodesFragment)
                    } else if (mode == AuthMode.SIGN_IN) {
                        PreferenceUtil.getInstance().setActivateWallet(account, true)
                        requireActivity().setResult(Activity.RESULT_OK)
                        requireActivity().finish()
                    } else if (mode == AuthMode.RESET_AUTH) {
                        // RESET_AUTH sets a canceled result and hides the keyboard before moving
                        // on to the backup-codes screen.
                        requireActivity().setResult(Activity.RESULT_CANCELED)
                        hideKeyboard()
                        findNavController().navigate(R.id.action_verifyAuthCodeForReset_to_backupCodesFragmentForRest)
                    }
                }
                is BaseCommand.Error -> {
                    handleInvalidVerify()
                }
            }
        }
        mPayViewModel.isLoading.observe(viewLifecycleOwner) { isLoading ->
            if (isLoading) {
                showProgressDialog()
            } else {
                hideProgressDialog()
            }
        }
    }

    private fun handleInvalidVerify() {
        // Clearing the field calls handleVerifyCode("") while isInvalidVerify is still false, so
        // the red styling applied below stays in place until the next edit.
        binding.editRealVerifyCode.setText("")
        // The boxes are found by resource name at runtime, textCode0 through textCode5.
        for (i in 0..5) {
            val textCodeId = "textCode$i"
            val resID = resources.getIdentifier(textCodeId, "id", requireContext().packageName)
            val child = binding.root.findViewById<TextView>(resID)
            child.setBackgroundResource(R.drawable.background_round_phone_number_verify)
            child.setTextColor(requireContext().getColor(R.color.colorRed))
            child.text = ""
        }
        isInvalidVerify = true
        binding.errorHint.visibility = View.VISIBLE
    }

    private fun showSoftKeyboard() {
        // Waits 200 ms, then takes focus and shows the soft keyboard.
        binding.editRealVerifyCode.postDelayed({
            binding.editRealVerifyCode.requestFocusFromTouch()
            val inputMethodManager =
                requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.showSoftInput(binding.editRealVerifyCode, 0)
        }, 200)
    }

    private fun hideKeyboard() {
        val inputMethodManager =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(
            binding.editRealVerifyCode.windowToken,
            0
        )
    }

    private fun handleVerifyCode(verifyCode: String) {
        for (i in 0..5) {
            val textCodeId = "textCode$i"
            val resID = resources.getIdentifier(textCodeId, "id", requireContext().packageName)
            val child = binding.root.findViewById<TextView>(resID)
            // For example, "12" puts '1' and '2' in boxes 0 and 1 and leaves boxes 2 to 5 empty.
            if (i < verifyCode.length) {
                child.text = (verifyCode[i]).toString()
            } else {
                child.text = ""
            }
            // After an error, the first edit resets every box to the focus background and the
            // title text color.
            if (isInvalidVerify) {
                child.setBackgroundResource(R.drawable.background_round_phone_number_focus)
                child.setTextColor(Tools.getAttrColor(requireContext(), R.attr.color_text_title))
            }
        }
        if (isInvalidVerify) {
            binding.errorHint.visibility = View.GONE
            isInvalidVerify = false
        }

        // Submits only at exactly six characters; at that point the field text equals verifyCode,
        // because this method is called from afterTextChanged with the field's content.
        if (verifyCode.length == 6) {

            if (mode == AuthMode.SIGN_UP) {
                mPayViewModel.activate(binding.editRealVerifyCode.text.toString())
            } else if (mode == AuthMode.SIGN_IN) {
                mPayViewModel.signIn(binding.editRealVerifyCode.text.toString())
            } else if (mode == AuthMode.GET_TOKEN) {
                // GET_TOKEN makes no view model request here; it stores the code on the view model
                // and closes the activity with RESULT_OK.
                mPayViewModel.twoFactorToken = verifyCode
                requireActivity().setResult(Activity.RESULT_OK)
                requireActivity().finish()
            } else if (mode == AuthMode.RESET_AUTH) {
                mPayViewModel.activate(binding.editRealVerifyCode.text.toString())
            }
            //隐藏软键盘
            Tools.hideKeyboard(requireActivity())
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the view hierarchy can be released once the view is gone.
        _binding = null

    }

    companion object {
        @JvmStatic
        fun newInstance(mode: Int) =
            VerifyAuthCodeFragment()
    }
}

const val TAG = "VerifyAuthCodeFragment"
private const val ARG_MODE = "ARG_MODE"
