/*
 * Looks up the earliest and latest message server times for one chat room and streams that room's
 * messages between two server times. Each method branches on the room's type: a Contact is passed
 * to the database as is, and anything else is cast to GroupInfo and queried by its id. The time
 * range can be delivered three ways: through a callback, as an Observable subscribed on the IO
 * scheduler, or as the database manager's own message Observable.
 */
package com.cymevia.securecomm.ui2.progressPage

import android.annotation.SuppressLint
import com.cymevia.securecomm.db.SecureCommDBManager
import com.cymevia.securecomm.db.data.BaseMessageBean
import com.cymevia.securecomm.db.data.Contact
import com.cymevia.securecomm.db.data.GroupInfo
import com.cymevia.securecomm.ui2.calendarSheet.ServerTimeBean
import com.cymevia.securecomm.ui2.view.util.Tools
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * account selects which SecureCommDBManager instance answers every query, and that instance is
 * fetched again on each call.
 */
class ChatHistoryDataModel(val account: String) {
    private val TAG = ChatHistoryDataModel::class.java.simpleName

    @SuppressLint("CheckResult")
    fun getMinAndMaxMessageTime(
        chatroom: Any,
        callback: (ServerTimeBean) -> Unit
    ) {
        // A chatroom that is neither Contact nor GroupInfo makes the cast in the else branch
        // throw.
        if (chatroom is Contact) {
            val serverTimeForContact =
                SecureCommDBManager.getInstance(account)
                    .getMinAndMaxServerTimeFromChatMessage(chatroom)
            // The callback runs on the calling thread before this method returns, so the query's
            // cost falls on that thread.
            callback.invoke(serverTimeForContact)
        } else {
            val serverTimeForContactList =
                SecureCommDBManager.getInstance(account)
                    .getMinAndMaxServerTimeFromGroupMessage(
                        (chatroom as GroupInfo).id
                    )
            callback.invoke(serverTimeForContactList)
        }
    }

    @SuppressLint("CheckResult")
    fun getObservableMinAndMaxMessageTime(chatroom: Any): Observable<ServerTimeBean> {
        return if (chatroom is Contact) {
            // The query sits inside the lambda given to Tools.makeObservable, and subscribeOn
            // moves subscription work onto the IO scheduler.
            Tools.makeObservable {
                SecureCommDBManager.getInstance(account)
                    .getMinAndMaxServerTimeFromChatMessage(chatroom)
            }
                .subscribeOn(Schedulers.io())
        } else {
            Tools.makeObservable {
                SecureCommDBManager.getInstance(account)
                    .getMinAndMaxServerTimeFromGroupMessage((chatroom as GroupInfo).id)
            }
                .subscribeOn(Schedulers.io())
        }
    }

    @SuppressLint("CheckResult")
    fun getObservableMessageHistory(
        query: Any,
        beginServerTime: Long,
        endServerTime: Long
    ):
            Observable<BaseMessageBean> {
        // No scheduler is applied here, so threading comes from the manager's Observable or from
        // the caller, and both time bounds are passed through unchanged.
        return if (query is Contact) {
            SecureCommDBManager.getInstance(account).getObservableChatMessagesHistory(
                (query),
                beginServerTime,
                endServerTime
            )
        } else {
            SecureCommDBManager.getInstance(account).getObservableGroupMessagesHistory(
                (query as GroupInfo).id,
                beginServerTime,
                endServerTime
            )
        }
    }
}
