/*
 * Shows the transaction history for the current account in a ViewPager with three tabs linked to a
 * TabLayout. onCreate gets the pay view model from the application's container, binds it to the
 * layout and reads the optional token. Only after that does it build the toolbar and the pages,
 * because both use tokenName. Each tab is a PayHistoryTabFragment built from its type, the token
 * name and a refresh flag. This activity is set as each tab's callback, so a tab opens further
 * screens through goActivity.
 */
package com.cymevia.securecomm.ui2.pay.history

import android.content.Intent
import android.os.Bundle
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.databinding.ActivityPayHistoryBinding
import com.cymevia.securecomm.ui2.pay.PayAssetsEntity
import com.cymevia.securecomm.ui2.pay.PayViewModel
import com.cymevia.securecomm.ui2.view.BaseActivity
import com.cymevia.securecomm.ui2.view.util.Tools

/**
 * Transaction history in three tabs: all, expenditure (withdrawals) and revenue (deposits). With a
 * PARAM_CURRENT_TOKEN extra only that token's transactions are listed, otherwise every token's.
 */
class PayHistoryActivity : BaseActivity(), PayHistoryTabFragment.OnActivityCallbackListener {
    lateinit var binding: ActivityPayHistoryBinding
    private lateinit var payViewModel: PayViewModel

    /**
     * "" asks the server for the transactions of every token.
     */
    private var tokenName: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model comes from the application's container for this account, not from
        // ViewModelProvider.
        payViewModel = SecureCommApplication.getInstance().appContainer.getPayViewModel(account)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_pay_history)
        binding.viewModel = payViewModel
        // Setting a lifecycle owner lets LiveData bound in the layout update the views while the
        // activity is active.
        binding.lifecycleOwner = this

        // getParcelableExtra returns null when the extra is absent, so tokenName stays "" and
        // every token is listed.
        intent.getParcelableExtra<PayAssetsEntity.PayAssetsToken>("PARAM_CURRENT_TOKEN")?.let {
            tokenName = it.name
        }

        initToolbar()
        initViewPager()
    }

    private fun initToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.let {
            // An empty tokenName gives the generic history title. A token such as "ABC" gives the
            // title "ABC".
            it.setTitle(if (tokenName.isEmpty()) getString(R.string.pay_history_title) else tokenName)
            it.setDisplayShowHomeEnabled(false)
            it.setHomeButtonEnabled(true)
            it.setDisplayHomeAsUpEnabled(true)
        }
        Tools.setSystemBarColor(this, R.color.transparent)
    }

    private fun initViewPager() {
        val adapter = HistoryPagerAdapter(supportFragmentManager)
        // Refreshing one tab reloads all three lists, so only the first tab asks for data.
        adapter.addFragment(newTab(PayHistoryTabFragment.PAY_HISTORY_FRAGMENT_TYPE_ALL, true),
            getString(R.string.pay_history_all))
        adapter.addFragment(newTab(PayHistoryTabFragment.PAY_HISTORY_FRAGMENT_TYPE_EXPENDITURE, false),
            getString(R.string.pay_history_expenditure))
        adapter.addFragment(newTab(PayHistoryTabFragment.PAY_HISTORY_FRAGMENT_TYPE_REVENUE, false),
            getString(R.string.pay_history_revenue))
        // With three pages, a limit of 2 keeps every tab's fragment in place whichever tab is
        // shown, so swiping does not destroy and rebuild them.
        binding.historyViewPager.offscreenPageLimit = 2
        binding.historyViewPager.adapter = adapter
        // setupWithViewPager makes one tab per adapter page and takes each label from
        // getPageTitle.
        binding.historyTabLayout.setupWithViewPager(binding.historyViewPager)
    }

    private fun newTab(type: Int, needRefresh: Boolean): PayHistoryTabFragment {
        // The same tokenName goes to all three tabs, so they filter the same token.
        val fragment = PayHistoryTabFragment.getNewInstance(type, tokenName, needRefresh)
        fragment.setOnActivityCallbackListener(this)
        return fragment
    }

    /**
     * The tab fragments open the transaction detail through this activity.
     */
    override fun onGoActivity(intent: Intent) {
        goActivity(intent)
    }

    private class HistoryPagerAdapter(fragmentManager: FragmentManager) :
        FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        private val fragments = ArrayList<Fragment>()
        private val titles = ArrayList<String>()

        /**
         * fragments and titles are parallel lists, so entry i in each belongs to page i. Pages
         * appear in the order they were added.
         */
        fun addFragment(fragment: Fragment, title: String) {
            fragments.add(fragment)
            titles.add(title)
        }

        override fun getItem(position: Int): Fragment = fragments[position]

        override fun getCount(): Int = fragments.size

        override fun getPageTitle(position: Int): CharSequence = titles[position]
    }

    companion object {
        val TAG: String = PayHistoryActivity::class.java.simpleName
    }
}
