/*
 * Shows the media attached to a post being edited in a RecyclerView, one row per PostFileBean,
 * with a play icon for videos and image and remove clicks passed to OnItemClickListener. Binding
 * sets each image's height from the screen width and the image's aspect ratio, then picks a
 * source. Local files (noteId below zero) are read from filePath. Server files are shown from
 * fileUrl when mediaType is 1. When mediaType is 0 they are looked up in a private per-account
 * cache and otherwise downloaded through FileManager, with password-protected archives extracted
 * on a background thread. Each ImageView is tagged with the bean it was bound to, and delayed or
 * asynchronous displays check that tag first, so a recycled row never receives an earlier item's
 * image.
 */
package com.cymevia.securecomm.ui2.view.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.cymevia.securecomm.R
import com.cymevia.securecomm.api.account.AccountManager
import com.cymevia.securecomm.api.file.FileManager
import com.cymevia.securecomm.db.data.PostFileBean
import com.cymevia.securecomm.ui.util.ConstantUtil
import com.cymevia.securecomm.ui.util.Log
import com.cymevia.securecomm.ui.util.PreferenceUtil
import com.cymevia.securecomm.ui.util.ServerConstant
import com.cymevia.securecomm.ui.util.ZipUtil
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities
import com.cymevia.securecomm.ui2.view.util.Tools

import java.io.File
import java.io.IOException

