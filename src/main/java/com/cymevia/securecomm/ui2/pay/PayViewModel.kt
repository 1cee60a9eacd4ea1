/*
 * Holds the wallet state for one account and runs that account's wallet requests to the server.
 * Most public methods start a single AccountManager request on an IO thread and handle the result
 * on the main thread. The outcome goes into LiveData fields or into the one-shot events commend,
 * result and chatroomUserState, which the UI observes. A token from signIn, signInBackupCode or
 * activate is kept in accessToken and also persisted for the account, and checkAccessTokenValid
 * reloads it and tests its expiry. The signup response and the user's own state are cached so
 * later calls can reuse them without a request, and transaction history pages build up one list
 * for each history type.
 */
package com.cymevia.securecomm.ui2.pay

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.android.volley.VolleyError
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.api.account.AccountManager
import com.cymevia.securecomm.db.data.Contact
import com.cymevia.securecomm.ui.util.Log
import com.cymevia.securecomm.ui.util.PreferenceUtil
import com.cymevia.securecomm.ui.util.SyncTimeUtil
import com.cymevia.securecomm.ui2.mvvm.BaseCommand
import com.cymevia.securecomm.ui2.mvvm.ResourceProvider
import com.cymevia.securecomm.ui2.mvvm.SingleLiveEvent
import com.cymevia.securecomm.ui2.pay.data.UserState
import com.cymevia.securecomm.ui2.pay.history.PayTransactionData
import com.cymevia.securecomm.ui2.pay.history.PayTransactionResponseData
import com.cymevia.securecomm.ui2.view.util.JWTUtils
import com.cymevia.securecomm.ui2.view.util.ToolsKt

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.math.BigDecimal

import org.json.JSONObject

/**
 * account is the user whose wallet this model serves, and every request and the persisted access
 * token are keyed by it.
 */
