/*
 * Drives a chat room screen by turning repository requests into LiveData values that the screen
 * observes. Most *Action methods set isLoading, call one ChatRoomRepository method with an
 * anonymous callback, and map each callback outcome onto a result field or onto a flag such as
 * isNeedShowErrorToast or a dialog flag. The block actions build their JSON request here. They
 * count a block as done only when the response's message.successes array holds the target id, and
 * only then update local data. A companion object holds state shared by every instance: the
 * video-handling flag and a lazily created ChatMessage LiveData. The methods at the end pass
 * straight through to the repository and return its results synchronously.
 */
package com.cymevia.securecomm.ui2.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.cymevia.securecomm.api.account.data.ContactData
import com.cymevia.securecomm.db.data.ChatMessage
import com.cymevia.securecomm.db.data.Contact
import com.cymevia.securecomm.db.data.GroupChatMessage
import com.cymevia.securecomm.db.data.GroupInfo
import com.cymevia.securecomm.db.data.KanbanData
import com.cymevia.securecomm.db.data.NotificationMessage
import com.cymevia.securecomm.db.data.PostBean
import com.cymevia.securecomm.db.data.UserProfileBean
import com.cymevia.securecomm.message.GetMessageBean
import com.cymevia.securecomm.mqtt.data.GlobalData
import com.cymevia.securecomm.ui.util.Log
import com.cymevia.securecomm.ui2.mvvm.SingleLiveEvent
import com.cymevia.securecomm.ui2.repo.ChatRoomRepository
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities
import com.cymevia.securecomm.ui2.view.util.Tools

import org.json.JSONArray
import org.json.JSONObject

/**
 * All data access goes through chatRoomRepository. Because the constructor takes a second argument
 * besides Application, the stock AndroidViewModel factory cannot build this class, so a custom
 * factory has to supply the repository.
 */
