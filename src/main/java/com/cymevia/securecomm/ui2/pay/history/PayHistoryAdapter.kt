/*
 * Shows pay transactions as RecyclerView rows, each with a counterparty name, a colored status, a
 * time, a signed amount, an avatar and an optional month header. Assigning transactionList runs
 * setFirstDates, which records the id of each row that starts a new month, and then refreshes the
 * whole list. onBindViewHolder later checks that id list to decide whether a row shows its header.
 * For transfer rows, the address is resolved to a Contact by getOrCreateContact, and that contact
 * decides which avatar setThumbView shows. Row taps go to one optional OnItemClickListener.
 */
package com.cymevia.securecomm.ui2.pay.history

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.databinding.ItemPayHistoryBinding
import com.cymevia.securecomm.db.SecureCommDBManager
import com.cymevia.securecomm.db.data.Contact
import com.cymevia.securecomm.mqtt.MqttClientManager
import com.cymevia.securecomm.mqtt.data.GlobalData
import com.cymevia.securecomm.ui.util.ImageCache
import com.cymevia.securecomm.ui.util.PictureUtil
import com.cymevia.securecomm.ui.util.PreferenceUtil
import com.cymevia.securecomm.ui.util.ServerConstant
import com.cymevia.securecomm.ui2.view.util.Tools
import com.cymevia.securecomm.ui2.view.util.ToolsKt
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * account is the signed-in account; it is compared with addresses and contacts to spot the user's
 * own entries.
 */