class PayViewModel(application: Application, val account: String) :
    AndroidViewModel(application) {

    companion object {
        private val TAG = PayViewModel::class.java.simpleName
    }

    /**
     * Receives the two-factor secret from a signup or deactivation response, or the literal "none"
     * when that response has no "secret".
     */
    val authCode = MutableLiveData<String>()
    /**
     * Only updated when the response carries a non-empty link, so an earlier link stays visible
     * otherwise.
     */
    val otpauthUrl = MutableLiveData<String>()
    val currentProgress = MutableLiveData<Int>()
    val progressString = MutableLiveData<String>()
    /**
     * Cache of the user's own state, filled by checkSelfState and checkChatroomSelfState. activate
     * and deActivate set it back to null so the next checkChatroomSelfState fetches it again.
     */
    var selfState: UserState? = null
    val isLoading = MutableLiveData<Boolean>()
    val payAssetsInfo = MutableLiveData<PayAssetsEntity.PayAssetsInfo>()


    //  flag = -1 -> UnKnown
    //  flag = 0 -> inactive wallet
    //  flag = 1 -> active wallet
    val isUserActiveWallet = MutableLiveData<Int>()


    /**
     * Receives Error from most failed requests, and Success(null, null) after a sign-in or an
     * activation.
     */
    val commend = SingleLiveEvent<BaseCommand>()

    /**
     * Delivers the user's own state to the chat room screen, from the cache when it is present.
     */
    val chatroomUserState = SingleLiveEvent<UserState>()

    /**
     * Formatted text built by getBackupCodeString from backupCodesList.
     */
    val backupCodeStr = MutableLiveData<String>()

    /**
     * An empty value means no token is held in memory, and checkAccessTokenValid then tries the
     * persisted one. Only the sign-in, activation and deactivation handlers in this class change
     * it.
     */
    var accessToken: String = ""
        private set

    /**
     * Filled by activate only when its response has a "backupCode" array, and then replaced as a
     * whole.
     */
    var backupCodesList: ArrayList<String>? = null
    /**
     * Cached signup or deactivation response. While it is set, signUp and deActivate show its
     * secret again and send no request, and only clearSignupObject resets it.
     */
    private var signupJsonObject: JSONObject? = null

    private var mResourceProvider: ResourceProvider =
        SecureCommApplication.getInstance().resourceProvider
    private val compositeDisposable = CompositeDisposable()

    /**
     * The three history lists match the type strings used by getTransactions: "" for all,
     * "withdrawal" for expenditure and "deposit" for revenue.
     */
    var allTransactionsResponse = MutableLiveData<PayTransactionResponseData>()
    var expenditureTransactionsResponse = MutableLiveData<PayTransactionResponseData>()
    var revenueTransactionsResponse = MutableLiveData<PayTransactionResponseData>()
    /**
     * Per-type loading flags, switched on and off by setHistoryLoading around each getTransactions
     * request.
     */
    var isHistoryAllLoading = MutableLiveData<Boolean>()
    var isHistoryExpenditureLoading = MutableLiveData<Boolean>()
    var isHistoryRevenueLoading = MutableLiveData<Boolean>()

    val isNeedFinishActivity = MutableLiveData<Boolean>()

    /**
     * Set by transferExternal and transferToFriend when their request ends.
     */
    val currentPayTransferStatus = MutableLiveData<PayTransferStatus>()
    /**
     * Written only when a Volley error message could be read. Otherwise it keeps the message from
     * an earlier failure.
     */
    val currentPayTransferFailedMessage = MutableLiveData<String>()

    /**
     * Fee from the most recent internal or external fee request, whichever finished last.
     */
    val payTransferFee = MutableLiveData<BigDecimal>()
    var twoFactorToken: String = ""
    /**
     * Unlike commend, this event carries the outcome of checkSelfState, both success and error.
     */
    val result = SingleLiveEvent<BaseCommand>()
    /**
     * Starts with loading off and the contact's wallet state as -1 (unknown) before any request
     * runs.
     */
    init {
        isLoading.value = false
        isUserActiveWallet.value = -1
    }

    /**
     * Falls back to the persisted token when none is in memory, and returns false when neither
     * exists or the body cannot be decoded. The JWT "exp" claim is in seconds and is scaled to
     * milliseconds before it is compared with SyncTimeUtil.getTime(), so exp = 100 gives 100000. A
     * missing "exp" reads as 0 and makes the token count as expired. A body that is not a JSON
     * object makes the JSONObject constructor throw, and nothing here catches it.
     */
    fun checkAccessTokenValid(): Boolean {
        if (accessToken.isEmpty()) {
            accessToken = PreferenceUtil.getInstance().getPayAccessToken(account)
            if (accessToken.isEmpty()) {
                return false
            }
        }

        JWTUtils.decoded(accessToken)
        val decodedBody = JWTUtils.getDecodedBody(accessToken)
        if (decodedBody.isEmpty()) {
            return false
        }
        val jsonBody = JSONObject(decodedBody)
        val expTime = jsonBody.optLong("exp") * 1000

        return SyncTimeUtil.getTime() <= expTime
    }

    /**
     * Reuses the cached signup response when there is one. Otherwise it posts a signup, caches the
     * reply and shows its secret. This method does not touch isLoading, and an error goes to
     * commend.
     */
    fun signUp() {
        if (signupJsonObject != null) {
            handleTwoFactorAuthScreen(signupJsonObject!!)
        } else {
            AccountManager.getInstance().postWalletSignUp(account)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    signupJsonObject = response
                    handleTwoFactorAuthScreen(response)
                }, { error ->
                    commend.value = BaseCommand.Error(error)
                    error.printStackTrace()
                })
        }
    }

    /**
     * Shared by signUp and deActivate. It publishes the secret and, when one is present, the
     * otpauth link.
     */
    private fun handleTwoFactorAuthScreen(jsonObject: JSONObject) {
        val secret = jsonObject.optString("secret", "none")
        authCode.value = secret
        val qrLink = jsonObject.optString("otpauthUrl", "")
        if (qrLink.isNotEmpty()) {
            otpauthUrl.value = qrLink
        }

    }

    /**
     * Splits each six-character code into two groups of three, so "123456" becomes "123 456", and
     * puts one code on each line. Codes of any other length are kept as they are. The last newline
     * is removed, so an empty list yields "". A null list leaves backupCodeStr unchanged.
     */
    fun getBackupCodeString() {
        if (backupCodesList != null) {
            val builder = StringBuilder()
            for (code in backupCodesList!!) {
                // substring(0..2) takes an inclusive range, so it gives the first three
                // characters, and substring(3) gives the rest.
                if (code.length == 6) {
                    builder.append(code.substring(0..2)).append(" ")
                        .append(code.substring(3))
                        .append("\n")
                } else {
                    builder.append(code).append("\n")
                }
            }
            if (builder.isNotEmpty()) {
                builder.deleteCharAt(builder.length - 1)
            }
            backupCodeStr.value = builder.toString()
        }
    }

    /**
     * Always fetches from the server and refreshes the cache. It reports through result instead of
     * commend, so a screen watching only commend does not see these errors.
     */
    fun checkSelfState() {
        isLoading.value = true
        AccountManager.getInstance().getSelfState(account)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { isLoading.value = false }
            .subscribe({ response ->
                val userState = UserState().also {
                    // optBoolean turns any missing field into false, so an empty response reads as
                    // a user with nothing active and no signup.
                    it.activePassword = response.optBoolean("activePassword")
                    it.activePhone = response.optBoolean("activePhone")
                    it.activeEmail = response.optBoolean("activeEmail")
                    it.active2fa = response.optBoolean("active2fa")
                    it.hasAlreadySignup = response.optBoolean("alreadySignup")
                    it.walletSwitch = response.optBoolean("walletSwitch")
                }
                selfState = userState

                result.value = BaseCommand.Success("", userState)
            }, { error ->
                result.value = BaseCommand.Error(error)
                error.printStackTrace()
            })
    }

    /**
     * Answers from the cached state without a request when it exists. A fetched state is cached
     * and sent to chatroomUserState, and errors go to commend.
     */
    fun checkChatroomSelfState() {
        if (selfState != null) {
            chatroomUserState.value = selfState
        } else {
            isLoading.value = true
            AccountManager.getInstance().getSelfState(account)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { isLoading.value = false }
                .subscribe({ response ->
                    val userState = UserState().also {
                        it.activePassword = response.optBoolean("activePassword")
                        it.activePhone = response.optBoolean("activePhone")
                        it.activeEmail = response.optBoolean("activeEmail")
                        it.active2fa = response.optBoolean("active2fa")
                        it.hasAlreadySignup = response.optBoolean("alreadySignup")
                        it.walletSwitch = response.optBoolean("walletSwitch")
                    }
                    selfState = userState

                    chatroomUserState.value = userState
                }, { error ->
                    commend.value = BaseCommand.Error(error)
                    error.printStackTrace()
                })
        }

    }

    /**
     * Same flow as signIn but authenticates with a backup code. A reply without "accessToken"
     * stores an empty token and still reports Success, after which checkAccessTokenValid returns
     * false.
     */
    fun signInBackupCode(authCode: String) {
        isLoading.value = true
        AccountManager.getInstance().postWalletSignInBackupCode(account, authCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { isLoading.value = false }
            .subscribe({ response ->
                accessToken = response.optString("accessToken")
                PreferenceUtil.getInstance().setPayAccessToken(account, accessToken)
                commend.value = BaseCommand.Success(null, null)
            }, { error ->
                commend.value = BaseCommand.Error(error)
                error.printStackTrace()
            })
    }

    /**
     * Stores the returned token in memory and in preferences before reporting Success, so a screen
     * that reacts to commend can read accessToken straight away.
     */
    fun signIn(authCode: String) {
        isLoading.value = true
        AccountManager.getInstance().postWalletSignIn(account, authCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { isLoading.value = false }
            .subscribe({ response ->
                accessToken = response.optString("accessToken")
                PreferenceUtil.getInstance().setPayAccessToken(account, accessToken)
                commend.value = BaseCommand.Success(null, null)
            }, { error ->
                commend.value = BaseCommand.Error(error)
                error.printStackTrace()
            })
    }

    /**
     * Activation returns a token and may return backup codes. selfState is cleared so the next
     * chat room check sees the activated state.
     */
    fun activate(authCode: String) {
        isLoading.value = true
        AccountManager.getInstance().postWalletAuthCode(account, authCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { isLoading.value = false }
            .subscribe({ response ->
                accessToken = response.optString("accessToken")
                PreferenceUtil.getInstance().setPayAccessToken(account, accessToken)
                selfState = null
                response.optJSONArray("backupCode")?.let {
                    backupCodesList = ArrayList()
                    var i = 0
                    val len = it.length()
                    while (i < len) {
                        // optString(i++) reads index i and then advances it, so each array element
                        // is added exactly once, in order.
                        backupCodesList?.add(it.optString(i++))
                    }
                }
                commend.value = BaseCommand.Success(null, null)
            }, { error ->
                commend.value = BaseCommand.Error(error)
                error.printStackTrace()
            })
    }

    /**
     * While a signup response is cached, no deactivation request is sent and the cached secret is
     * shown again. Once a request finishes, success or failure, the token is cleared in memory and
     * in preferences.
     */
    fun deActivate() {
        if (signupJsonObject != null) {
            handleTwoFactorAuthScreen(signupJsonObject!!)
        } else {
            isLoading.value = true
            AccountManager.getInstance().postDeActivate(account)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { isLoading.value = false }
                .subscribe({ response ->
                    signupJsonObject = response
                    handleTwoFactorAuthScreen(response)
                    selfState = null
                    accessToken = ""
                    PreferenceUtil.getInstance().setPayAccessToken(account, "")
                }, { error ->
                    commend.value = BaseCommand.Error(error)
                    error.printStackTrace()
                    selfState = null
                    accessToken = ""
                    PreferenceUtil.getInstance().setPayAccessToken(account, "")
                })
        }
    }

    /**
     * For page 1 the list is replaced. For a later page the earlier items are put in front of the
     * new ones, so a stored list of 10 plus 5 new items gives 15, oldest first. The stored page
     * index and total come from the server's "page_index" and "page_total". A type other than "",
     * "withdrawal" or "deposit" stores nothing and sets no loading flag, and errors are only
     * printed.
     */
    fun getTransactions(token: String, type: String, page: Int) {
        setHistoryLoading(type, true)
        AccountManager.getInstance().getTransactions(account, token, type, page)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { setHistoryLoading(type, false) }
            .subscribe({ jsonObject ->
                val transactionArray = ArrayList<PayTransactionData>()
                val array = jsonObject.getJSONArray("transactions")
                for (i in 0 until array.length()) {
                    transactionArray.add(PayTransactionData(array.getJSONObject(i)))
                }
                when (type) {
                    "" -> {
                        if (page > 1 && allTransactionsResponse.value != null) {
                            transactionArray.addAll(0, allTransactionsResponse.value!!.transactions)
                        }
                        allTransactionsResponse.value = PayTransactionResponseData(
                            jsonObject.optInt("page_index"),
                            jsonObject.optInt("page_total"),
                            transactionArray
                        )
                    }

                    "withdrawal" -> {
                        if (page > 1 && expenditureTransactionsResponse.value != null) {
                            transactionArray.addAll(
                                0,
                                expenditureTransactionsResponse.value!!.transactions
                            )
                        }
                        expenditureTransactionsResponse.value = PayTransactionResponseData(
                            jsonObject.optInt("page_index"),
                            jsonObject.optInt("page_total"),
                            transactionArray
                        )
                    }

                    "deposit" -> {
                        if (page > 1 && revenueTransactionsResponse.value != null) {
                            transactionArray.addAll(
                                0,
                                revenueTransactionsResponse.value!!.transactions
                            )
                        }
                        revenueTransactionsResponse.value = PayTransactionResponseData(
                            jsonObject.optInt("page_index"),
                            jsonObject.optInt("page_total"),
                            transactionArray
                        )
                    }
                }

            }, { error ->
                error.printStackTrace()
            })
    }

    /**
     * Uses the same type mapping as getTransactions, and any other type is ignored.
     */
    private fun setHistoryLoading(type: String, value: Boolean) {
        when (type) {
            "" -> {
                isHistoryAllLoading.value = value
            }

            "withdrawal" -> {
                isHistoryExpenditureLoading.value = value
            }

            "deposit" -> {
                isHistoryRevenueLoading.value = value
            }
        }
    }

    /**
     * Call this to make the next signUp or deActivate contact the server instead of reusing the
     * cached response.
     */
    fun clearSignupObject() {
        signupJsonObject = null
    }

    /**
     * Clears the disposable container before the model is destroyed.
     */
    override fun onCleared() {
        super.onCleared()
        compositeDisposable.clear()
    }

    /**
     * Parses the balance response into PayAssetsEntity.PayAssetsInfo and publishes it, and errors
     * go to commend.
     */
    fun getPayBalance() {
        isLoading.value = true
        AccountManager.getInstance().getPayBalance(account)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { isLoading.value = false }
            .subscribe({ response ->
                Log.d(TAG, "getPayBalance(): " + response)
                val info = PayAssetsEntity.PayAssetsInfo(response)
                Log.d(TAG, "payAssestsInfo(): " + info)
                payAssetsInfo.value = info
            }, { error ->
                commend.value = BaseCommand.Error(error)
                error.printStackTrace()
            })
    }

    /**
     * Sends a transfer to an external address with the given verification code. Any successful
     * response sets PayTransferSuccess.
     */
    fun transferExternal(
        transferAddress: String?,
        transferMount: String,
        transferToken: String,
        verifyCode: String
    ) {
        isLoading.value = true
        AccountManager.getInstance()
            .transactionExternal(
                account,
                transferAddress,
                transferMount,
                transferToken,
                verifyCode
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { isLoading.value = false }
            .subscribe({ response ->
                response.optInt("status")
                currentPayTransferStatus.value = PayTransferStatus.PayTransferSuccess
            }, { error ->
                if (error is VolleyError) {
                    // Only Volley errors carry a message for the UI. If extracting it throws, or
                    // the error is of another kind, the transfer is marked as failed without a
                    // new message.
                    try {
                        val errorMessage = ToolsKt.getVolleyErrorMessage(error)
                        currentPayTransferFailedMessage.value = errorMessage
                        currentPayTransferStatus.value = PayTransferStatus.PayTransferFailed
                        return@subscribe
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                currentPayTransferStatus.value = PayTransferStatus.PayTransferFailed
                error.printStackTrace()
            })
    }

    /**
     * Same flow as transferExternal but calls transactionInternal, so it covers transfers inside
     * the service.
     */
    fun transferToFriend(
        transferAddress: String?,
        transferMount: String,
        transferToken: String,
        verifyCode: String
    ) {
        isLoading.value = true
        AccountManager.getInstance()
            .transactionInternal(
                account,
                transferAddress,
                transferMount,
                transferToken,
                verifyCode
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { isLoading.value = false }
            .subscribe({ response ->
                response.optInt("status")
                currentPayTransferStatus.value = PayTransferStatus.PayTransferSuccess
            }, { error ->
                if (error is VolleyError) {
                    // As in transferExternal, a failure to read the Volley message leaves the
                    // message unchanged, and the status is still set to Failed below.
                    try {
                        val statusMessage = ToolsKt.getVolleyErrorMessage(error)
                        currentPayTransferFailedMessage.value = statusMessage
                        currentPayTransferStatus.value = PayTransferStatus.PayTransferFailed
                        return@subscribe
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                currentPayTransferStatus.value = PayTransferStatus.PayTransferFailed
                error.printStackTrace()
            })
    }

    /**
     * Within this class only Success and Failed are assigned.
     */
    enum class PayTransferStatus {
        PayTransferNone,
        PayTransferSuccess,
        PayTransferFailed,
    }

    /**
     * Reports 1 when the contact's state has "active2fa" true, and 0 when it is false or missing.
     * An error leaves the flag unchanged and goes to commend.
     */
    fun checkOtherUserState(contact: Contact) {
        AccountManager.getInstance().getOtherUserState(account, contact.accountName)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { isLoading.value = false }
            .subscribe({ response ->
                Log.d(TAG, "checkOtherUserState: $response")
                if (response.optBoolean("active2fa")) {
                    isUserActiveWallet.value = 1
                } else {
                    isUserActiveWallet.value = 0
                }
            }, { error ->
                commend.value = BaseCommand.Error(error)
                error.printStackTrace()
            })
    }

    /**
     * The fee goes through its string form, so a fee of 0.1 becomes BigDecimal "0.1" and not the
     * binary expansion that BigDecimal(0.1) would give. "type" and "token" are only logged.
     */
    fun getTransactionInternalFee(network: String) {
        AccountManager.getInstance().getInternalTransactionFee(account, network)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { isLoading.value = false }
            .subscribe({ response ->
                Log.d(TAG, "getTransactionInternalFee: $response")
                val fee = response.optDouble("fee")
                val type = response.optString("type")
                val token = response.optString("token")
                Log.d(TAG, "fee: $fee, type: $type, token: $token")
                payTransferFee.value = BigDecimal(fee.toString())
            }, { error ->
                commend.value = BaseCommand.Error(error)
                error.printStackTrace()
            })
    }

    /**
     * Same handling as getTransactionInternalFee, but fetches the fee for an external transfer on
     * the given network.
     */
    fun getTransactionExternalFee(network: String) {
        AccountManager.getInstance().getExternalTransactionFee(account, network)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { isLoading.value = false }
            .subscribe({ response ->
                Log.d(TAG, "getTransactionExternalFee: $response")
                val fee = response.optDouble("fee")
                val type = response.optString("type")
                val token = response.optString("token")
                Log.d(TAG, "fee: $fee, type: $type, token: $token")
                payTransferFee.value = BigDecimal(fee.toString())
            }, { error ->
                commend.value = BaseCommand.Error(error)
                error.printStackTrace()
            })
    }
}
