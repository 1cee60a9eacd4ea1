/*
 * Shows the two-factor setup screen and starts either sign-up or deactivation, depending on the
 * AuthMode found in the fragment arguments. The per-account PayViewModel is fetched in
 * onCreateView. onViewCreated then wires the views and observers before calling the view model.
 * The observers show the auth code, draw the otpauth URL as a QR code and toggle a progress
 * dialog. Next goes to a verify screen chosen by mode, and tapping the code copies it to the
 * clipboard.
 */
package com.cymevia.securecomm.ui2.pay.login

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.navigation.fragment.findNavController
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.databinding.FragmentTwoFactorAuthBinding
import com.cymevia.securecomm.ui2.pay.PayViewModel
import com.cymevia.securecomm.ui2.pay.data.AuthMode
import com.cymevia.securecomm.ui2.view.BaseFragment
import com.cymevia.securecomm.ui2.view.util.Tools

class TwoFactorAuthFragment: BaseFragment() {

    private var _binding: FragmentTwoFactorAuthBinding? = null

    /**
     * Valid only between onCreateView and onDestroyView, and any access outside that window throws
     * a NullPointerException.
     */
    private val binding get() = _binding!!

    /**
     * Assigned in onCreateView, so it must not be used before the view exists.
     */
    lateinit var mPayViewModel: PayViewModel

    /**
     * Stays SIGN_UP when the arguments hold no ARG_MODE.
     */
    private var mode: AuthMode = AuthMode.SIGN_UP

    companion object {
        const val ARG_MODE = "ARG_MODE"
        @JvmStatic
        fun newInstance(): TwoFactorAuthFragment {
            return TwoFactorAuthFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The stored value must be an AuthMode, because any other type makes this cast throw.
            it.getSerializable(ARG_MODE)?.let { serializable ->
                mode = serializable as AuthMode
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentTwoFactorAuthBinding.inflate(inflater, container, false)

        mPayViewModel =
            SecureCommApplication.getInstance().appContainer.getPayViewModel(account)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        // Observers are set up before signUp or deActivate is called.
        setupObservers()
        if (mode == AuthMode.SIGN_UP) {
            mPayViewModel.signUp()
        } else if (mode == AuthMode.RESET_AUTH) {
            mPayViewModel.deActivate()
            // The OK result is set right after deActivate is called, without waiting on any
            // observed value.
            requireActivity().setResult(Activity.RESULT_OK)
        }
    }

    private fun initView() {
        // Next is enabled by the authCode observer.
        binding.authNext.setOnClickListener {
            if (mode == AuthMode.SIGN_UP) {
                findNavController().navigate(R.id.action_twoFactorAuth_to_verifyAuth)
            } else if (mode == AuthMode.RESET_AUTH) {
                findNavController().navigate(R.id.action_twoFactorAuthForReset_to_verifyAuthCode)
            }
        }

        binding.authCode.setOnClickListener {
            val cm =
                requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies whatever text the code view is showing at that moment.
            val cd = ClipData.newPlainText("code", binding.authCode.text)
            cm.setPrimaryClip(cd)
            Toast.makeText(
                requireContext(),
                R.string.item_copied,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun setupObservers() {
        mPayViewModel.authCode.observe(viewLifecycleOwner) {
            binding.frameAuthCode.visibility = View.VISIBLE
            binding.authCode.text = it
            binding.authNext.isEnabled = true
        }

        mPayViewModel.otpauthUrl.observe(viewLifecycleOwner) {
            // Converting 200 dp to pixels keeps the QR code the same physical size on screens of
            // any density.
            val qrCodeWidth = Tools.dip2px(200)
            val qrCodeHeight = Tools.dip2px(200)
            val barcodeEncoder = BarcodeEncoder()
            val bitmap = barcodeEncoder.encodeBitmap(
                it, BarcodeFormat.QR_CODE, qrCodeWidth,
                qrCodeHeight
            )
            binding.authQrCode.setImageBitmap(bitmap)
        }

        mPayViewModel.isLoading.observe(viewLifecycleOwner) {
            if (it) {
                showProgressDialog()
            } else {
                hideProgressDialog()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding stops the fragment from holding the destroyed view hierarchy while
        // it stays alive, such as on the back stack.
        _binding = null
    }
}