class PayHistoryAdapter(val context: Context, val account: String) :
    RecyclerView.Adapter<PayHistoryAdapter.PayHistoryHolder>() {

    class PayHistoryHolder(val itemPayHistory:ItemPayHistoryBinding):
        RecyclerView.ViewHolder(itemPayHistory.root) {
        /**
         * Set by bind just before onBindViewHolder reads it back, so it is non-null during
         * binding.
         */
        var transactionData:PayTransactionData? = null

        fun bind(item:PayTransactionData) {
            this.transactionData = item
        }
    }

    /**
     * Only assigning a new list recomputes the month headers and refreshes rows. Changing the
     * current list in place does neither.
     */
    var transactionList:ArrayList<PayTransactionData> =ArrayList()
    set(value) {
        field = value
        setFirstDates(value)
        notifyDataSetChanged()
    }

    private var mOnItemClickListener: OnItemClickListener?=null
    interface OnItemClickListener {
        fun onListItemClick(position:Int, transactionData: PayTransactionData?)
    }
    fun setOnListItemClick(listener: OnItemClickListener){
        mOnItemClickListener = listener
    }

    // ids of the first transaction of each month, which show the month header
    private val firstDateList:ArrayList<String> = ArrayList<String>()
    /**
     * Size key passed to ImageCache.getBitmap for avatar thumbnails.
     */
    private val thumbSize = "46"

    /**
     * Row time, as month/day with 24-hour time.
     */
    private val mDateFormat = SimpleDateFormat("MM/dd HH:mm", Locale.getDefault())
    /**
     * Month key, used both for the header text and for grouping rows in setFirstDates.
     */
    private val mMonthFormat = SimpleDateFormat("yyyy/MM", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PayHistoryHolder {
        val itemPayHistoryBinding = ItemPayHistoryBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )

        return PayHistoryHolder(itemPayHistoryBinding)
    }

    /**
     * Deposit and withdrawal rows keep contact null and show the raw address. Transfer rows get a
     * Contact and show its display name.
     */
    override fun onBindViewHolder(holder: PayHistoryHolder, position: Int) {
        val transactionData = transactionList[position]
        holder.bind(transactionData)
        holder.transactionData?.let {
            var displayName:String = it.address
            var contact:Contact? = null

            if((it.type == "transferIn") || (it.type == "transferOut")){
                if(displayName == account){
                    Tools.getSelfContact(account)
                }


                // Looked up on every bind; an unknown address is created here the first time it is
                // bound.
                contact = getOrCreateContact(displayName)
                displayName = contact.nameForDisplay
            }

            holder.itemPayHistory.displayNameText.text = displayName
            holder.itemPayHistory.statusText.text = it.status

            // A failed status and any status not listed share the same red color.
            val txtColor = when(it.status){
                "completed" -> ContextCompat.getColor(context, R.color.colorPrimary)
                "processing" -> ContextCompat.getColor(context, R.color.color_FB9700)
                "failed" -> ContextCompat.getColor(context, R.color.colorRedFailed)
                else -> ContextCompat.getColor(context, R.color.colorRedFailed)
            }

            // The status text and its dot use the same color.
            holder.itemPayHistory.statusText.setTextColor(txtColor)
            holder.itemPayHistory.statusDot.setCardBackgroundColor(txtColor)

            holder.itemPayHistory.timeText.text = mDateFormat.format(it.dateTimestamp)
            holder.itemPayHistory.tokenText.text = getAmountText(it.unit, it.amount, it.type)

            setThumbView(holder,it.type,contact)

            // Reports the position captured at bind time together with the bound item.
            holder.itemPayHistory.transactionLayout.setOnClickListener {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener?.onListItemClick(
                        position,
                        transactionData
                    )
                }
            }

            // The header text is always set, but its visibility below decides whether it shows.
            holder.itemPayHistory.monthText.text = mMonthFormat.format(transactionData.dateTimestamp)
            // Visibility is set in both cases because recycled holders may still show a header
            // from an earlier row.
            holder.itemPayHistory.monthText.visibility = if(firstDateList.contains(holder.transactionData?.id)){
                View.VISIBLE
            }else{
                View.GONE
            }
        }
    }

    /**
     * Prefixes "+" for transferIn and deposit and "-" for every other type. For example, type
     * "withdrawal", amount "5" and unit "TOKEN" give "-", then ToolsKt.getNumberText("5", 36),
     * then " TOKEN".
     */
    private fun getAmountText(token:String, amount:String, type:String):String{
        return StringBuilder().append(if(type == "transferIn"||type == "deposit") "+" else "-").append(ToolsKt.getNumberText(amount, 36)).append(' ').append(token).toString()
    }

    /**
     * The contact is null only for non-transfer rows. In that case an official icon is chosen by
     * type, and the transfer badge is hidden.
     */
    private fun setThumbView(holder: PayHistoryHolder, type:String, contact: Contact?){
        if(contact == null) {
            // Only "withdrawal" gets the transfer icon; deposits and any other type get the
            // receive icon.
            if (type == "withdrawal")
                holder.itemPayHistory.imgMemberThumb.setImageResource(R.drawable.ic_image_official_transfer)
            else
                holder.itemPayHistory.imgMemberThumb.setImageResource(R.drawable.ic_image_official_receive)

            holder.itemPayHistory.imgTransferIcon.visibility = View.GONE
        }else {
            // For the user's own account, the large local thumbnail is used only when a thumb key
            // is stored and the file exists. Otherwise, or when the cache returns no bitmap, the
            // avatar comes from ImageCache.getPhoto with the user's nickname.
            if (contact.accountName == account) {
                val hexAvatorKey = PreferenceUtil.getInstance().getThumbKey(account)
                val myThumbPath = PictureUtil.getMyThumbPath("l", account)
                val checkPhotoExists = File(myThumbPath).exists()

                if (hexAvatorKey.isNotEmpty() && checkPhotoExists) {
                    val thumbBitmap = ImageCache.getInstance()
                        .getBitmap(PictureUtil.getMyThumbPath("l", account), thumbSize)

                    if (thumbBitmap != null) {
                        holder.itemPayHistory.imgMemberThumb.setImageBitmap(thumbBitmap)
                    } else {
                        val bmpMyPhoto = ImageCache.getInstance().getPhoto(
                            account,
                            PreferenceUtil.getInstance().getNickName(account)
                        )

                        holder.itemPayHistory.imgMemberThumb.setImageBitmap(bmpMyPhoto)
                    }
                } else {
                    val bmpMyPhoto = ImageCache.getInstance().getPhoto(
                        account,
                        PreferenceUtil.getInstance().getNickName(account)
                    )

                    holder.itemPayHistory.imgMemberThumb.setImageBitmap(bmpMyPhoto)
                }
            } else if (contact.isBotAccount) {
                if (!contact.photoKey.isNullOrEmpty()){
                    Tools.displayOfficialThumb(
                        context,
                        holder.itemPayHistory.imgMemberThumb,
                        "${ServerConstant.S3_PERSISTENCE_DOMAIN}BotPhoto/${contact.photoKey}"
                    )
                }else {
                    holder.itemPayHistory.imgMemberThumb.setImageResource(
                        Tools.getResourceId(
                            context,
                            R.attr.drawable_avatar_offcial
                        )
                    )
                }
            } else {

                // Accounts whose names start with "#secretbase_" always get a fixed drawable,
                // whatever their photoKey.
                if (contact.accountName.startsWith("#secretbase_")) {
                    holder.itemPayHistory.imgMemberThumb.setImageResource(R.drawable.ic_image_official_personalhideout)
                } else {
                    // With a photoKey, the small local thumbnail is preferred. getPhoto is the
                    // fallback when the file is missing or cannot be decoded.
                    if (  !contact.photoKey.isNullOrEmpty()
                    ) {
                        val existsPhotoThumb =
                            PictureUtil.checkPhotoExists(
                                PictureUtil.getThumbPath(
                                    contact.accountName,
                                    "s",
                                    account
                                )
                            )

                        if (existsPhotoThumb) {


                            val thumbBitmap = ImageCache.getInstance()
                                .getBitmap(
                                    PictureUtil.getThumbPath(contact.accountName, "s", account),
                                    thumbSize
                                )

                            if (thumbBitmap != null) {
                                holder.itemPayHistory.imgMemberThumb.setImageBitmap(thumbBitmap)
                            } else {
                                val bmpPhoto = ImageCache.getInstance().getPhoto(
                                    contact.accountName,
                                    contact.nameForDisplay
                                )

                                holder.itemPayHistory.imgMemberThumb.setImageBitmap(bmpPhoto)
                            }
                        } else {


                            // getPhoto is shown at once, so the row has an avatar while the
                            // thumbnail is still missing.
                            val bmpPhoto = ImageCache.getInstance().getPhoto(
                                contact.accountName,
                                contact.nameForDisplay
                            )
                            holder.itemPayHistory.imgMemberThumb.setImageBitmap(bmpPhoto)
                            // Requests the download only when photoKey is not "-1" and the small
                            // thumbnail file is still absent. A later bind can then find the file
                            // and show it.
                            if (!contact.photoKey.isNullOrEmpty() && contact.photoKey != "-1" && PictureUtil.checkPhotoExists(
                                    PictureUtil.getThumbPath(
                                        contact.accountName,
                                        "s",
                                        account
                                    )
                                ).not()
                            ) {
                                PictureUtil.downloadPhotoFile(
                                    SecureCommApplication.getInstance(),
                                    contact.accountName,
                                    contact.photoKey,
                                    account
                                )
                            }
                        }
                    } else {
                        // Without a photoKey there is nothing to download, so the avatar always
                        // comes from getPhoto.
                        val bitmap = ImageCache.getInstance().getPhoto(
                            contact.accountName, contact.nameForDisplay
                        )

                        holder.itemPayHistory.imgMemberThumb.setImageBitmap(bitmap)
                    }
                }
            }

            // Every contact row gets a badge: transferOut shows the transfer mark, and transferIn
            // shows the receive mark.
            holder.itemPayHistory.imgTransferIcon.setImageResource(
                if (type == "transferOut") R.drawable.ic_component_avatar_mark_transfer
                else R.drawable.ic_component_avatar_mark_receive
            )

            holder.itemPayHistory.imgTransferIcon.visibility = View.VISIBLE
        }
    }

    /**
     * Resolves an address to a Contact. The user's own account is returned from
     * Tools.getSelfContact; other addresses are looked up in GlobalData.
     */
    private fun getOrCreateContact(contactRawName:String): Contact{
        if(contactRawName == account)
            return Tools.getSelfContact(account)

        var contact = GlobalData.getInstance(account).getContact(contactRawName)
        // When the lookup fails, a contact is stored with the address as its first two values, and
        // its profile is requested from the API for the new contact's accountName.
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(
                contactRawName,
                contactRawName,
                "",
                0,
                false,
                false
            )

            if(contactRawName != account)
                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.accountName)
        }

        return contact
    }

    override fun getItemCount(): Int {
        return transactionList.size
    }

    /**
     * Walks the list once and compares each item's month string with the previous item's. For
     * example, months A, A, B, A produce header ids for items 1, 3 and 4. Headers group correctly
     * only when rows of the same month sit next to each other.
     */
    private fun setFirstDates(allList:ArrayList<PayTransactionData>){
        firstDateList.clear()
        var tem = ""
        for(item in allList){
            // The empty start value never equals a formatted month, so the first item always gets
            // a header.
            if(tem != mMonthFormat.format(item.dateTimestamp)) {
                firstDateList.add(item.id)
                tem = mMonthFormat.format(item.dateTimestamp)
            }
        }
    }
}
