/*
 * Shows which of the phone, email and password security settings the user has already completed,
 * and offers a button to set up the rest. The UserState comes from the hosting activity's
 * launching intent, under PayLoginActivity.ARG_USER_STATE, not from fragment arguments. It is read
 * in onCreate and used in onViewCreated.
 */
package com.cymevia.securecomm.ui2.pay.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.databinding.FragmentCheckSecuritySettingsBinding
import com.cymevia.securecomm.ui2.pay.PayViewModel
import com.cymevia.securecomm.ui2.pay.data.UserState
import com.cymevia.securecomm.ui2.view.BaseFragment

class CheckSecuritySettingsFragment : BaseFragment() {
    private var _binding: FragmentCheckSecuritySettingsBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    lateinit var mPayViewModel: PayViewModel
    /**
     * Must be set before initView runs, because reading an unset lateinit property throws.
     */
    lateinit var userState: UserState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the same extra that PayLoginActivity reads to choose its start screen, so both
        // agree on the user's state.
        requireActivity().intent?.extras?.getParcelable<UserState>(PayLoginActivity.ARG_USER_STATE)?.let {
            userState = it
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = FragmentCheckSecuritySettingsBinding.inflate(inflater, container, false)
        mPayViewModel = SecureCommApplication.getInstance()
            .appContainer.getPayViewModel(this@CheckSecuritySettingsFragment.account)
        return binding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    private fun initView() {
        binding.btnSetup.setOnClickListener {
            // After navigating to the profile destination, the activity is finished, so going back
            // from the profile does not return to this flow.
            findNavController().navigate(R.id.action_checkSecuritySettingsFragment_to_profileActivity)
            requireActivity().finish()
        }
        // Each flag is checked on its own. A false flag leaves that row's image, text and colour
        // as the layout defines them.
        userState.let {
            if (it.activePhone) {
                binding.phoneImage.setImageResource(R.drawable.ic_icon_sign_success)
                binding.phoneDesc.setText(R.string.text_completed)
                // Context.getColor resolves the colour resource against the current theme.
                binding.phoneDesc.setTextColor(requireContext().getColor(R.color.colorPrimary))
            }
            if (it.activeEmail) {
                binding.emailImage.setImageResource(R.drawable.ic_icon_sign_success)
                binding.emailDesc.setText(R.string.text_completed)
                binding.emailDesc.setTextColor(requireContext().getColor(R.color.colorPrimary))
            }
            if (it.activePassword) {
                binding.passwordImage.setImageResource(R.drawable.ic_icon_sign_success)
                binding.passwordDesc.setText(R.string.text_completed)
                binding.passwordDesc.setTextColor(requireContext().getColor(R.color.colorPrimary))
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {
        const val ARG_MODE = "ARG_MODE"

        @JvmStatic
        fun newInstance() =
            CheckSecuritySettingsFragment().apply {

            }
    }
}
