/*
 * Shows the wallet settings screen, where the reset-authentication row asks for confirmation in a
 * two-option dialog before navigating to the two-factor reset destination. The view binding exists
 * only between onCreateView and onDestroyView.
 */
package com.cymevia.securecomm.ui2.pay.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.cymevia.securecomm.R
import com.cymevia.securecomm.databinding.FragmentWalletSettingsBinding
import com.cymevia.securecomm.ui.util.FunctionViewUtil
import com.cymevia.securecomm.ui2.view.BaseFragment

class WalletSettingsFragment : BaseFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = WalletSettingsFragment()
    }

    private var _binding: FragmentWalletSettingsBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, when the backing field is null.
     */
    private val binding get() = _binding!!

    val clickListener = View.OnClickListener {
        findNavController().navigate(R.id.action_walletSettingsFragment_to_twoFactorAuthForReset)
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        _binding = FragmentWalletSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        initView()
    }

    private fun initView() {
        binding.resetAuthFrame.setOnClickListener {
            // Only the continue callback navigates, and the cancel slot receives null.
            FunctionViewUtil.getInstance().showNewTwoOptionDialog(requireContext(),  getString(R.string.alert_reset_auth), R.drawable.ic_icon_sign_alert2, null,
                getString(R.string.btn_continue), getString(R.string.btn_cancel), {
                    findNavController().navigate(R.id.action_walletSettingsFragment_to_twoFactorAuthForReset)
                }, null, true)
        }
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
        // Released so the fragment does not keep the destroyed view hierarchy alive while it sits
        // on the back stack.
        _binding = null
    }
}