class EditPostMediaAdapter(val ctx: Context, var items: List<PostFileBean>, var mediaType: Int?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Single receiver for both click kinds; while it is null, clicks are ignored.
     */
    private var mOnItemClickListener: OnItemClickListener? = null
    /**
     * Main account name, read again whenever a holder is created. It selects the cache directory
     * and is passed to downloads, so it is only valid after the first onCreateViewHolder.
     */
    private var account: String = ""

    fun setOnItemClickListener(mItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = mItemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View?, obj: PostFileBean?, position: Int)

        fun onItemRemove(view: View?, obj: PostFileBean?, position: Int)

    }

    /**
     * Replaces the whole list and redraws every row, since no per-item change information is
     * available.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun setData(items: List<PostFileBean>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        account = PreferenceUtil.getInstance().getMainAccount()
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_edit_post_media, parent, false)
        return OriginalViewHolder(v)
    }

    /**
     * Only fileType 0 and 2 change the play icon; any other type keeps whatever visibility the
     * recycled holder last had.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is OriginalViewHolder) {
            val c = items[position]
            Log.i(TAG, "onBindViewHolder, postFileBean: $c")
            // Any failure while binding is logged and the holder's image is cleared.
            try {
                if (c.fileType == 0) {
                    holder.videoPlayImg.visibility = View.GONE
                } else if (c.fileType == 2) {
                    holder.videoPlayImg.visibility = View.VISIBLE
                }
                displaySpecificImage(c, holder.itemEditPostMediaImg, position)
            } catch (e: Exception) {
                e.printStackTrace()
                holder.itemEditPostMediaImg.setImageDrawable(null)
            }
        }
    }


    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Looks up the views once per holder. Clicks read the item at click time, so they follow the
     * current list even after setData.
     */
    inner class OriginalViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var itemEditPostMediaImg: ImageView = v.findViewById(R.id.itemEditPostMediaImg)
        var videoPlayImg: ImageView = v.findViewById(R.id.videoPlayImg)
        init {
            val originalImageView = v.findViewById<AppCompatImageView>(R.id.itemEditPostMediaImg)
            originalImageView.setOnClickListener {
                // bindingAdapterPosition is NO_POSITION while the row is being removed or rebound,
                // and indexing items with it would fail, so such clicks are dropped.
                if (mOnItemClickListener != null && bindingAdapterPosition != RecyclerView.NO_POSITION) {
                    mOnItemClickListener!!.onItemClick(v, items[bindingAdapterPosition], bindingAdapterPosition)
                }
            }

            val removeImageView = v.findViewById<AppCompatImageView>(R.id.itemEditPostMediaRemoveImg)
            removeImageView.setOnClickListener {
                if (mOnItemClickListener != null && bindingAdapterPosition != RecyclerView.NO_POSITION) {
                    mOnItemClickListener!!.onItemRemove(v, items[bindingAdapterPosition], bindingAdapterPosition)
                }
            }
        }
    }


    /**
     * Also fills in imgWidth and imgHeight on local beans by decoding the file, so the bean is
     * changed as a side effect of binding.
     */
    @Suppress("DEPRECATION")
    @Throws(IOException::class)
    private fun displaySpecificImage(postFileBean: PostFileBean, imageView: ImageView, index: Int) {
        Log.d(TAG, "displaySpecificImage, postFileBean: $postFileBean")
        // Records which bean this view now shows; later callbacks compare against this tag by
        // identity before drawing.
        imageView.setTag(R.id.itemEditPostMediaImg, postFileBean)
        if (isFileOnServer(postFileBean)) {
            // Height is the screen-width term times height/width. For example, a 1200x1600 (width
            // x height) image with a width term of 1080 px gives a ratio of 1.333 and a height of
            // 1440 px.
            val wh = postFileBean.imgHeight.toDouble() / postFileBean.imgWidth.toDouble()
            val curScreenWidth = PreferenceUtil.getInstance().getScreenWidth()
            imageView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            imageView.layoutParams.height = ((curScreenWidth - Tools.dpToPx(0)) * wh).toInt()
            Log.i(TAG, "onBindViewHolder, display width: ${imageView.layoutParams.width}, height: ${imageView.layoutParams.height}")
            // mediaType 1 loads straight from the bean's fileUrl; mediaType 0 goes through the
            // cache-or-download path; any other value, including null, leaves the image unchanged.
            if (mediaType != null && mediaType == 1) {

                val mediaUrl = String.format(ServerConstant.POST_URL, postFileBean.creatorId, postFileBean.objectId)
                Log.d(TAG, "displaySpecificImage, mediaUrl: $mediaUrl, postFileBean.fileUrl: ${postFileBean.fileUrl}")
                Tools.displayCornerImageFromUrl(
                    ctx, imageView,
                    postFileBean.fileUrl, 0
                )
            } else if (mediaType != null && mediaType == 0) {
                // After a 50 ms delay the load runs only if the view is still tagged with this
                // bean. If the holder was rebound in the meantime, the stale load is skipped.
                AndroidUtilities.runOnUIThread({
                    if (imageView.getTag(R.id.itemEditPostMediaImg) === postFileBean) {
                        loadImage(imageView, postFileBean, index)
                    }
                }, 50)
            }
        } else {
            val filePath = postFileBean.filePath
            // Dimensions are measured here only for local files; server beans already carry
            // imgWidth and imgHeight.
            if (postFileBean.noteId < 0) {
                if (postFileBean.fileType == 0) {
                    val srcBmp = BitmapFactory.decodeFile(filePath)
                    postFileBean.imgWidth = srcBmp.width
                    postFileBean.imgHeight = srcBmp.height
                } else if (postFileBean.fileType == 2) {
                    // Above API level P the File/Size overload is used, asking for 96x96. Older
                    // levels use the MICRO_KIND path. In both cases a null thumbnail leaves the
                    // stored dimensions as they were.
                    val thumb = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        val size = Size(96, 96)
                        val signal = CancellationSignal()
                        ThumbnailUtils.createVideoThumbnail(File(filePath), size, signal)
                    } else
                        ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MICRO_KIND)
                    if (thumb != null) {
                        postFileBean.imgWidth = thumb.width
                        postFileBean.imgHeight = thumb.height
                    }
                }
            }
            val wh = postFileBean.imgHeight.toDouble() / postFileBean.imgWidth.toDouble()
            val curScreenWidth = PreferenceUtil.getInstance().getScreenWidth()
            imageView.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            imageView.layoutParams.height = ((curScreenWidth - Tools.dpToPx(0)) * wh).toInt()
            Log.i(TAG, "onBindViewHolder, display width: ${imageView.layoutParams.width}, height: ${imageView.layoutParams.height}")
            // Both file types are drawn from filePath with the same call, and the display helper
            // handles videos as well as images.
            if (postFileBean.fileType == 0) {
                Tools.displayCornerImageFromFilePath(
                    ctx, imageView,
                    postFileBean.filePath, 4
                )
            } else if (postFileBean.fileType == 2) {
                Tools.displayCornerImageFromFilePath(
                    ctx, imageView,
                    postFileBean.filePath, 4
                )
            }
        }
    }

    /**
     * noteId of zero or more marks a file that already belongs to a saved post on the server; a
     * null bean counts as not on the server.
     */
    private fun isFileOnServer(postFileBean: PostFileBean?): Boolean {
        return postFileBean != null && postFileBean.noteId > -1
    }

    private fun loadImage(imageView: ImageView, postFileBean: PostFileBean, index: Int) {
        getPreviewImage(
            imageView,
            postFileBean,
            postFileBean.noteId,
            postFileBean.password,
            index,
        )
    }

    /**
     * Tries the private cache first and returns if a file is shown there; otherwise it starts a
     * download whose callback extracts the file and displays it.
     */
    private fun getPreviewImage(
        imageView: ImageView,
        postFileBean: PostFileBean,
        id: Long,
        password: String?,
        index: Int
    ) {
        val fileResponse: AccountManager.OnResponseListener = object : AccountManager.OnResponseListener {
            // Decoding and extracting run on a new thread so the UI thread is not blocked; only
            // the display step is posted back.
            override fun onRequestSuccess(data: Any) {
                Thread {
                    try {
                        if (mediaType != null && mediaType == 1) {
                            val fileFromServer = File(data.toString())
                            AndroidUtilities.runOnUIThread({
                                if (imageView.getTag(R.id.itemEditPostMediaImg) !== postFileBean) return@runOnUIThread
                                Tools.displayImageFromFilePathWithProgress(
                                    ctx, imageView,
                                    fileFromServer.toString(), 22F
                                )
                            })
                        } else {
                            if (password != null) {
                                // The extraction folder sits beside the downloaded archive and is
                                // named after objectId, or after thumbObjId for a video that has
                                // one. This is the same naming rule the cache lookup below uses.
                                val outDir = File(File(data as String).parent, postFileBean.objectId)
                                var outFileDir = outDir
                                if (postFileBean.fileType == 2) {
                                    val tmpDir = postFileBean.thumbObjId

                                    if (tmpDir.isNotEmpty()) {
                                        outFileDir = File(File(data as String).parent, postFileBean.thumbObjId)
                                    }
                                }
                                ZipUtil.extractAll(data as String, outFileDir.absolutePath, password)
                                // Takes the first entry in the extraction folder as the image to
                                // show.
                                val fileFromServer = File(outFileDir, outFileDir.list()[0])

                                // Shown after 500 ms and only if the view is still tagged with
                                // this bean.
                                AndroidUtilities.runOnUIThread({
                                    if (imageView.getTag(R.id.itemEditPostMediaImg) !== postFileBean) return@runOnUIThread
                                    Tools.displayImageFromFilePathWithProgress(
                                        ctx, imageView,
                                        fileFromServer.toString(), 22F
                                    )
                                }, 500)

                                // The downloaded archive is only scheduled for deletion when the
                                // process exits, not removed immediately.
                                File(data.toString()).deleteOnExit()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }.start()
            }

            override fun onRequestFail(e: Exception) {
            }
        }

        //First, try to load the image from the local cache
        val localPath = ConstantUtil.getFilePath(account, "post")
        // Cache layout is the private directory, then a folder named by noteId, then either the
        // objectId file (mediaType 1) or a folder named by objectId or thumbObjId holding the
        // image.
        val localPathFile = ctx.getDir(localPath, Context.MODE_PRIVATE)
        val noteIdFile = File(localPathFile, id.toString())

        try {
            if (mediaType != null && mediaType == 1) {
                if (noteIdFile.exists() && noteIdFile.isDirectory) {
                    val originalImgFile = File(noteIdFile, postFileBean.objectId)
                    if (originalImgFile.exists() && originalImgFile.isFile) {
                        // Stores the cached path on the bean so later code sees a local file path.
                        postFileBean.filePath = originalImgFile.toString()
                        Tools.displayImageFromFilePathWithProgress(
                            ctx, imageView,
                            originalImgFile.toString(), 22F
                        )
                        return
                    }
                }
            } else if (noteIdFile.exists() && noteIdFile.isDirectory) {
                var tmpDir = postFileBean.objectId

                if (postFileBean.fileType == 2) {
                    val thumbObjId = postFileBean.thumbObjId

                    if (thumbObjId.isNotEmpty()) {
                        tmpDir = thumbObjId
                    }
                }

                val realFile = File(noteIdFile, tmpDir)
                if (realFile.exists() && realFile.isDirectory) {
                    // The folder is expected to hold one extracted file, and the first entry is
                    // used.
                    val originalImgFile = realFile.listFiles()[0]
                    if (originalImgFile.exists() && originalImgFile.isFile) {
                        Tools.displayImageFromFilePathWithProgress(
                            ctx, imageView,
                            originalImgFile.toString(), 22F
                        )
                        return
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Otherwise, download it from the server
        if (postFileBean.fileType == 2) {
            val tmpDir = postFileBean.thumbObjId
            if (tmpDir.isNotEmpty()) {
                getImageThumbFile(fileResponse, postFileBean)
            } else {
                getImageFile(fileResponse, postFileBean)
            }
        } else {
            getImageFile(fileResponse, postFileBean)
        }
    }

    /**
     * The boolean passed on is true only when mediaType is 1, and the current account is forwarded
     * so the download belongs to that account.
     */
    private fun getImageFile(listener: AccountManager.OnResponseListener, post: PostFileBean) {
        FileManager.getInstance().downloadPostFile(
            listener,
            post, null, mediaType != null && mediaType == 1, account
        )
    }

    private fun getImageThumbFile(listener: AccountManager.OnResponseListener, post: PostFileBean) {
        FileManager.getInstance().downloadPostThumbFile(
            listener,
            post, null, mediaType != null && mediaType == 1, account
        )
    }

    /**
     * TAG is the class's simple name and is used as the log tag for every message here.
     */
    companion object {
        val TAG: String = EditPostMediaAdapter::class.java.simpleName
    }

}
