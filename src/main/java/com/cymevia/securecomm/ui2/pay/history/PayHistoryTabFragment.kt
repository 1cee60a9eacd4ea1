/*
 * Shows one tab of payment transaction history (all, withdrawals or deposits, chosen by the
 * section number in the arguments) as a paged list with pull-to-refresh. onViewCreated must call
 * initComponent before setupObservers, because the observers use the view model and adapter that
 * initComponent creates. Each tab observes only its own response and loading LiveData from the
 * PayViewModel. A response replaces the list and records the page index and whether more pages
 * remain. Scrolling near the end requests the next page, a refresh reloads page 1 of all three
 * lists, and item clicks hand a detail Intent to the host's listener.
 */
package com.cymevia.securecomm.ui2.pay.history

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.databinding.FragmentPayHistoryTabBinding
import com.cymevia.securecomm.ui.util.PreferenceUtil
import com.cymevia.securecomm.ui2.pay.PayViewModel

/**
 * All constructor parameters have defaults, so a framework-recreated fragment starts with an empty
 * mToken and needRefresh false; only the token is restored afterwards, from the arguments.
 */
class PayHistoryTabFragment(var mToken:String = "", var needRefresh:Boolean = false): Fragment(), SwipeRefreshLayout.OnRefreshListener,
    PayHistoryAdapter.OnItemClickListener {
    private lateinit var mPayViewModel:PayViewModel
    private lateinit var historyAdapter:PayHistoryAdapter
    private lateinit var binding: FragmentPayHistoryTabBinding
    private var fragmentType:Int = PAY_HISTORY_FRAGMENT_TYPE_ALL
    private var account:String = ""
    /**
     * Page index of the last response received; a scroll-triggered load asks for pageNum + 1.
     */
    private var pageNum = 1
    /**
     * Rows from the end that trigger the next page. Lists of this many items or fewer never page.
     */
    private val visibleThreshold = 5
    /**
     * True when the last response reported more pages, e.g. pageTotal 3 with pageIndex 2.
     */
    private var hasNext = false

    companion object {
        const val ARG_SECTION_NUMBER = "section_number"
        const val ARG_TOKEN = "token"
        @JvmStatic
        fun newInstance(sectionNumber: Int, token:String, needRefresh:Boolean) = PayHistoryTabFragment(token, needRefresh).apply {
            arguments = Bundle().apply {
                putInt(ARG_SECTION_NUMBER, sectionNumber)
                putString(ARG_TOKEN, token)
            }
        }
        const val PAY_HISTORY_FRAGMENT_TYPE_ALL = 0
        const val PAY_HISTORY_FRAGMENT_TYPE_EXPENDITURE = 1
        const val PAY_HISTORY_FRAGMENT_TYPE_REVENUE = 2

        /**
         * Hold the latest instance per tab type, and are set only through getNewInstance.
         */
        var instanceAll:PayHistoryTabFragment? = null
        var instanceExpenditure:PayHistoryTabFragment? = null
        var instanceRevenue:PayHistoryTabFragment? = null

        /**
         * Any section number other than 1 or 2 is stored as instanceAll, matching the else branch
         * in setupObservers.
         */
        fun getNewInstance(sectionNumber:Int, token:String, needRefresh:Boolean): PayHistoryTabFragment {
            val instanceNew = newInstance(sectionNumber, token, needRefresh)
            when(sectionNumber) {
                PAY_HISTORY_FRAGMENT_TYPE_EXPENDITURE->instanceExpenditure = instanceNew
                PAY_HISTORY_FRAGMENT_TYPE_REVENUE->instanceRevenue = instanceNew
                else->instanceAll = instanceNew
            }
            return instanceNew
        }
        val TAG: String = PayHistoryTabFragment::class.java.simpleName
    }
    interface OnActivityCallbackListener {
        fun onGoActivity(intent: Intent)
    }

    private var onActivityCallbackListener: OnActivityCallbackListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // With no section number, fragmentType stays PAY_HISTORY_FRAGMENT_TYPE_ALL. The token
        // comes back from the arguments when the framework recreates the fragment.
        arguments?.let {
            fragmentType = it.getInt(ARG_SECTION_NUMBER)
            mToken = it.getString(ARG_TOKEN, mToken)
        }
        binding = FragmentPayHistoryTabBinding.inflate(inflater, container, false)
        binding.swipeContainer.setOnRefreshListener(this)
        binding.swipeContainer.setColorSchemeResources(
            R.color.colorDarkGreenBlue,
            android.R.color.holo_green_dark,
            android.R.color.holo_orange_dark,
            android.R.color.holo_blue_dark
        )
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initComponent()
        setupObservers()
        // Cleared before refreshing, so a second view creation on the same instance does not
        // reload again.
        if(needRefresh){
            needRefresh = false
            onRefresh()
        }
    }

    private fun setupObservers() {
        when(fragmentType) {
            PAY_HISTORY_FRAGMENT_TYPE_ALL-> {
                mPayViewModel.allTransactionsResponse.observe(viewLifecycleOwner, { response->
                    hasNext = response.pageTotal > response.pageIndex
                    historyAdapter.transactionList = response.transactions
                    binding.emptyFrame.visibility = if(response.transactions.size != 0) View.GONE else View.VISIBLE
                    // Taken from the response, so the next page request follows the page actually
                    // returned.
                    pageNum = response.pageIndex
                })
                // This flag drives the spinner, and onScrolled reads the spinner state to avoid
                // requesting while a load is in flight.
                mPayViewModel.isHistoryAllLoading.observe(viewLifecycleOwner, {  b ->
                    binding.swipeContainer.isRefreshing = b
                })
            }
            PAY_HISTORY_FRAGMENT_TYPE_EXPENDITURE-> {
                // Same handling as the all tab, but fed by the withdrawal list.
                mPayViewModel.expenditureTransactionsResponse.observe(viewLifecycleOwner, { response->
                    hasNext = response.pageTotal > response.pageIndex
                    historyAdapter.transactionList = response.transactions
                    binding.emptyFrame.visibility = if(response.transactions.size != 0) View.GONE else View.VISIBLE
                    pageNum = response.pageIndex
                })
                mPayViewModel.isHistoryExpenditureLoading.observe(viewLifecycleOwner, {  b ->
                    binding.swipeContainer.isRefreshing = b
                })
            }
            PAY_HISTORY_FRAGMENT_TYPE_REVENUE-> {
                // Same handling as the all tab, but fed by the deposit list.
                mPayViewModel.revenueTransactionsResponse.observe(viewLifecycleOwner, { response->
                    hasNext = response.pageTotal > response.pageIndex
                    historyAdapter.transactionList = response.transactions
                    binding.emptyFrame.visibility = if(response.transactions.size != 0) View.GONE else View.VISIBLE
                    pageNum = response.pageIndex
                })
                mPayViewModel.isHistoryRevenueLoading.observe(viewLifecycleOwner, {  b ->
                    binding.swipeContainer.isRefreshing = b
                })
            }
        }
    }

    private fun initComponent() {
        // The stored main account selects which PayViewModel the app container returns, and is
        // also given to the adapter.
        account = PreferenceUtil.getInstance().mainAccount
        mPayViewModel = SecureCommApplication.getInstance().appContainer.getPayViewModel(account)

        historyAdapter = PayHistoryAdapter(requireContext(), account)
        historyAdapter.setOnListItemClick(this)
        binding.payHistoryRecyclerView.setHasFixedSize(true)
        binding.payHistoryRecyclerView.layoutManager = LinearLayoutManager(context)
        binding.payHistoryRecyclerView.adapter = historyAdapter
        // Requests the next page once the list is scrolled near its end
        binding.payHistoryRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if(hasNext) {
                    if (binding.swipeContainer.isRefreshing) return
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    val totalItemCount: Int = layoutManager.getItemCount()

                    // NO_POSITION means nothing is laid out yet, and short lists have no end to
                    // scroll towards.
                    if (lastVisibleItem == RecyclerView.NO_POSITION || totalItemCount <= visibleThreshold) {
                        return
                    }

                    // With 20 items, last visible position 15 loads (20 <= 20) but position 14
                    // does not (20 <= 19 is false).
                    if (hasNext && !binding.swipeContainer.isRefreshing && totalItemCount <= lastVisibleItem + visibleThreshold) {
                        // Set at once, so further scroll events before the loading LiveData
                        // updates cannot request the same page twice.
                        binding.swipeContainer.isRefreshing = true
                        // These type strings are the same ones onRefresh uses, so each tab pages
                        // the list its observers watch.
                        val type = if(fragmentType == PAY_HISTORY_FRAGMENT_TYPE_EXPENDITURE) "withdrawal" else if(fragmentType == PAY_HISTORY_FRAGMENT_TYPE_REVENUE) "deposit" else ""
                        mPayViewModel.getTransactions(mToken, type, pageNum + 1)
                    }
                }
            }
        })
    }

    /**
     * Without a listener, item clicks build the Intent but open nothing.
     */
    fun setOnActivityCallbackListener(activityCallbackListener: OnActivityCallbackListener) {
        onActivityCallbackListener = activityCallbackListener
    }

    override fun onRefresh() {
        // Page 1 of every type is requested whichever tab refreshed, so the other tabs' lists are
        // refreshed too.
        mPayViewModel.getTransactions(mToken, "", 1)
        mPayViewModel.getTransactions(mToken, "withdrawal", 1)
        mPayViewModel.getTransactions(mToken, "deposit", 1)
    }

    override fun onListItemClick(position: Int, transactionData: PayTransactionData?) {
        transactionData?.let {
            // Only non-null data opens the detail screen, and the extra must be Parcelable or
            // Serializable for putExtra to accept it.
            val intent = Intent(activity, PayTransactionDetailActivity::class.java).putExtra("PARAM_TRANSACTION_DATA", transactionData)
            onActivityCallbackListener?.onGoActivity(intent)
        }

    }

}
