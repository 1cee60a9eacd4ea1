/*
 * Drives the calendar sheet: initPageView fills the titles from string resources for the chosen
 * feature, then asks ChatHistoryDataModel for the chatroom's earliest and latest message server
 * times. The result is observed on the main thread, where it posts a SelectRange command and
 * formats both times into dateValueTxt. isLoading turns true when the query is subscribed and
 * false when it finishes. The subscription is held in a composite disposable that onCleared
 * clears, so a pending query is dropped once the view model is destroyed.
 */
package com.cymevia.securecomm.ui2.calendarSheet

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter
import com.cymevia.securecomm.ui2.mvvm.ResourceProvider
import com.cymevia.securecomm.ui2.mvvm.SingleLiveEvent
import com.cymevia.securecomm.ui2.progressPage.ChatHistoryDataModel
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable

class CalendarViewModel(application: Application, val account: String) : AndroidViewModel(application){
    companion object{
        private val TAG = CalendarViewModel::class.java.simpleName
    }

    //Observable!
    val pageTitleTxt = MutableLiveData<String>()
    /**
     * Holds the formatted min–max period and is set only after the range query succeeds.
     */
    val dateValueTxt = MutableLiveData<String>()
    val dateTitleTxt = MutableLiveData<String>()
    val isLoading = MutableLiveData<Boolean>()
    /**
     * Receives a SelectRange carrying the raw min and max times when the query succeeds.
     */
    val command = SingleLiveEvent<CalendarCommand>()

    private val dataModel =  ChatHistoryDataModel(account)
    private var mResourceProvider: ResourceProvider = SecureCommApplication.getInstance().getResourceProvider()
    private val compositeDisposable = CompositeDisposable()

    init {
        // Starts false so observers see a defined loading state before any query runs.
        isLoading.value = false
    }

    //summary: initialize feature of calendar page
    fun initPageView(feature: CalendarFeature, tag: Any?){
        when(feature){
            CalendarFeature.ChatHistoryPeriod -> {
                pageTitleTxt.value = mResourceProvider.getString(R.string.download_chat_history_title)
                dateTitleTxt.value = mResourceProvider.getString(R.string.download_chat_history_period_title)
                // The chatroom comes through the untyped tag, and tag!! throws a
                // NullPointerException if the caller passes null for this feature.
                getMinAndMaxMessageServerTime(tag!!)
            }
        }
    }

    //summary: get minimum and maximum server time of messages in the chatroom
    fun getMinAndMaxMessageServerTime(chatroom: Any){
        // The Disposable is added to compositeDisposable so onCleared can stop a query that is
        // still running.
        compositeDisposable.add(dataModel.getObservableMinAndMaxMessageTime(chatroom)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { isLoading.value = true }
            .doFinally { isLoading.value = false }
            .subscribe(
                {bean ->
                    isLoading.value = false
                    command.value = CalendarCommand.SelectRange(bean.minTime, bean.maxTime)
                    // Each end of the range is formatted by MessageDateTimeConverter and filled
                    // into the two arguments of the period string resource.
                    dateValueTxt.value = mResourceProvider.getString(R.string.download_chat_history_period,
                        MessageDateTimeConverter.getChatHistoryDateString(bean.minTime),
                        MessageDateTimeConverter.getChatHistoryDateString(bean.maxTime)
                    )
                },
                {e ->
                    e.printStackTrace()
                }
            ))
    }

    override fun onCleared() {
        super.onCleared()
        // clear() disposes every held subscription but leaves the container usable.
        compositeDisposable.clear()
    }
}
