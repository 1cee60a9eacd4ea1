/*
 * Shows the account's backup codes and lets the user copy them or finish the step. onCreate reads
 * the AuthMode from the arguments bundle. onCreateView builds the binding and gets the
 * PayViewModel for the account from the application container. onViewCreated wires the clicks,
 * asks the view model for the codes, and observes backupCodeStr, which writes the result into the
 * text view. The binding exists only between onCreateView and onDestroyView.
 */
package com.cymevia.securecomm.ui2.pay.login

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.navigation.fragment.findNavController
import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.databinding.FragmentBackupCodeBinding
import com.cymevia.securecomm.ui2.pay.PayViewModel
import com.cymevia.securecomm.ui2.pay.data.AuthMode
import com.cymevia.securecomm.ui2.view.BaseFragment

class BackupCodesFragment : BaseFragment() {
    private var _binding: FragmentBackupCodeBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    lateinit var mPayViewModel: PayViewModel
    /**
     * Stays SIGN_UP when no arguments, or no ARG_MODE entry, were supplied.
     */
    private var mode: AuthMode = AuthMode.SIGN_UP

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            (arguments?.getSerializable(ARG_MODE) as AuthMode?)?.let {
                mode = it
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentBackupCodeBinding.inflate(inflater, container, false)
        mPayViewModel = SecureCommApplication.getInstance()
            .appContainer.getPayViewModel(this@BackupCodesFragment.account)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        setupObservers()
    }

    private fun initView() {
        binding.authDone.setOnClickListener {
            // Modes other than these two make the done button do nothing.
            when (mode) {
                AuthMode.SIGN_UP -> {
                    findNavController().navigate(R.id.action_backupCodesFragment_to_walletTutorialFragment)
                }
                AuthMode.RESET_AUTH -> requireActivity().finish()
                else -> {}
            }

        }

        binding.backupCodes.setOnClickListener {
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copies whatever the view shows at tap time, which is the layout's initial text until
            // the observer has delivered codes.
            val clip = ClipData.newPlainText("code", binding.backupCodes.text)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(requireContext(), R.string.item_copied, Toast.LENGTH_SHORT).show()
        }

        // Only starts the request; the codes come back through backupCodeStr, observed in
        // setupObservers.
        mPayViewModel.getBackupCodeString()
    }

    private fun setupObservers() {
        // Bound to viewLifecycleOwner, so updates stop with the view and never reach the binding
        // after onDestroyView has nulled it.
        mPayViewModel.backupCodeStr.observe(viewLifecycleOwner) {
            binding.backupCodes.text = it
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    companion object {
        const val ARG_MODE = "ARG_MODE"

        @JvmStatic
        fun newInstance(mode: Int) =
            BackupCodesFragment().apply {
                arguments = Bundle().apply {
                    // mode is an ordinal index into AuthMode.values(). For example, newInstance(0)
                    // stores the first declared constant, and an index outside the range throws.
                    putSerializable(ARG_MODE, AuthMode.values()[mode])
                }
            }
    }
}
