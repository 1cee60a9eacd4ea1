/*
 * Shows who has and has not read a one-to-one or group chat message, along with any feedback
 * messages left on it. onCreate takes the message from the intent, chooses group or one-to-one
 * mode and then runs loadData on a new thread. loadData sorts account names into read and unread
 * lists. getReadItemList and getUnreadItemList turn those lists, together with the feedback
 * messages, into adapter items, and the adapter is set on the UI thread. Names become contacts
 * through the group member list or local data, and a new contact is added when none exists.
 * Tapping a contact opens its card unless group rules block it.
 */
package com.cymevia.securecomm.ui2.messageInfo

import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cymevia.securecomm.R
import com.cymevia.securecomm.db.SecureCommDBManager
import com.cymevia.securecomm.db.data.ChatMessage
import com.cymevia.securecomm.db.data.Contact
import com.cymevia.securecomm.db.data.FeedbackItemBean
import com.cymevia.securecomm.db.data.FeedbackMessage
import com.cymevia.securecomm.db.data.GroupChatMessage
import com.cymevia.securecomm.db.data.GroupInfo
import com.cymevia.securecomm.mqtt.MqttClientManager
import com.cymevia.securecomm.mqtt.data.GlobalData
import com.cymevia.securecomm.ui.util.ConstantUtil
import com.cymevia.securecomm.ui.util.Log
import com.cymevia.securecomm.ui2.view.BaseActivity
import com.cymevia.securecomm.ui2.view.util.AdminLevelUtil
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities
import com.cymevia.securecomm.ui2.view.util.Tools
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Registers itself as the adapter's ContactClickListener, so taps in the list come back to
 * onContactClick.
 */
class MessageInfoActivity : BaseActivity(), MessageInfoAdapter.ContactClickListener {
    private lateinit var recyclerView: RecyclerView
    private lateinit var toolbar: Toolbar

    private var listAdapter: MessageInfoAdapter? = null

    /**
     * Only one of chatMessage and groupChatMessage is set in onCreate, and isGroup tells loadData
     * which one its non-null assertions rely on.
     */
    private var chatMessage: ChatMessage? = null
    private var groupChatMessage: GroupChatMessage? = null

