/*
 * Hosts the pay login navigation graph and picks its start screen from a UserState passed in the
 * intent extras. Users who have not signed up start at the wallet policy screen. Signed-up users
 * with email, phone and password all active go to the two-factor hint; all others go to the
 * security settings check. Back and close finish the activity from entry screens. onDestroy clears
 * the sign-up data held in the PayViewModel shared with the fragments.
 */
package com.cymevia.securecomm.ui2.pay.login

import android.os.Bundle
import androidx.appcompat.app.ActionBar
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.databinding.ActivityPayLoginBinding
import com.cymevia.securecomm.ui2.pay.PayViewModel
import com.cymevia.securecomm.ui2.pay.data.UserState
import com.cymevia.securecomm.ui2.view.BaseActivity

class PayLoginActivity: BaseActivity() {
    private lateinit var binding: ActivityPayLoginBinding
    lateinit var mPayViewModel: PayViewModel
    private lateinit var navController: NavController
    private lateinit var appBarConfiguration: AppBarConfiguration
    private var actionBar: ActionBar? = null
    lateinit var userState: UserState
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mPayViewModel = SecureCommApplication.getInstance()
            .appContainer.getPayViewModel(this@PayLoginActivity.account)
        binding = ActivityPayLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        // The extra is required, because the start route below reads userState unconditionally.
        intent?.extras?.getParcelable<UserState>(ARG_USER_STATE)?.let {
            userState = it
        }


        navController = findNavController(R.id.nav_host_fragment_content_pay)

        // Example: with hasAlreadySignup true, email and phone active but password inactive, the
        // route is checkSecuritySettingsFragment.
        val startRoute = if (userState.hasAlreadySignup) {
            if (userState.activeEmail && userState.activePhone && userState.activePassword) {
                R.id.TwoFactorHintFragment
            } else {
                R.id.checkSecuritySettingsFragment
            }
        } else {
            R.id.walletPolicyFragment
        }
        val navInflater = navController.navInflater
        // The graph is inflated by hand so its start destination can be changed before it is
        // assigned to the controller.
        val graph = navInflater.inflate(R.navigation.pay_login_nav_graph)
        graph.setStartDestination(startRoute)
        navController.graph = graph

        binding.btClose.setOnClickListener {
            finish()
        }

        // The fallback returns false, so when nothing is left to navigate up to,
        // onSupportNavigateUp falls through to super.
        appBarConfiguration = AppBarConfiguration
            .Builder(navController.graph)
            .setOpenableLayout(null)
            .setFallbackOnNavigateUpListener()
            {
                false
            }
            .build()
    }

    override fun onSupportNavigateUp(): Boolean {
        return findNavController(R.id.nav_host_fragment_content_pay).navigateUp(
            appBarConfiguration
        ) || super.onSupportNavigateUp()
    }

    override fun onBackPressed() {
        var pNavController = navController.currentDestination
        pNavController?.also {
            if (null != it.parent) {
                // These three screens end the activity on back instead of popping to an earlier
                // step. Any other screen that is not the start destination navigates up.
                if (it.id != pNavController?.parent!!.startDestination) {
                    if (it.id == R.id.TwoFactorHintFragment
                        || it.id == R.id.checkSecuritySettingsFragment
                        || it.id == R.id.backupCodesFragment)
                    {
                        finish()
                    } else {
                        navController.navigateUp()
                    }
                } else {
                    finish()
                }
                // Returning here skips super.onBackPressed. It runs only when there is no current
                // destination or it has no parent graph.
                return
            }
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        // Runs before super.onDestroy and drops the sign-up state kept in the view model.
        mPayViewModel.clearSignupObject()
        super.onDestroy()
    }

    companion object {
        const val ARG_USER_STATE = "ARG_USER_STATE"
    }
}