class ChatRoomViewModel(
    application: Application,
    private val chatRoomRepository: ChatRoomRepository
) : AndroidViewModel(application) {

    /**
     * One flag is shared by every loading action. If two requests overlap, whichever callback
     * finishes first sets it back to false while the other is still running.
     */
    @JvmField
    val isLoading = MutableLiveData<Boolean>()

    @JvmField
    val contactData = MutableLiveData<ContactData>()

    @JvmField
    val kanbanData = MutableLiveData<KanbanData>()

    @JvmField
    val qrCodeInfoObj = MutableLiveData<JSONObject>()

    @JvmField
    val qrCodeGroupInviteObj = MutableLiveData<JSONObject>()

    @JvmField
    val userProfile = MutableLiveData<UserProfileBean>()

    @JvmField
    val curPostBean = MutableLiveData<PostBean>()

    @JvmField
    val botMenuArray = MutableLiveData<JSONArray>()

    @JvmField
    val postDatas = MutableLiveData<ArrayList<PostBean>>()

    @JvmField
    val isContactBlock = MutableLiveData<Boolean>()

    @JvmField
    val isGroupBlock = MutableLiveData<Boolean>()

    @JvmField
    val reminderOtherEvery = MutableLiveData<Long>()

    /**
     * Unlike most fields, this one is a SingleLiveEvent. joinGroupAction emits the same GroupInfo
     * object it was given, after changing its relation field.
     */
    @JvmField
    val needUpdateGroupInfo = SingleLiveEvent<GroupInfo>()

    @JvmField
    val isLeaveGroup = MutableLiveData<Boolean>()

    @JvmField
    val isScrollToTopMessage = MutableLiveData<Boolean>()

    @JvmField
    val isGetToEmpty = MutableLiveData<Boolean>()

    @JvmField
    val isNeedFinishActivity = MutableLiveData<Boolean>()

    /**
     * This is set only by getPrevMessagesAction, and only when at least one returned item parsed
     * successfully. The list holds just that page, not the whole history.
     */
    @JvmField
    val messages = MutableLiveData<ArrayList<GetMessageBean>>()

    @JvmField
    val isNeedShowErrorToast = MutableLiveData<Boolean>()

    @JvmField
    val isNeedShowNotFoundDialog = MutableLiveData<Boolean>()

    /**
     * The field is private, and Java callers reach it through isNeedShowGroupInviteBlockDialog().
     * It is the only outcome of the block branch of qrCodeGroupInviteAction.
     */
    private val isNeedShowGroupInviteBlockDialog = MutableLiveData<Boolean>()

    @JvmField
    val isNeedShowUnableFindPostDialog = MutableLiveData<Boolean>()

    @JvmField
    val isNeedShowNoAdminPermissionDialog = MutableLiveData<Boolean>()

    /**
     * This is exposed through getNeedShowStrToast(). It carries a raw string rather than a
     * Boolean, and in this class only kickFromChatroomAction writes it.
     */
    private val needShowStrToast = MutableLiveData<String>()

    /**
     * This holds the token of the latest getQrcodeInfoAction call. It is written before the
     * request, so it is set even when the lookup ends in the not-found dialog.
     */
    @JvmField
    val currentQrCodeToken = MutableLiveData<String>()

    /**
     * This holds the group id of the latest qrCodeGroupInviteAction call. Like currentQrCodeToken,
     * it is stored before the result arrives.
     */
    @JvmField
    val currentInviteGroupId = MutableLiveData<Long>()

    /**
     * checkOtherUserState sets this to 1 when the contact is active and 0 when it is not. On
     * failure it emits nothing.
     */
    @JvmField
    val isUserActiveWallet = SingleLiveEvent<Int>()

    fun isNeedShowGroupInviteBlockDialog(): MutableLiveData<Boolean> {
        return isNeedShowGroupInviteBlockDialog
    }

    fun getNeedShowStrToast(): MutableLiveData<String> {
        return needShowStrToast
    }

    /**
     * Members here belong to the class, not to an instance. Their values outlive any single
     * ChatRoomViewModel and are seen by all instances at once.
     */
    companion object {

        private val TAG = ChatRoomViewModel::class.java.simpleName

        /**
         * A single process-wide flag. The companion setter and the instance setter below both
         * write this same field.
         */
        private var isIsHandlingMsgTypeVideo = false

        /**
         * This starts as null and is created on the first getChatMessageData call. After that,
         * every view model instance hands out the same object.
         */
        private var chatMsgLiveData: MutableLiveData<ChatMessage>? = null

        fun isIsHandlingMsgTypeVideo(): Boolean {
            return isIsHandlingMsgTypeVideo
        }

        fun setIsHandlingMsgTypeVideo(isHandlingMsgTypeVideo: Boolean) {
            this.isIsHandlingMsgTypeVideo = isHandlingMsgTypeVideo
        }

    }

    /**
     * This writes the companion flag, so calling it through one instance changes what
     * isIsHandlingMsgTypeVideo() returns for all instances.
     */
    fun setIsHandlingMsgTypeVideo(isHandlingMsgTypeVideo: Boolean) {
        Companion.isIsHandlingMsgTypeVideo = isHandlingMsgTypeVideo
    }

    /**
     * The LiveData is created once, then reused. The declared type is MutableLiveData<*>, so a
     * caller that wants to post a ChatMessage must cast it first.
     */
    fun getChatMessageData(): MutableLiveData<*>? {
        if (chatMsgLiveData == null) {
            chatMsgLiveData = MutableLiveData<ChatMessage>()

        }
        return chatMsgLiveData
    }

    /**
     * On success the returned ContactData goes to contactData. On failure the error string is
     * dropped, and only isNeedShowErrorToast is raised.
     */
    fun addFriendAction(account: String?, userId: Long, token: String?, targetUserName: String?, userType: Int) {

        isLoading.value = true

        // Unlike the post, bot-menu and post-card actions, these callbacks set values directly
        // without runOnUIThread. LiveData.setValue must run on the main thread, so this works only
        // if the repository delivers these callbacks there.
        chatRoomRepository.addFriendRepo(account, userId, token, targetUserName, userType, object : ChatRoomRepository.AddFriendRepoCallback {

            override fun addFriendSuccess(responseContactData: ContactData) {

                contactData.value = responseContactData

                isLoading.value = false

            }

            override fun addFriendFailed(error: String) {

                isLoading.value = false

                isNeedShowErrorToast.value = true
            }

        })

    }

    /**
     * Failure only raises the generic error toast. Success does not re-read the group; it edits
     * and re-emits the GroupInfo the caller passed in.
     */
    fun joinGroupAction(account: String?, userId: Long, token: String?, groupInfo: GroupInfo, userType: Int) {

        isLoading.value = true

        chatRoomRepository.joinGroupRepo(account, userId, token, groupInfo, userType, object : ChatRoomRepository.JoinGroupRepoCallback {

            override fun JoinGroupSuccess() {

                isLoading.value = false

                // This changes the caller's own GroupInfo instance, so any other holder of that
                // object sees the new relation value too.
                groupInfo.relation = 1

                needUpdateGroupInfo.value = groupInfo

            }

            override fun JoinGroupFailed(error: String) {

                isLoading.value = false

                isNeedShowErrorToast.value = true

            }

        })

    }

    /**
     * This does not touch isLoading and has no failure branch. kanbanData changes only when the
     * repository calls the lambda.
     */
    fun getKanbanInfoAction(account: String?, roomId: String?) {

        Log.d(TAG, "getKanbanInfoAction")

        chatRoomRepository.getKanBanInfoRepo(account, roomId) { responseKanbanData ->
            kanbanData.setValue(responseKanbanData)
        }

    }

    /**
     * There are two outcomes. A found token delivers the raw JSONObject to qrCodeInfoObj, and a
     * missing one raises the not-found dialog flag. No generic error toast is raised here.
     */
    fun getQrcodeInfoAction(account: String?, qrCodeToken: String) {

        isLoading.value = true

        currentQrCodeToken.value = qrCodeToken

        chatRoomRepository.getQrcodeInfoRepo(account, qrCodeToken, object : ChatRoomRepository.GetQrcodeInfoRepoCallback {

            override fun getQrcodeInfoSuccess(jsonObject: JSONObject) {

                isLoading.value = false

                qrCodeInfoObj.value = jsonObject

            }

            override fun getQrcodeInfoNotFound() {

                isLoading.value = false

                isNeedShowNotFoundDialog.value = true

            }

        })

    }

    /**
     * Success puts the raw response in qrCodeGroupInviteObj. The block branch raises only the
     * group-invite block dialog and leaves isNeedShowErrorToast untouched.
     */
    fun qrCodeGroupInviteAction(account: String?, qrCodeToken: String?, groupId: Long) {

        isLoading.value = true

        currentInviteGroupId.value = groupId

        chatRoomRepository.qrCodeGroupInviteRepo(account, qrCodeToken, groupId, object : ChatRoomRepository.QrcodeGroupInviteRepoCallback {

            override fun QrcodeGroupInviteRepoSuccess(jsonObject: JSONObject) {

                isLoading.value = false

                qrCodeGroupInviteObj.value = jsonObject

            }

            override fun QrcodeGroupInviteRepoBlock() {

                isLoading.value = false

                isNeedShowGroupInviteBlockDialog().value = true

            }

        })

    }

    /**
     * This passes straight to the repository with no callback, so no LiveData here changes as a
     * result.
     */
    fun createGroupAction(account: String?, groupId: Long) {

        chatRoomRepository.createGroupRepo(account, groupId)

    }

    /**
     * This forwards the deleted one-to-one messages unchanged. It is the counterpart of
     * syncDeletedGroupMessages, which is keyed by group id instead of contact account name.
     */
    fun syncDeletedChatMessages(account: String?, contactAccountName: String?, messages: ArrayList<ChatMessage>?) {

        chatRoomRepository.syncDeletedChatMessages(account, contactAccountName, messages)

    }

    fun syncDeletedGroupMessages(account: String?, groupId: Long, messages: ArrayList<GroupChatMessage>?) {

        chatRoomRepository.syncDeletedGroupMessages(account, groupId, messages)

    }

    /**
     * Success publishes the profile to userProfile. Failure carries no detail, just the generic
     * error toast.
     */
    fun getProfileByIdAction(account: String?, targetUserId: Long) {

        isLoading.value = true

        chatRoomRepository.getProfileByIdRemote(account, targetUserId, object : ChatRoomRepository.GetProfileByIdRepoCallback {

            override fun GetProfileByIdRepoSuccess(userProfileBean: UserProfileBean) {

                isLoading.value = false

                userProfile.value = userProfileBean

            }

            override fun GetProfileByIdRepoFailed() {

                isLoading.value = false

                isNeedShowErrorToast.value = true

            }

        })

    }

    /**
     * There are three outcomes: the post is published, not found (unable-to-find dialog), or
     * another error (generic toast).
     */
    fun getPostDataAction(account: String?, noteId: Long) {

        isLoading.value = true

        chatRoomRepository.getPostDataRepo(account, noteId, object : ChatRoomRepository.GetPostDataRepoCallback {

            override fun GetPostDataRepoSuccess(postBean: PostBean) {

                // This callback, and those of the bot menu and post-card actions, are wrapped in
                // runOnUIThread, so they may arrive on any thread while setValue still runs on the
                // main thread.
                AndroidUtilities.runOnUIThread {

                    isLoading.value = false

                    curPostBean.value = postBean

                }

            }

            override fun GetPostDataRepoFailed() {

                AndroidUtilities.runOnUIThread {

                    isLoading.value = false

                    isNeedShowUnableFindPostDialog.value = true

                }

            }

            override fun GetPostDataRepoError() {

                AndroidUtilities.runOnUIThread {

                    isLoading.value = false

                    isNeedShowErrorToast.value = true

                }

            }

        })

    }

    /**
     * This does not touch isLoading. Failure raises the generic toast and leaves botMenuArray at
     * its previous value.
     */
    fun getBotMenuAction(account: String?, botAccountId: Long) {

        chatRoomRepository.getBotMenuRepo(account, botAccountId, object : ChatRoomRepository.GetBotMenuRepoCallback {

            override fun GetBotMenuRepoSuccess(jsonArray: JSONArray) {

                AndroidUtilities.runOnUIThread {

                    botMenuArray.value = jsonArray

                }

            }

            override fun GetBotMenuRepoFailed() {

                AndroidUtilities.runOnUIThread {

                    isNeedShowErrorToast.value = true

                }

            }

        })

    }

    /**
     * This does not touch isLoading. postDatas is replaced by either the fresh list or the cached
     * one.
     */
    fun getPostCardDatasAction(account: String?, roomId: String?) {

        chatRoomRepository.getPostCardDatasRepo(account, roomId, object : ChatRoomRepository.GetPostCardDataRepoCallback {

            override fun GetPostCardDataRepoSuccess(postDataList: ArrayList<PostBean>) {

                AndroidUtilities.runOnUIThread {

                    postDatas.value = postDataList

                }

            }

            override fun GetPostCardDataRepoFailed() {

                AndroidUtilities.runOnUIThread {

                    // Fall back to the cached posts
                    val postCacheData = chatRoomRepository.getPostCacheData(account, roomId)
                    // Only when both the request and the cache come up empty does the user see an
                    // error; a usable cache hides the failure.
                    if (postCacheData != null) {
                        postDatas.value = postCacheData
                    } else {
                        isNeedShowErrorToast.value = true
                    }

                }

            }

        })

    }

    /**
     * The request array always holds exactly one entry for this contact. isBlock is sent as 1 or
     * 0, and the same value later goes to local storage and isContactBlock.
     */
    fun blockContactAction(account: String?, contact: Contact, isBlock: Boolean) {

        isLoading.value = true

        val contactArray = JSONArray()

        try {

            val jsonObject = JSONObject()

            // Bot contacts are identified by botAccountID and everyone else by userId. The same
            // choice is repeated in the success check, so both places must stay in step.
            jsonObject.put("contactType", if (contact.isBotAccount) "bot" else "person")

            jsonObject.put("targetId", if (contact.isBotAccount) contact.botAccountID else contact.userId)

            jsonObject.put("isBlock", if (isBlock) 1 else 0)

            contactArray.put(jsonObject)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        chatRoomRepository.blockContactRepo(account, contactArray, object : ChatRoomRepository.BlockContactRepoCallback {

            override fun BlockContactRepoSuccess(blockContactObj: JSONObject) {

                isLoading.value = false

                try {

                    // For example, a person with userId 42 counts as blocked only if
                    // message.successes contains 42. If the array lacks it, nothing is updated and
                    // no toast appears, and isLoading is simply cleared.
                    if (Tools.isContains(blockContactObj.getJSONObject("message").getJSONArray("successes"),
                            if (contact.isBotAccount) contact.botAccountID else contact.userId)) {

                        // Local state is updated in this order: first the stored contact status
                        // with the new block value, then the contact is re-added to the account's
                        // GlobalData, and only then is the screen notified.
                        chatRoomRepository.updateContactStatus(account, contact.accountName, contact.staus, isBlock)

                        GlobalData.getInstance(account).addContact(contact)

                        isContactBlock.value = isBlock
                    }

                } catch (e: Exception) {
                    e.printStackTrace()

                    // A missing "message" or "successes" key, or any throw from the updates above,
                    // ends up here. The UI sees this as the generic error.
                    isNeedShowErrorToast.value = true
                }

            }

            override fun BlockContactRepoFailed() {

                isLoading.value = false

                isNeedShowErrorToast.value = true

            }

        })

    }

    /**
     * This uses the same repository call as blockContactAction, but with contactType "chatroom"
     * and the group id as targetId.
     */
    fun blockGroupAction(account: String?, groupInfo: GroupInfo) {

        isLoading.value = true

        val contactArray = JSONArray()

        try {

            val jsonObject = JSONObject()

            jsonObject.put("contactType", "chatroom")

            jsonObject.put("targetId", groupInfo.id)

            // Groups can only be blocked here; there is no unblock path, so the flag is always 1.
            jsonObject.put("isBlock", 1)

            contactArray.put(jsonObject)

        } catch (e: Exception) {
            e.printStackTrace()
        }

        chatRoomRepository.blockContactRepo(account, contactArray, object : ChatRoomRepository.BlockContactRepoCallback {

            override fun BlockContactRepoSuccess(blockContactObj: JSONObject) {

                isLoading.value = false

                try {

                    // The confirmation check matches blockContactAction, keyed on groupInfo.id.
                    if (Tools.isContains(blockContactObj.getJSONObject("message").getJSONArray("successes"), groupInfo.id)) {

                        // On confirmed success the group is deleted locally before isGroupBlock is
                        // raised, so observers reacting to the flag find it already gone.
                        chatRoomRepository.deleteLocalGroupRepo(account, groupInfo.id)

                        isGroupBlock.value = true

                    }

                } catch (e: Exception) {
                    e.printStackTrace()

                    isNeedShowErrorToast.value = true
                }

            }

            override fun BlockContactRepoFailed() {

                isLoading.value = false

                isNeedShowErrorToast.value = true

            }

        })

    }

    /**
     * The every value returned on success goes to reminderOtherEvery. A permission refusal gets
     * its own admin dialog, separate from the generic error toast.
     */
    fun createReminderAction(account: String?, globalId: Long, duration: Long, interval: Long, topic: String?) {

        isLoading.value = true

        chatRoomRepository.createReminderRepo(account, globalId, duration, interval, topic, object : ChatRoomRepository.CreateReminderRepoCallback {

            override fun CreateReminderRepoSuccess(every: Long) {

                isLoading.value = false

                reminderOtherEvery.value = every

            }

            override fun CreateReminderRepoNoPermission() {

                isLoading.value = false

                isNeedShowNoAdminPermissionDialog.value = true

            }

            override fun CreateReminderRepoFailed() {

                isLoading.value = false

                isNeedShowErrorToast.value = true

            }

        })

    }

    /**
     * isLeaveGroup is set on every path: true only on repository success, and false on bad input
     * or failure.
     */
    fun leaveAnonymousGroupAction(account: String?, groupId: Long) {

        isLoading.value = true

        // A null or empty account, or a group id of 0, returns false at once without calling the
        // repository. isLoading is raised and cleared in the same call, and no toast is shown.
        if (account.isNullOrEmpty() || groupId == 0.toLong()) {

            isLoading.value = false

            isLeaveGroup.value = false

            return
        }

        chatRoomRepository.leaveAnonymousGroupRepo(account, groupId, object : ChatRoomRepository.LeaveAnonGroupRepoCallback {

            override fun LeaveAnonGroupRepoSuccess() {

                isLoading.value = false

                isLeaveGroup.value = true

            }

            override fun LeaveAnonGroupRepoFailed() {

                isLoading.value = false

                isLeaveGroup.value = false

                isNeedShowErrorToast.value = true

            }

        })

    }

    /**
     * This loads the page of group messages before serverTime. Results go to messages, an empty
     * page goes to isGetToEmpty, and errors go to isScrollToTopMessage set to false.
     */
    fun getPrevMessagesAction(account: String?, groupInfo: GroupInfo?, serverTime: Long) {

        isLoading.value = true

        chatRoomRepository.getPrevMessagesRepo(account, groupInfo, serverTime, object : ChatRoomRepository.GetPrevMessagesRepoCallback {

            override fun GetPrevMessagesRepoSuccess(jsonObject: JSONObject) {

                // isLoading is cleared before parsing, so it is already false on the early returns
                // below.
                isLoading.value = false

                try {

                    val messageArray = jsonObject.getJSONArray("message")

                    val messageSize = messageArray.length()

                    // An empty "message" array marks the start of history and stops here without
                    // emitting messages.
                    if (messageSize == 0) {

                        isGetToEmpty.value = true

                        return
                    }

                    val messageBeans = ArrayList<GetMessageBean>()

                    var i = 0
                    while (i < messageSize) {

                        val messageBean = GetMessageBean()

                        // Items whose parseFromJsonObject returns false are silently skipped. For
                        // example, five items where two fail to parse deliver a list of three.
                        if (messageBean.parseFromJsonObject(messageArray.getJSONObject(i))) {

                            messageBeans.add(messageBean)

                        }

                        i++
                    }

                    // If every item failed to parse, this is reported the same way as an empty
                    // page.
                    if (messageBeans.size == 0) {

                        isGetToEmpty.value = true

                        return
                    }

                    messages.value = messageBeans

                } catch (e: Exception) {

                    // A missing "message" array or a throw from getJSONObject lands here. This
                    // branch and the failure callback share this flag and give no toast.
                    isScrollToTopMessage.value = false

                }

            }

            override fun GetPrevMessagesRepoFailed() {

                isLoading.value = false

                isScrollToTopMessage.value = false

            }

        })

    }

    /**
     * On success the screen is told to finish via isNeedFinishActivity. On failure it only gets a
     * string toast; isNeedShowErrorToast is not used.
     */
    fun kickFromChatroomAction(account: String?, groupInfo: GroupInfo?) {

        isLoading.value = true

        chatRoomRepository.kickFromChatroomRepo(account, groupInfo, object : ChatRoomRepository.KickFromChatroomRepoCallback {

            override fun KickFromChatroomRepoSuccess() {

                isLoading.value = false

                isNeedFinishActivity.value = true

            }

            override fun KickFromChatroomRepoFailed() {

                isLoading.value = false

                // The literal string is posted unchanged through the string-toast LiveData. Any
                // mapping to shown text happens in the observer.
                getNeedShowStrToast().value = "30"

            }

        })

    }

    /**
     * This does not touch isLoading and has no loading or error UI. Only a successful check emits
     * a value.
     */
    fun checkOtherUserState(account: String?, contact: Contact?) {

        chatRoomRepository.checkOtherUserStateRepo(account, contact, object : ChatRoomRepository.CheckOtherUserStateRepoCallback {

            override fun CheckOtherUserStateRepoSuccess(isActive: Boolean) {

                if (isActive) {

                    isUserActiveWallet.value = 1

                } else {

                    isUserActiveWallet.value = 0

                }
            }

            // A failed check emits nothing, so observers of isUserActiveWallet get no signal that
            // it failed.
            override fun CheckOtherUserStateRepoFailed() {

            }

        })

    }

    /**
     * This and the methods below it call the repository synchronously on the caller's thread and
     * return its result unchanged.
     */
    fun getContactByAccountName(account: String?, accountName: String?): Contact? {
        return chatRoomRepository.getContactByAccountName(account, accountName)
    }

    fun getGroupInfoById(account: String?, groupId: Long): GroupInfo? {
        return chatRoomRepository.getGroupInfoById(account, groupId)
    }

    fun setUnReadNotificationMessageByReminderSender(account: String?, sender: String?, groupId: Long): ArrayList<NotificationMessage> {
        return chatRoomRepository.setUnReadNotificationMessageByReminderSender(account, sender, groupId)
    }

    fun updateNewFriend(account: String?, accountName: String?, isNewFriend: Boolean) {
        chatRoomRepository.updateNewFriend(account, accountName, isNewFriend)
    }

    fun getMessageByGlobalId(account: String?, globalId: Long, onlyShow: Boolean): ChatMessage? {
        return chatRoomRepository.getMessageByGlobalId(account, globalId, onlyShow)
    }

    fun deleteMessages(account: String?, messages: ArrayList<ChatMessage>?, msgShow: Int) {
        chatRoomRepository.deleteMessages(account, messages, msgShow)
    }

    fun getMessages(account: String?, contact: Contact?, type: Int, displayCount: Int, messages: ArrayList<ChatMessage>?): Int {
        return chatRoomRepository.getMessages(account, contact, type, displayCount, messages)
    }

    fun removeChatRoomLastMessage(account: String?, chatroomId: Long) {
        chatRoomRepository.removeChatRoomLastMessage(account, chatroomId)
    }

    fun getChatRoomIdByAccountName(account: String?, accountName: String?): Long {
        return chatRoomRepository.getChatRoomIdByAccountName(account, accountName)
    }

    /**
     * The IfNewer variant passes trTime and leaves the comparison to the repository.
     * updateChatRoomLastMessage below takes no trTime and passes its values straight through.
     */
    fun updateChatRoomLastMessageIfNewer(account: String?, chatroomId: Long, messageId: Long, serverTime: Long, trTime: Long) {
        chatRoomRepository.updateChatRoomLastMessageIfNewer(account, chatroomId, messageId, serverTime, trTime)
    }

    fun updateChatRoomLastMessage(account: String?, chatroomId: Long, messageId: Long, serverTime: Long) {
        chatRoomRepository.updateChatRoomLastMessage(account, chatroomId, messageId, serverTime)
    }

    /**
     * Unlike removeChatRoomLastMessage, there is no dedicated repository call here. Instead it
     * reuses updateGroupLastMessage with -1 for both messageId and serverTime.
     */
    fun removeGroupLastMessage(account: String?, groupId: Long) {
        chatRoomRepository.updateGroupLastMessage(account, groupId, -1, -1)
    }

    fun updateGroupLastMessageIfNewer(account: String?, groupId: Long, messageId: Long, serverTime: Long, trTime: Long) {
        chatRoomRepository.updateGroupLastMessageIfNewer(account, groupId, messageId, serverTime, trTime)
    }

    fun updateGroupLastMessage(account: String?, groupId: Long, messageId: Long, serverTime: Long) {
        chatRoomRepository.updateGroupLastMessage(account, groupId, messageId, serverTime)
    }

}
