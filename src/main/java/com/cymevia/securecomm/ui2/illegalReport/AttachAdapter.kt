/*
 * RecyclerView adapter for an attachment list whose position 0 is a placeholder "add" row. The
 * backing list keeps a dummy AttachBean at index 0. getItemViewType sends position 0 to the add
 * layout and every other position to the file layout, and getDataList/setDataList remove and
 * restore that placeholder so callers handle only real attachments. Binding a file row chooses its
 * look by file extension: image files show a preview loaded from the Uri, and other files show
 * their name and formatted size. Clicks go to an AttachClickListener along with the holder's
 * layout position, so set the listener before holders are created.
 */
package com.cymevia.securecomm.ui2.illegalReport

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cymevia.securecomm.R
import com.cymevia.securecomm.ui.util.Log
import com.cymevia.securecomm.ui2.view.util.Tools
import java.util.Locale

class AttachAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private val TAG = AttachAdapter::class.java.name
        /**
         * View type codes shared by getItemViewType and onCreateViewHolder.
         */
        const val VIEW_TYPE_ADD_ITEM  = 0
        const val VIEW_TYPE_FILE_ITEM    = 1
    }

    /**
     * Index 0 is the add placeholder, and real attachments start at index 1, so list indexes equal
     * adapter positions.
     */
    private var list : java.util.ArrayList<AttachBean> = java.util.ArrayList()
    /**
     * Each holder captures this value at construction, so changing it later affects only holders
     * created afterwards.
     */
    private var mAttachClickListener: AttachClickListener? = null

    init {
        // The placeholder has an empty Uri, an empty name and size 0, and it is never bound
        // because position 0 uses AddHolder.
        list.add(AttachBean(Uri.EMPTY, "", 0L))
    }

    class AttachHolder(itemView: View, clickListener: AttachClickListener?) : RecyclerView.ViewHolder(itemView) {

        var mainView: ViewGroup = itemView.findViewById(R.id.mainView)
        var frameFile: ViewGroup = itemView.findViewById(R.id.frameFile)
        var fileIcon: ImageView = itemView.findViewById(R.id.fileIcon)
        var fileImage: ImageView = itemView.findViewById(R.id.fileImage)
        var fileName: TextView = itemView.findViewById(R.id.fileName)
        var fileSize: TextView = itemView.findViewById(R.id.fileSize)
        var fileDelete: ImageView = itemView.findViewById(R.id.fileDelete)
        var frameImage: ViewGroup = itemView.findViewById(R.id.frameImage)

        var attachBean: AttachBean? = null
        /**
         * Set when the bound file has one of the image extensions.
         */
        var isPicture = false

        init {
            // layoutPosition is read at click time, so it reflects the row's current place after
            // earlier inserts or removals, and it can be passed straight to getItem or
            // removeAttach.
            mainView.setOnClickListener { v -> clickListener?.onAttachClick(v, layoutPosition) }
            fileDelete.setOnClickListener { v -> clickListener?.onAttachDeleteClick(v, layoutPosition) }
        }
    }

    class AddHolder(itemView: View, clickListener: AttachClickListener?) : RecyclerView.ViewHolder(itemView) {

        var mainView: ViewGroup = itemView.findViewById(R.id.mainView)

        init {
            mainView.setOnClickListener {
                clickListener?.onAttachAddClick()
            }
        }
    }

    interface AttachClickListener {
        fun onAttachAddClick()
        fun onAttachClick(v: View, position: Int)
        fun onAttachDeleteClick(v: View, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_ADD_ITEM) {
            AddHolder(
                LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.item_attach_file_add, parent, false),
                mAttachClickListener
            )
        } else {
            AttachHolder(
                LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.item_attach_file, parent, false),
                mAttachClickListener
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        onBindHolder(holder, position)
    }

    /**
     * Payloads are only logged and the row is fully rebound, the same as in the plain overload.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        Log.i(TAG, "payload $payloads")
        onBindHolder(holder, position)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        // For example, a list of 3 gives position 0 the add row and positions 1 and 2 file rows.
        return if (position == 0) VIEW_TYPE_ADD_ITEM else VIEW_TYPE_FILE_ITEM
    }

    fun getItem(position: Int): AttachBean {
        return list[position]
    }

    private fun onBindHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // AddHolder carries no data, so only file rows are bound.
        if (holder is AttachHolder) {
            holder.attachBean = list[position]
            handlePreviewImage(holder)
        }
    }

    private fun handlePreviewImage(holder: AttachHolder) {

        val bean = holder.attachBean!!

        // check type of file
        val fileName = bean.fileName.trim().lowercase(Locale.getDefault())
        // For example, " Scan.Final.JPG " becomes "scan.final.jpg" and the last dot gives ".jpg";
        // a name with no dot gives "" and goes to the non-image branch.
        val ext = if (fileName.contains(".")) fileName.substring(fileName.lastIndexOf(".")) else ""

        when(ext){
            // image file: show preview
            ".bmp", ".gif", ".jpg", ".png", ".jpeg" -> {
                holder.frameFile.visibility = View.GONE
                holder.frameImage.visibility = View.VISIBLE
                holder.isPicture = true
                getPreviewImage(holder, bean)
            }
            // other file: show name and size
            else -> {
                holder.frameFile.visibility = View.VISIBLE
                holder.frameImage.visibility = View.GONE
                // Shows the trimmed, lowercased name rather than the name as stored.
                holder.fileName.text = fileName
                holder.fileSize.text = Tools.getFileSizeDisplay(bean.fileSize)
            }
        }
    }

    private fun getPreviewImage(holder: AttachHolder, bean: AttachBean) {
        val ctx = holder.itemView.context
        Tools.displayImageFromUri(ctx, holder.fileImage, bean.uri)
    }

    fun getDataList(): MutableList<AttachBean> {
        // subList is a view backed by the adapter's list, so changes made through it alter the
        // adapter's data; with only the placeholder present, a new empty list is returned.
        return if (list.size > 1) list.subList(1, list.size) else ArrayList()
    }

    fun setDataList(dataList: MutableList<AttachBean>) {
        // The caller's list is copied before the placeholder is inserted, so dataList[i] appears
        // at position i+1 and later changes to dataList are not seen.
        list = ArrayList(dataList)
        list.add(0, AttachBean(Uri.EMPTY, "", 0L))
        notifyDataSetChanged()
    }

    fun removeAttach(index: Int) {
        // index is an adapter position, so 1 removes the first real attachment; an index at or
        // past the end is ignored.
        if (index < list.size) {
            list.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    fun addAttach(attachBean: AttachBean) {
        list.add(attachBean)
        // The new item is at the last index, so with the placeholder and two files it is inserted
        // at position 3.
        notifyItemInserted(list.size - 1)
    }

    fun setAttachClickListener(clickListener: AttachClickListener?) {
        // Existing holders keep the listener they captured when created.
        mAttachClickListener = clickListener
    }
}
