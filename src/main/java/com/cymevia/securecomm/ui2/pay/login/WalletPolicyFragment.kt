/*
 * Shows the wallet policy page in a WebView and keeps the Agree button disabled until the user has
 * scrolled to the end of the page. After that, Agree navigates by the UserState passed in the
 * hosting activity's intent: to the two-factor hint, or to the security settings check. A progress
 * dialog covers the page load and is hidden in onPageFinished.
 */
package com.cymevia.securecomm.ui2.pay.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.navigation.fragment.findNavController

import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.databinding.FragmentWalletPolicyBinding
import com.cymevia.securecomm.ui.util.ServerConstant
import com.cymevia.securecomm.ui2.pay.PayViewModel
import com.cymevia.securecomm.ui2.pay.data.UserState
import com.cymevia.securecomm.ui2.view.BaseFragment

import kotlin.math.floor

class WalletPolicyFragment : BaseFragment() {

    lateinit var mPayViewModel: PayViewModel

    lateinit var userState: UserState


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The hosting activity must supply a UserState under ARG_USER_STATE. Otherwise userState
        // stays unset, and reading it in the Agree handler throws.
        requireActivity().intent?.extras?.also { bundle ->
            bundle.getParcelable<UserState>("ARG_USER_STATE")?.let {
                userState = it
            }

        }


    }


    private var _binding: FragmentWalletPolicyBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, because onDestroyView sets the backing
     * field to null.
     */
    private val binding get() = _binding!!
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        _binding = FragmentWalletPolicyBinding.inflate(inflater, container, false)
        mPayViewModel = SecureCommApplication.getInstance().appContainer.getPayViewModel(account)
        return binding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun initView() {
        binding.contentWebview.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                hideProgressDialog()
            }
        }
        binding.contentWebview.webChromeClient = WebChromeClient()

        showProgressDialog()
        binding.contentWebview.loadUrl(web_url)

        binding.btnAgree.setOnClickListener {
            // The two-factor hint is shown only when email, phone and password are all active; any
            // missing one leads to the security settings check.
            if (userState.activeEmail && userState.activePhone && userState.activePassword)
                findNavController().navigate(R.id.action_walletPolicyFragment_to_TwoFactorHintFragment)
            else
                findNavController().navigate(R.id.action_walletPolicyFragment_to_checkSecuritySettingsFragment)
        }
        binding.btnHint.setOnClickListener {
            showToast(getString(R.string.text_read_full_statements))
        }

        binding.btnScrollToBottom.setOnClickListener {
            // Scrolls to the same end position that the scroll listener tests for, which can
            // satisfy its check and enable Agree.
            binding.contentWebview.scrollTo(
                0,
                floor(binding.contentWebview.contentHeight * binding.contentWebview.scale).toInt() - 10
            )
        }

        binding.contentWebview.setOnScrollChangeListener { v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            val webView = v as WebView
            // contentHeight is scaled to screen pixels, and 10 pixels are taken off as slack. For
            // example, a height of 2000 at scale 2.5 gives 4990, so a 1200-pixel view passes once
            // scrollY reaches 3790.
            val wvScrollableDistance: Int =
                floor(webView.contentHeight * webView.scale).toInt() - 10

            // visible height of the web view
            val spaceH: Int = webView.measuredHeight
            // Once enabled, Agree stays enabled, since nothing here disables it again.
            if (webView.scrollY + spaceH >= wvScrollableDistance) {
                binding.btnAgree.isEnabled = true
                binding.btnHint.visibility = View.GONE
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Resolved from ServerConstant when the fragment is constructed, before initView loads it.
     */
    val web_url = ServerConstant.getPrivacyPolicyDomain()

    companion object {
        @JvmStatic
        fun newInstance() =
            WalletPolicyFragment()
    }
}