    private var isGroup = false
    private var groupInfo: GroupInfo? = null
    private var userName: String? = null
    /**
     * Filled only in group mode by loadData; getContact searches it before any other lookup.
     */
    private var memberContactList: ArrayList<Contact>? = null
    /**
     * True when the group's type is 1; the adapter receives it, unlisted names get anonymous
     * placeholders and contact taps are ignored.
     */
    private var isAnonymousGroup = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_info)
        if (intent.extras != null) {
            val message = intent.getParcelableExtra<Parcelable>("KEY_MESSAGE")
            // Only ChatMessage and GroupChatMessage extras are recognised; anything else leaves
            // every message field unset.
            if (message is ChatMessage) {
                this.chatMessage = message
                this.isGroup = false
                // In one-to-one mode the account is the user's name, while group mode maps it
                // through Tools.getGroupUserName; loadData compares members against this value to
                // mark the user as read.
                this.userName = this.account
                Log.writeEventLogToFireBase(Log.K_1v1_enter_message_info, null, this)
            } else if (message is GroupChatMessage) {
                this.groupChatMessage = message
                this.isGroup = true
                this.groupInfo = SecureCommDBManager.getInstance(account)
                    .getGroupInfoById(groupChatMessage!!.groupId)
                this.userName = Tools.getGroupUserName(groupInfo, account)
                isAnonymousGroup = groupInfo != null && groupInfo!!.type == 1
                Log.writeEventLogToFireBase(Log.K_group_enter_message_info, null, this)
            }
        }
        initView()
        // observeOn(newThread) moves loadData off the main thread, and doFinally hides the
        // progress dialog after success or error.
        Observable.just(1)
            .observeOn(Schedulers.newThread())
            .doFinally { hideProgressDialog() }
            .subscribe({
                loadData()
            }, {
                it.printStackTrace()
            })
    }

    private fun initView() {
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun loadData() {
        val feedbackMessages: ArrayList<FeedbackMessage>

        val readContactList = arrayListOf<String>()
        val unreadContactList = arrayListOf<String>()

        if (isGroup) {
            memberContactList = Tools.getGroupMemberList(groupInfo, account)
            if (memberContactList != null) {
                // Only groups with more than 500 members show a progress dialog during loading.
                if (memberContactList!!.size > 500) {
                    showProgressDialog()
                }
            }

            feedbackMessages =
                SecureCommDBManager.getInstance(account).getFeedbackMessagesByFeedbackGlobalId(
                    this.groupChatMessage!!.globalId,
                    true,
                    true
                )
            SecureCommDBManager.getInstance(account)
                .updateNotificationMessageUnread(this.groupChatMessage!!.globalId)
            // Maps member account names to a time that is compared with the message's serverTime
            // below.
            val groupRead = SecureCommDBManager.getInstance(account)
                .getGroupRead(this.groupChatMessage!!.groupId)

            // Gives a comma-separated string; a missing member list becomes "", which splits into
            // one empty entry that the isEmpty check skips.
            val groupMemberList =
                Tools.getReceiverExceptOwner(this.groupInfo?.memberList ?: "", groupChatMessage!!.owner)

            val groupMemberArray = groupMemberList.split(",")
            for (member in groupMemberArray) {
                if (member.isEmpty()) continue
                if (member == this.userName) {
                    readContactList.add(member)
                } else {
                    if (groupRead.containsKey(member)) {
                        // A read time equal to serverTime counts as read. For example, with
                        // serverTime 900, a read time of 1000 or 900 is read and 800 is unread.
                        if (groupRead[member]!! >= this.groupChatMessage!!.serverTime)
                            readContactList.add(member)
                        else
                            unreadContactList.add(member)
                    } else {
                        unreadContactList.add(member)
                    }
                }
            }
            // the sender has read their own message
            readContactList.add(this.groupChatMessage!!.owner)
        } else {
            feedbackMessages =
                SecureCommDBManager.getInstance(account).getFeedbackMessagesByFeedbackGlobalId(
                    chatMessage!!.globalId,
                    false,
                    true
                )
            SecureCommDBManager.getInstance(account)
                .updateNotificationMessageUnread(chatMessage!!.globalId)
            // Only when the current account sent the message is the other party's state tested.
            // For a received message, both the account and the sender are listed as read.
            if (chatMessage!!.owner == account) {
                val chatRoom =
                    SecureCommDBManager.getInstance(account).getChatRoomByID(chatMessage!!.chatRoomId)
                val chatContact =
                    SecureCommDBManager.getInstance(account).getContactById(chatRoom.contactId)
                // The contact has read the message if a read receipt was counted
                // or the message status already is the read status of its type
                if (chatMessage!!.readCount <= 0 && chatMessage!!.status != getReadStatus(
                        chatMessage!!.msgType
                    )
                ) {
                    unreadContactList.add(chatContact.accountName)
                } else {
                    readContactList.add(chatContact.accountName)
                }

                readContactList.add(account)
            } else {
                readContactList.add(account)
                readContactList.add(
                    SecureCommDBManager.getInstance(account)
                        .getContactByAccountName(chatMessage!!.owner).accountName
                )
            }
        }

        // Order matters: getReadItemList removes names that have feedback messages from both
        // lists, so getUnreadItemList must run afterwards or those people would appear twice.
        val readItemList = getReadItemList(feedbackMessages, readContactList, unreadContactList)
        val unreadItemList = getUnreadItemList(unreadContactList)
        // The adapter is built and attached on the UI thread because loadData runs on a background
        // thread.
        AndroidUtilities.runOnUIThread {
            listAdapter = MessageInfoAdapter(readItemList, unreadItemList, isAnonymousGroup, account)
            recyclerView.adapter = listAdapter
            listAdapter!!.setContactClickListener(this)
        }
    }

    /**
     * Each unread name becomes an item holding only a contact, with no feedback message.
     */
    private fun getUnreadItemList(unreadContact: ArrayList<String>): ArrayList<FeedbackItemBean> {
        val feedbackItemList = arrayListOf<FeedbackItemBean>()
        for (feedbackMessage in unreadContact) {
            val contact: Contact = getContact(feedbackMessage)
            val feedbackItemBean = FeedbackItemBean()
            feedbackItemBean.contact = contact
            feedbackItemList.add(feedbackItemBean)
        }
        return feedbackItemList
    }

    private fun getReadItemList(
        feedbackMessages: ArrayList<FeedbackMessage>,
        readContact: ArrayList<String>,
        unreadContact: ArrayList<String>
    ): ArrayList<FeedbackItemBean> {
        val feedbackItemList = arrayListOf<FeedbackItemBean>()
        // Each feedback message yields one item. Its owner is removed from whichever list held it,
        // so that person is not listed again as a plain item. remove drops only the first match,
        // so a name listed twice stays once.
        for (feedbackMessage in feedbackMessages) {
            if (feedbackMessage.owner in readContact) {
                readContact.remove(feedbackMessage.owner)
            } else if (feedbackMessage.owner in unreadContact) {
                unreadContact.remove(feedbackMessage.owner)
            }
            val contact: Contact = getContact(feedbackMessage.owner)
            val feedbackItemBean = FeedbackItemBean()
            feedbackItemBean.contact = contact
            feedbackItemBean.feedbackMessage = feedbackMessage
            feedbackItemList.add(feedbackItemBean)
        }

        // Read names without feedback messages follow all the feedback items in the result.
        for (remainReadContact in readContact) {
            val contact: Contact = getContact(remainReadContact)
            val feedbackItemBean = FeedbackItemBean()
            feedbackItemBean.contact = contact
            feedbackItemList.add(feedbackItemBean)
        }

        return feedbackItemList
    }

    /**
     * In group mode the member list is searched first. A miss gives an anonymous placeholder in
     * anonymous groups and otherwise falls through to getOrCreateContact, which is also used when
     * the member list is null or the chat is one-to-one.
     */
    private fun getContact(contactName: String): Contact {
        if (isGroup) {
            if (memberContactList != null) {
                for (c in memberContactList!!) {
                    if (c.accountName == contactName) {
                        return c
                    }
                }
                return if (isAnonymousGroup) {
                    Tools.getAnonymousUnknowContact(contactName)
                } else {
                    getOrCreateContact(contactName)
                }
            }
        }
        return getOrCreateContact(contactName)
    }

    /**
     * Own account maps to the self contact. Other names come from GlobalData's cached contacts, or
     * are added through addContact using the name as both of the first two arguments.
     */
    private fun getOrCreateContact(contactName: String): Contact {
        val contact: Contact
        if (contactName == account) {
            contact = Tools.getSelfContact(account)
        } else {
            contact = GlobalData.getInstance(account).getContact(contactName)
                ?: SecureCommDBManager.getInstance(account).addContact(
                    contactName,
                    contactName,
                    "",
                    0,
                    false,
                    false
                ).also {
                    // The profile is requested only for contacts that were just added.
                    MqttClientManager.getInstance(account).getUserProfileFromAPI(contactName)
                }
        }
        return contact
    }

    /**
     * Taps on one's own entry never open anything. In groups, taps are ignored in anonymous groups
     * or when the group info is missing.
     */
    override fun onContactClick(contact: Contact) {
        if (contact.accountName == this.account) {
            return
        }
        if (isGroup) {
            if (isAnonymousGroup) {
                return
            }
            if (groupInfo == null) {
                return
            }
            // The alert is shown only when all three hold: the group's admin level restricts
            // private messages, the user is not an admin, and the feature flag is on.
            if (AdminLevelUtil.isMemberPrivateMessagePermission(groupInfo!!.adminLevel.toLong()) && !Tools.isAdmin(
                    groupInfo,
                    account
                ) && ConstantUtil.ENABLE_PRIVATE_MESSAGE_PERMISSION
            ) {
                AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                    .setTitle("")
                    .setMessage(getString(R.string.item_private_msg_permission_alert))
                    .setPositiveButton(getString(R.string.btn_ok), null).show()
            } else if (Tools.isInMemberList(groupInfo!!.memberList, contact.accountName)) {
                showUserContactCard(contact)
            }
        } else {
            showUserContactCard(contact)
        }
    }

    // Status a message of the given type has once it is read, -1 if none
    private fun getReadStatus(msgType: Int): Int {
        // Types missing from this mapping, such as 4, return -1, so loadData decides their read
        // state by readCount alone unless the status itself is -1.
        return when (msgType) {
            0, 7, 33, 34 -> {
                3
            }
            2 -> {
                5
            }
            3, 8 -> {
                4
            }
            6 -> {
                6
            }
            else -> {
                -1
            }
        }
    }

}
