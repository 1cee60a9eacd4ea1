package com.cymevia.securecomm.ui2.pay.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import com.cymevia.securecomm.R
import com.cymevia.securecomm.databinding.FragmentTwoFactorHintBinding
import com.cymevia.securecomm.ui2.view.BaseFragment

/**
 * Tells the user that the wallet needs an authenticator app, before the two-factor set-up starts.
 * Next goes on to the two-factor screen in sign-up mode.
 */
class TwoFactorHintFragment : BaseFragment() {
    private var _binding: FragmentTwoFactorHintBinding? = null

    // This property is only valid between onCreateView and onDestroyView.
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentTwoFactorHintBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.authNext.setOnClickListener {
            findNavController().navigate(R.id.action_TwoFactorHintFragment_to_twoFactorAuth)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {
        @JvmStatic
        fun newInstance() = TwoFactorHintFragment()
    }
}
