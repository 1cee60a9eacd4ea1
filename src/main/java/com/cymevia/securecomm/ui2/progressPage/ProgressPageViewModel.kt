/*
 * Exports the messages of one contact or group chat between two server times into a UTF-8 text
 * file under the app's private "temp" directory, and reports progress to the UI.
 * handleChatMessageHistory subscribes to the history observable from ChatHistoryDataModel and
 * formats each bean with getChatMessageString, which gets sender names from getDisplayName and
 * getOrCreateContact. The text goes into a StringBuffer that is appended to the file in chunks and
 * once more after the stream ends. LiveData fields carry the loading flag and progress, and
 * commend delivers a Success with the file path or an Error.
 */
package com.cymevia.securecomm.ui2.progressPage

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.db.SecureCommDBManager
import com.cymevia.securecomm.db.data.BaseMessageBean
import com.cymevia.securecomm.db.data.ChatMessage
import com.cymevia.securecomm.db.data.Contact
import com.cymevia.securecomm.db.data.GroupChatMessage
import com.cymevia.securecomm.db.data.GroupInfo
import com.cymevia.securecomm.mqtt.MqttClientManager
import com.cymevia.securecomm.mqtt.data.GlobalData
import com.cymevia.securecomm.mqtt.data.MsgContentBean
import com.cymevia.securecomm.ui.util.Log
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter
import com.cymevia.securecomm.ui.util.PreferenceUtil
import com.cymevia.securecomm.ui2.mvvm.BaseCommand
import com.cymevia.securecomm.ui2.mvvm.ResourceProvider
import com.cymevia.securecomm.ui2.mvvm.SingleLiveEvent
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities
import com.cymevia.securecomm.ui2.view.util.Tools
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * account selects the per-account singletons (database, GlobalData, MQTT client) and decides which
 * messages count as the user's own.
 */
class ProgressPageViewModel(application: Application, val account: String) : AndroidViewModel(application) {
    /**
     * A percentage from integer division, set only on the UI thread.
     */
    val currentProgress = MutableLiveData<Int>()
    val totalCount = MutableLiveData<Int>()
    val progressString = MutableLiveData<String>()
    val isLoading = MutableLiveData<Boolean>()
    /**
     * One-shot event carrying the export result.
     */
    val commend = SingleLiveEvent<BaseCommand>()
    private val chatHistoryDataModel = ChatHistoryDataModel(account)
    private var mResourceProvider: ResourceProvider = SecureCommApplication.getInstance().resourceProvider
    private val compositeDisposable = CompositeDisposable()

    init {
        isLoading.value = false
    }

    /**
     * Puts today's date, formatted as yyyyMMdd, and the room title into a string resource. The
     * result names the file and also forms its first line, so both use the day of the call.
     */
    fun getFileTitle(roomTile: String):String {
        val dateString = SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
        return mResourceProvider.getString(R.string.download_chat_history_file_title, dateString, roomTile)
    }

    /**
     * Any file left with the same name is deleted and recreated empty, which matters because
     * writeToFile appends rather than overwrites.
     */
    private fun createChatHistoryFile(roomTile: String):File {
        val fileName = "${getFileTitle(roomTile)}.txt"
        val context = SecureCommApplication.getContext()
        val downloadFileDir = context.getDir("temp", Context.MODE_PRIVATE)
        if (!downloadFileDir.exists()) downloadFileDir.mkdirs()
        val newFile = File(downloadFileDir, fileName)
        if (newFile.exists()) newFile.delete()
        newFile.createNewFile()
        return newFile
    }

    override fun onCleared() {
        super.onCleared()
        compositeDisposable.clear()
    }

