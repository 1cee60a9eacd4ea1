/*
 * Hosts the wallet settings navigation graph under a custom toolbar whose title tracks the current
 * destination's label. The toolbar back button and the system back key follow one rule: the three
 * reset or settings destinations close the activity, and any other destination goes up one step.
 * The pay view model comes from the application container, and its signup object is cleared on
 * destroy.
 */
package com.cymevia.securecomm.ui2.pay.login

import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.databinding.ActivityWalletSettigsBinding
import com.cymevia.securecomm.ui2.pay.PayViewModel
import com.cymevia.securecomm.ui2.view.BaseActivity

class WalletSettingsActivity : BaseActivity() {

    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var binding: ActivityWalletSettigsBinding
    private lateinit var navController: NavController
    lateinit var mPayViewModel: PayViewModel

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        binding = ActivityWalletSettigsBinding.inflate(layoutInflater)

        mPayViewModel = SecureCommApplication.getInstance().appContainer.getPayViewModel(account)

        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        navController = findNavController(R.id.nav_host_fragment_content_wallet_settings)

        // Runs on every destination change, so the back button handler is rebuilt for the new
        // destination each time.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            binding.toolbarTitleTxt.text = destination.label
            binding.backBtn.setOnClickListener {
                // These destinations close the whole screen instead of going up
                if (destination.id == R.id.backupCodesFragmentForReset || destination.id == R.id.twoFactorAuthForReset || destination.id == R.id.walletSettingsFragment) {
                    finishWithAnimate()
                } else
                    navController.navigateUp()
            }
        }

        // This handler closes the screen until the next destination change, when the listener
        // above replaces it.
        binding.backBtn.setOnClickListener {
            finishWithAnimate()
        }

        // Top-level destinations come from the graph's start destination, and the fallback returns
        // false so that onSupportNavigateUp falls through to the superclass.
        appBarConfiguration = AppBarConfiguration.Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener {
                false
            }
            .build()

        transparentStatusBar()
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment_content_wallet_settings)
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        // With no current destination, or one that has no parent graph, the default back handling
        // runs instead of the destination rule.
        if (navController.currentDestination == null || navController.currentDestination!!.parent == null) {
            super.onBackPressed()
            return
        }
        else
            if (navController.currentDestination!!.id == R.id.backupCodesFragmentForReset || navController.currentDestination!!.id == R.id.twoFactorAuthForReset || navController.currentDestination!!.id == R.id.walletSettingsFragment) {
                finishWithAnimate()
            } else
                navController.navigateUp()
    }

    override fun onDestroy() {
        // The view model is obtained from the application container rather than owned by this
        // activity, so its signup object is cleared here when the activity is destroyed.
        mPayViewModel.clearSignupObject()
        super.onDestroy()
    }
}
