package com.cymevia.securecomm.ui2.messageInfo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cymevia.securecomm.R
import com.cymevia.securecomm.SecureCommApplication
import com.cymevia.securecomm.db.data.Contact
import com.cymevia.securecomm.db.data.FeedbackItemBean
import com.cymevia.securecomm.ui2.mvvm.ResourceProvider
import com.cymevia.securecomm.ui2.view.util.Tools

import pl.droidsonroids.gif.GifImageView

/**
 * Adapter used for showing list of read and un read messages.
 */
class MessageInfoAdapter(val readList: List<FeedbackItemBean>, val unReadList: List<FeedbackItemBean>, val isAnonymousGroup: Boolean, val account: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val thumbSize = 36
    val resourceProvider: ResourceProvider = SecureCommApplication.getInstance().resourceProvider
    private var TYPE_SECTION = 0
    private val TYPE_ITEM = 1
    val list = ArrayList<Any>()
    private var clickListener: ContactClickListener? = null

    init {
        // Rows are laid out as the Read header, the read items, the Unread header, then the unread
        // items. Both headers are added even when their list is empty. For example, 2 read and 3
        // unread give 7 rows, with headers at positions 0 and 3. The entries are copied here once,
        // so later changes to readList or unReadList do not show up.
        list.add(Section(true, readList.size))
        list.addAll(readList)
        list.add(Section(false, unReadList.size))
        list.addAll(unReadList)
    }

    /**
     * An interface to be implemented by a listener if he wants to receive callback for clicked contact
     */
    interface ContactClickListener {
        /**
         * Contact clicked
         *
         * @param contact : clicked contact
         */
        fun onContactClick(contact: Contact)
    }

    /**
     * Used for inflating the view
     *
     * @param parent:   Parent view
     * @param viewType: type of the view
     * @return : viewholder for the items in the list
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        // Any type other than TYPE_SECTION is inflated as a contact row, matching the two values
        // getItemViewType returns.
        if (viewType == TYPE_SECTION) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_section6, parent, false)
            viewHolder = MessageSection(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_message_info, parent, false)
            viewHolder = MessageInfoHolder(view)
        }
        return viewHolder
    }

    /**
     * Viewholder for showing title of section, either "Read" or "Unread"
     */
    inner class MessageSection(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val section: TextView = itemView.findViewById(R.id.textSection)
    }

    /**
     * Viewholder for the contact item
     */
    inner class MessageInfoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textContact: TextView = itemView.findViewById(R.id.textContact)
        val imgStatus: ImageView = itemView.findViewById(R.id.imgStatus)
        val gifStatus: GifImageView = itemView.findViewById(R.id.gifStatus)
        val imgMemberThumb: ImageView = itemView.findViewById(R.id.imgMemberThumb)

        init {
            itemView.setOnClickListener {
                if (clickListener != null) {
                    // Only item rows get a MessageInfoHolder, so the row at this position holds a
                    // FeedbackItemBean and never a Section.
                    val bean = list[adapterPosition] as FeedbackItemBean
                    clickListener!!.onContactClick(bean.contact)
                }
            }
        }
    }

    /**
     * This function overrides onBindViewHolder(). It binds the data from the list to View,
     * which is visible to the user.
     */
    override fun onBindViewHolder(holder1: RecyclerView.ViewHolder, position: Int) {
        if (holder1 is MessageSection) {
            val section = list[position] as Section
            if (section.isRead) {
                // The header text is the label, a space, then the count, so a count of 3 appends "
                // 3" to the label.
                holder1.section.text = resourceProvider.getString(R.string.msg_read) + " " + section.count
            } else {
                holder1.section.text = resourceProvider.getString(R.string.text_unread) + " " + section.count
            }
        } else if (holder1 is MessageInfoHolder) {
            val bean = list[position] as FeedbackItemBean
            // Values 1 to 3 and 5 to 11 show their drawable in gifStatus and hide imgStatus. Value
            // 4 hides both views.
            bean.feedbackMessage?.apply {
                if (feedbackValue == 1) {
                    holder1.gifStatus.setImageResource(R.drawable.img_feedback_1)
                    holder1.imgStatus.visibility = View.GONE
                    holder1.gifStatus.visibility = View.VISIBLE
                } else if (feedbackValue == 2) {
                    holder1.gifStatus.setImageResource(R.drawable.img_feedback_2)
                    holder1.imgStatus.visibility = View.GONE
                    holder1.gifStatus.visibility = View.VISIBLE
                } else if (feedbackValue == 3) {
                    holder1.gifStatus.setImageResource(R.drawable.img_feedback_3)
                    holder1.imgStatus.visibility = View.GONE
                    holder1.gifStatus.visibility = View.VISIBLE
                } else if (feedbackValue == 4) {
                    holder1.imgStatus.setImageResource(android.R.color.transparent)
                    holder1.imgStatus.visibility = View.GONE
                    holder1.gifStatus.visibility = View.GONE
                } else if (feedbackValue == 5) {
                    holder1.gifStatus.setImageResource(R.drawable.img_feedback_5)
                    holder1.imgStatus.visibility = View.GONE
                    holder1.gifStatus.visibility = View.VISIBLE
                } else if (feedbackValue == 6) {
                    holder1.gifStatus.setImageResource(R.drawable.img_feedback_6)
                    holder1.imgStatus.visibility = View.GONE
                    holder1.gifStatus.visibility = View.VISIBLE
                } else if (feedbackValue == 7) {
                    holder1.gifStatus.setImageResource(R.drawable.img_feedback_7)
                    holder1.imgStatus.visibility = View.GONE
                    holder1.gifStatus.visibility = View.VISIBLE
                } else if (feedbackValue == 8) {
                    holder1.gifStatus.setImageResource(R.drawable.img_feedback_8)
                    holder1.imgStatus.visibility = View.GONE
                    holder1.gifStatus.visibility = View.VISIBLE
                } else if (feedbackValue == 9) {
                    holder1.gifStatus.setImageResource(R.drawable.img_feedback_9)
                    holder1.imgStatus.visibility = View.GONE
                    holder1.gifStatus.visibility = View.VISIBLE
                } else if (feedbackValue == 10) {
                    holder1.gifStatus.setImageResource(R.drawable.img_feedback_10)
                    holder1.imgStatus.visibility = View.GONE
                    holder1.gifStatus.visibility = View.VISIBLE
                } else if (feedbackValue == 11) {
                    holder1.gifStatus.setImageResource(R.drawable.img_feedback_11)
                    holder1.imgStatus.visibility = View.GONE
                    holder1.gifStatus.visibility = View.VISIBLE
                }
            } ?: run {
                // With no feedbackMessage, imgStatus is cleared and gifStatus is hidden; the
                // visibility of imgStatus is left unchanged.
                holder1.imgStatus.setImageResource(android.R.color.transparent)
                holder1.gifStatus.visibility = View.GONE
            }

            holder1.textContact.text = bean.contact.nameForDisplay
            // The thumbnail is drawn at thumbSize, using the account and the anonymity flag passed
            // to this adapter.
            Tools.setGroupMemberThumbView(holder1.itemView.context, holder1.imgMemberThumb, "s", thumbSize, bean.contact, account, isAnonymousGroup)
        }
    }

    /**
     * This function tells total number of items in the list.
     */
    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * This function tells what type of ViewHolder has to be used for each item of the list.
     * This function causes the list to use 2 types of ViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        // The view type comes from the runtime class of each row, so Section entries must stay
        // distinct from FeedbackItemBean entries in the list.
        return if (list[position] is Section) {
            TYPE_SECTION
        } else {
            TYPE_ITEM
        }
    }

    /**
     * This function is used to associate a listener with the adapter
     *
     * @param contactClickListener: Listener to be attached with the adapter
     */
    fun setContactClickListener(contactClickListener: ContactClickListener) {
        this.clickListener = contactClickListener
    }

    /**
     * count is the size of the matching list when the adapter was built.
     */
    data class Section(val isRead: Boolean, val count: Int)
}
