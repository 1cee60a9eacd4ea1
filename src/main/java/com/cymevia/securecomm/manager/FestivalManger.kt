/*
 * Keeps an in-memory list of festival entries and matches message text against their keywords.
 * checkFestivalResources fills the list from the account service when the last sync is over a day
 * old, and otherwise from JSON cached in preferences. Both paths clear the list and refill it
 * through handleFestivalData under a lock on festivalDatas. A keyword match sets
 * currentFestivalData, which checkIsFestivalDuration tests against the synced clock.
 */
package com.cymevia.securecomm.manager

import android.widget.Toast
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.api.account.AccountManager
import com.cymevia.securecomm.db.data.FestivalData
import com.cymevia.securecomm.ui.util.Log
import com.cymevia.securecomm.ui.util.PreferenceUtil
import com.cymevia.securecomm.ui.util.SyncTimeUtil
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities
import io.reactivex.rxjava3.schedulers.Schedulers
import org.json.JSONObject

object FestivalManger {
    private val TAG = FestivalManger::class.java.simpleName
    /**
     * Every access here locks this list, except handleFestivalData, whose callers already hold the
     * lock.
     */
    val festivalDatas = ArrayList<FestivalData>()
    /**
     * Set only on a keyword match and not reset on refresh, so it keeps the last matched entry.
     */
    var currentFestivalData: FestivalData? = null

    // Remote festival settings are fetched at most once a day.
    fun isNeedCheckFestival(account: String): Boolean {
        val difference = SyncTimeUtil.getTime() - PreferenceUtil.getInstance()
            .getLastSyncFestivalTime(account)
        // 24 * 60 * 60 * 1000 = 86,400,000 ms. Exactly one day since the last sync still counts as
        // fresh.
        return difference > 24L * 60L * 60L * 1000L
    }

    fun checkFestivalResources(account: String) {
        if (isNeedCheckFestival(account)) {
            AccountManager.getInstance().getFestivalSetting(
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account),
            )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe({ jsonObject ->
                    val status = jsonObject.getInt("status")
                    Log.d(TAG, "checkFestivalResources, remote jsonObject: $jsonObject")
                    // Only status 1 replaces the list and updates the cache. Any other status
                    // shows a toast with that code and leaves the list unchanged.
                    if (status == 1) {
                        synchronized(festivalDatas) {
                            festivalDatas.clear()
                            handleFestivalData(jsonObject)
                        }
                        // These writes run only after handleFestivalData returns. If parsing
                        // throws, both writes are skipped and the next call fetches again.
                        PreferenceUtil.getInstance()
                            .setLastSyncFestivalTime(account, SyncTimeUtil.getTime())
                        PreferenceUtil.getInstance().setFestivalInfo(account, jsonObject.toString())
                    } else {
                        showErrorToast(status)
                    }
                }, { throwable ->
                    throwable.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(throwable)
                    showErrorToast(-1)
                })
        } else {
            synchronized(festivalDatas) {
                festivalDatas.clear()
                val jsonObject =
                    JSONObject(PreferenceUtil.getInstance().getFestivalInfo(account))
                Log.d(TAG, "checkFestivalResources, local jsonObject: $jsonObject")
                handleFestivalData(jsonObject)
            }
        }
    }

    /**
     * Appends rather than replaces, so callers must clear the list first. getJSONArray throws if
     * "festivals" is absent.
     */
    fun handleFestivalData(jsonObject: JSONObject) {
        val jsonArray = jsonObject.getJSONArray("festivals")
        val length = jsonArray.length()
        for (index in 0 until length) {
            val festivalObject = jsonArray.getJSONObject(index)
            val data = FestivalData(festivalObject)
            festivalDatas.add(data)
        }
    }

    /**
     * Scans entries, then keywords, in order, and the first keyword contained in msg wins. For
     * example, keyword "new year" matches "happy new year".
     */
    fun checkIsRemoteFestivalKeyword(msg: String): Boolean {
        synchronized(festivalDatas) {
            if (festivalDatas.size <= 0) return false
            for (festivalData in festivalDatas) {
                for (index in festivalData.keywords.indices) {
                    if (msg.contains(festivalData.keywords[index])) {
                        currentFestivalData = festivalData
                        return true
                    }
                }
            }
            return false
        }
    }

    /**
     * Uses the same scan order but returns the keyword itself and leaves currentFestivalData
     * untouched. An empty result means no match.
     */
    fun getCurrentApplyKeyword(msg: String): String {
        synchronized(festivalDatas) {
            if (festivalDatas.size <= 0) return ""
            for (festivalData in festivalDatas) {
                for (index in festivalData.keywords.indices) {
                    if (msg.contains(festivalData.keywords[index])) {
                        return festivalData.keywords[index]
                    }
                }
            }
            return ""
        }
    }

    fun checkIsFestivalDuration(): Boolean {
        // With no matched entry both bounds fall back to 0L, so any positive current time gives
        // false. Both ends are inclusive.
        val startTime = currentFestivalData?.startTime ?: 0L
        val endTime = currentFestivalData?.endTime ?: 0L
        val currentTime = SyncTimeUtil.getTime()
        return startTime <= currentTime && currentTime <= endTime
    }

    fun showErrorToast(errorCode: Int) {
        // Online, the error text gets the code appended, so status 3 ends with "(3)" and request
        // failures with "(-1)". Offline, a fixed short message is shown.
        if (SecureCommApplication.isNetworkConnected()) {
            showToast("${SecureCommApplication.getContext().getString(R.string.info_service_error)}($errorCode)")
        } else {
            showToast(R.string.network_connection_unstable_try_again, Toast.LENGTH_SHORT)
        }
    }

    fun showToast(stringResource: Int, length: Int) {
        AndroidUtilities.runOnUIThread(Runnable {
            Toast.makeText(
                SecureCommApplication.getContext(),
                SecureCommApplication.getContext().getString(stringResource),
                length
            ).show()
        })
    }

    fun showToast(string: String) {
        AndroidUtilities.runOnUIThread {
            Toast.makeText(
                SecureCommApplication.getContext(),
                string,
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