    /**
     * Opens the file in append mode so that each buffer flush and the final write follow one
     * another; use closes the writer and stream even if the write throws.
     */
    private fun writeToFile(file: File, sb: StringBuffer) {
        FileOutputStream(file, true).use { fileOutputStream ->
            OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8).use { writer ->
                writer.write(sb.toString())
            }
        }
    }

    /**
     * Must be called on the main thread, since it sets isLoading with setValue. chatroom is a
     * Contact or GroupInfo; any other object gets the title "none" and empty sender names.
     */
    fun handleChatMessageHistory(chatroom: Any, beginServerTime: Long, endServerTime: Long) {
        isLoading.value = true
        val chatroomTitle = when(chatroom) {
            is Contact -> chatroom.nameForDisplay
            is GroupInfo -> chatroom.title
            else -> "none"
        }
        val chatHistoryFile = createChatHistoryFile(chatroomTitle)
        val sb = StringBuffer()
        // counter, lastDateString and the period times are plain locals captured by the callbacks,
        // which run one after another on the single observeOn thread.
        var counter = 0
        var lastDateString = ""
        var exportFailed = false
        // Stage of the period header: 0 before any bean, 1 after the first, 2 once the header is
        // written.
        val counterPeriod = AtomicInteger(0)
        var endPeriodTime = 0L
        var beginPeriodTime = 0L
        val disposable =
            chatHistoryDataModel.getObservableMessageHistory(chatroom, beginServerTime, endServerTime)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.newThread())
            .doOnSubscribe {
                sb.append("${getFileTitle(chatroomTitle)}\n")
            }
            .doAfterTerminate {
                // Runs after either completion or error, so the buffered remainder is written in
                // both cases; exportFailed keeps Success from being sent after an error.
                writeToFile(chatHistoryFile, sb)
                AndroidUtilities.runOnUIThread {
                    isLoading.value = false
                    if (!exportFailed) commend.value = BaseCommand.Success("Success!!", chatHistoryFile.absolutePath)
                }
            }
            .subscribe({bean ->
                when {
                    counterPeriod.get() == 0 -> {
                        // first item only marks the end of the period
                        endPeriodTime = bean.serverTime
                        counterPeriod.incrementAndGet()
                        return@subscribe
                    }
                    counterPeriod.get() == 1 -> {
                        // second item marks the start of the period
                        beginPeriodTime = bean.serverTime
                        val endDatetimeString = MessageDateTimeConverter.getChatHistoryPeriodString(beginPeriodTime)
                        val beginDatetimeString = MessageDateTimeConverter.getChatHistoryPeriodString(endPeriodTime)
                        // The period line receives the second bean's time first and the first
                        // bean's time second.
                        sb.append(mResourceProvider.getString(R.string.download_chat_history_period, endDatetimeString, beginDatetimeString)).append('\n')
                        counterPeriod.incrementAndGet()
                    }
                }
                val dateString = MessageDateTimeConverter.getChatHistoryDateString(bean.serverTime)
                // A blank line and a day header are inserted whenever a bean's day string differs
                // from the previous bean's, grouping messages by day.
                if (lastDateString != dateString) {
                    lastDateString = dateString
                    sb.append('\n')
                    sb.append(lastDateString).append('\n')
                }
                // A bean whose type or status has no format still adds an empty line here and
                // counts toward progress.
                sb.append(getChatMessageString(chatroom, bean)).append('\n')
                counter++
                // The history rows are ChatMessage or GroupChatMessage; each carries the total count.
                val total = if (bean is ChatMessage) bean.progress else (bean as GroupChatMessage).progress
                // Flushes once the buffer passes 8192 characters to bound memory; clearing it
                // afterward keeps the same text from being written twice.
                if (sb.length > 8192) {
                    writeToFile(chatHistoryFile, sb)
                    sb.setLength(0)
                }
                AndroidUtilities.runOnUIThread {
                    progressString.value = "$counter / $total"
                    // Integer percentage, for example counter 25 of total 200 gives 12.
                    currentProgress.value = counter * 100 / total
                }
                Log.i(TAG, "Current progress ${counter * 100 / total}%")
            }, { error ->
                exportFailed = true
                // The failure reaches the UI as an Error command, and the doAfterTerminate step
                // still writes whatever was buffered.
                AndroidUtilities.runOnUIThread {
                    commend.value = BaseCommand.Error(error)
                    isLoading.value = false
                }
                error.printStackTrace()
            })
        // Held so that onCleared can dispose the subscription when the ViewModel is cleared.
        compositeDisposable.add(disposable)
    }

    /**
     * In a one-to-one chat, the user's own messages use the nickname stored in preferences and
     * others use the sender contact's display name. In a group, own messages go through
     * Tools.getGroupUserDisplayName with the group, and others through the contact lookup. Any
     * other chatroom yields an empty name.
     */
    fun getDisplayName(chatroom: Any, baseMessage: BaseMessageBean): String {
        return if (chatroom is Contact) {
            if (baseMessage.owner !=  account) {
                val senderContact = getOrCreateContact(baseMessage.owner)
                senderContact.nameForDisplay
            } else {
                PreferenceUtil.getInstance().getNickName(account)
            }
        } else if (chatroom is GroupInfo) {
            if (baseMessage.owner == account) {
                Tools.getGroupUserDisplayName(chatroom, baseMessage.owner)
            } else {
                val senderContact = getOrCreateContact(baseMessage.owner)
                senderContact.nameForDisplay
            }
        } else {""}
    }

    /**
     * Picks a string resource by msgType and, for calls, by status, then fills it with the time,
     * sender name and sometimes the message body. Unknown types, call statuses outside 0 to 4, and
     * failed parses fall through to the empty string at the end.
     */
    private fun getChatMessageString(chatroom: Any, messageObject: BaseMessageBean): String {
        val nickName = getDisplayName(chatroom, messageObject)
        val dateTime = MessageDateTimeConverter.getChatHistoryTimeString(messageObject.serverTime)
        // BaseMessageBean holds neither type nor status; history rows are ChatMessage or GroupChatMessage.
        val msgType = if (messageObject is ChatMessage) messageObject.msgType else (messageObject as GroupChatMessage).msgType
        val status = if (messageObject is ChatMessage) messageObject.status else (messageObject as GroupChatMessage).status
        when (msgType) {
            // call
            1 -> {
                when (status) {
                    // Status 0 (canceled) uses the other_call resource; statuses 1 to 3 use the
                    // call resource with a declined, missed or no-answer label.
                    0 -> {
                        val callState = mResourceProvider.getString(R.string.call_history_canceled)
                        return mResourceProvider.getString(R.string.download_chat_history_other_call, dateTime, nickName, callState)
                    }
                    1 -> {
                        val callState = mResourceProvider.getString(R.string.call_history_declined)
                        return mResourceProvider.getString(R.string.download_chat_history_call, dateTime, nickName, callState)
                    }
                    2 -> {
                        val callState = mResourceProvider.getString(R.string.call_history_missed)
                        return mResourceProvider.getString(R.string.download_chat_history_call, dateTime, nickName, callState)
                    }
                    3 -> {
                        val callState = mResourceProvider.getString(R.string.call_history_no_answer)
                        return mResourceProvider.getString(R.string.download_chat_history_call, dateTime, nickName, callState)
                    }
                    4 -> {
                        // For status 4, msg holds a number that is passed to
                        // Tools.getCountDownString; an empty or non-numeric msg produces no text.
                        if (messageObject.msg.isNotEmpty()) {
                            try {
                                val timeString = Tools.getCountDownString(messageObject.msg.toLong())
                                return mResourceProvider.getString(R.string.download_chat_history_call, dateTime, nickName, timeString)
                            } catch (e: Exception) { e.printStackTrace()}
                        }
                    }
                }

            }
            // text
            0 -> {
                try {
                    // MsgContentBean extracts the text from the stored msg; a message spanning
                    // several lines is wrapped in double quotes so it stays one quoted entry in
                    // the export.
                    var message = MsgContentBean(messageObject.msg, msgType).msg
                    if (message.contains("\n")) message = "\"$message\""
                    return mResourceProvider.getString(R.string.download_chat_history_text, dateTime, nickName, message)
                } catch (e: Exception) {}
            }
            // photo
            2 -> {
                // Photos include the text extracted by MsgContentBean; the media types below
                // record only time and sender.
                val message = MsgContentBean(messageObject.msg, msgType).msg
                return mResourceProvider.getString(R.string.download_chat_history_photo, dateTime, nickName, message)
            }
            3 -> return mResourceProvider.getString(R.string.download_chat_history_voice, dateTime, nickName)
            6 -> return mResourceProvider.getString(R.string.download_chat_history_video, dateTime, nickName)
            7 -> return mResourceProvider.getString(R.string.download_chat_history_gif, dateTime, nickName)
            8 -> return mResourceProvider.getString(R.string.download_chat_history_file, dateTime, nickName)
            33 -> return mResourceProvider.getString(R.string.download_chat_history_sticker, dateTime, nickName)
            34 -> return mResourceProvider.getString(R.string.download_chat_history_contact, dateTime, nickName)
            else -> {
                Log.d(TAG, "Unhandle DB MSG Type:${msgType}")
            }
        }
        return ""
    }

    /**
     * Resolves a sender account name to a Contact, first from the GlobalData cache, then from the
     * database.
     */
    private fun getOrCreateContact(contactName: String): Contact {
        val senderContact: Contact?
        // check if the sender is already a known contact
        senderContact = GlobalData.getInstance(account).getContact(contactName)
        if (null != senderContact) {
            return senderContact
        }
        var contact = SecureCommDBManager.getInstance(account).getContactByAccountName(contactName)
        // An unknown sender is stored as a new contact whose account and display name are both the
        // raw account name, and a profile request goes out through MQTT unless the name is the
        // user's own account.
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(
                contactName, contactName,
                "", 0L, false, false
            )
            if (contactName != account)
                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.accountName)
        }
        // Caching the contact lets later messages from the same sender skip the database.
        GlobalData.getInstance(account).addContact(contact)
        return contact
    }

    companion object {
        private val TAG = ProgressPageViewModel::class.java.simpleName
    }

}
