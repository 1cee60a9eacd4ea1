/*
 * Shows the media attached to a post so the user can open one full screen or remove items before
 * confirming. handleExtra loads three working lists for the note from GlobalData. The adapter
 * shows displayMediaItems, and each removal takes an item out of that list and then either queues
 * it in removeMediaItems (server file) or drops it from newMediaItems (local file). Only the Done
 * action writes the three lists back to GlobalData. Every exit returns RESULT_OK on the launching
 * intent, with PARAM_UPDATE_MEDIA telling the caller whether the lists changed, plus
 * PARAM_NOTE_ID.
 */
package com.cymevia.securecomm.ui2.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.cymevia.securecomm.R
import com.cymevia.securecomm.db.data.PostFileBean
import com.cymevia.securecomm.mqtt.data.GlobalData
import com.cymevia.securecomm.ui.util.Log
import com.cymevia.securecomm.ui.util.ServerConstant
import com.cymevia.securecomm.ui2.view.adapter.EditPostMediaAdapter
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities

class EditPostMediaActivity : BaseActivity() {

    companion object {

        val TAG: String = EditPostMediaActivity::class.java.simpleName

        const val PARAM_UPDATE_MEDIA = "PARAM_UPDATE_MEDIA"
        const val PARAM_NOTE_ID = "PARAM_NOTE_ID"
        const val PARAM_MEDIA_TYPE = "PARAM_MEDIA_TYPE"
        const val PARAM_NOTE_ZIP_PASSWORD = "PARAM_NOTE_ZIP_PASSWORD"
        const val PARAM_POST_FILE = "PARAM_POST_FILE"

    }

    /**
     * A noteId of 0 or more marks a server-side file and -1 or below a local one, so noteId -1
     * gives false. Server files are matched by objectId and local ones by filePath.
     */
    private fun isFileOnServer(postFileBean: PostFileBean): Boolean {
        return postFileBean.noteId > -1
    }

    private var recyclerView: RecyclerView? = null

    private var layoutManager: LinearLayoutManager? = null

    private lateinit var mAdapter: EditPostMediaAdapter

    /**
     * The list the adapter shows; removals edit it in place and then pass it to setData.
     */
    private var displayMediaItems: MutableList<PostFileBean> = mutableListOf()

    /**
     * Locally picked files not yet uploaded; removing one drops it here instead of queuing it for
     * deletion.
     */
    private var newMediaItems: MutableList<PostFileBean> = mutableListOf()

    /**
     * Server files the user removed, kept so the caller can act on them after Done.
     */
    private var removeMediaItems: MutableList<PostFileBean> = mutableListOf()

    /**
     * Stays null when no item was passed or the item's noteId is 0; in that case Done writes
     * nothing to GlobalData.
     */
    var noteId: Long? = null

    var mediaType: Int? = null

    var selectItem: PostFileBean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_post_media)

        handleExtra()
        initToolbar()
        initComponent()
    }

    private fun handleExtra() {
        intent?.let {
            it.extras?.let { extras ->
                selectItem = extras.getParcelable(PARAM_POST_FILE)
                // getInt yields 0 when the extra is absent, so a missing type behaves as type 0 in
                // goImageFullScreenActivity.
                mediaType = extras.getInt(PARAM_MEDIA_TYPE)
                Log.i(TAG, "handleExtra, selectItem: $selectItem, mediaType: $mediaType")
            }
        }
        selectItem?.let { postFileBean ->
            val tmpNoteId = postFileBean.noteId
            if (tmpNoteId != 0L) {
                noteId = tmpNoteId
                // The ArrayList copies keep edits made here out of GlobalData until Done stores
                // fresh copies, so back and home discard them.
                displayMediaItems = ArrayList(GlobalData.getInstance(account).getChatroomPostDisplayMediaItemsMap(tmpNoteId))
                newMediaItems = ArrayList(GlobalData.getInstance(account).getChatroomPostNewMediaItemsMap(tmpNoteId))
                removeMediaItems = ArrayList(GlobalData.getInstance(account).getChatroomPostRemoveMediaItemsMap(tmpNoteId))
                Log.i(TAG, "handleExtra, displayMediaItems: $displayMediaItems, size: ${displayMediaItems.size}")
                Log.i(TAG, "handleExtra, newMediaItems: $newMediaItems, size: ${newMediaItems.size}")
                Log.i(TAG, "handleExtra, removeMediaItems: $removeMediaItems, size: ${removeMediaItems.size}")
            }
        }
    }

    private fun initToolbar() {
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setTitle(getString(R.string.btn_edit))
        }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun initComponent() {
        recyclerView = findViewById<View>(R.id.editPostMediaRecycler) as RecyclerView
        recyclerView?.let {
            it.layoutManager = LinearLayoutManager(this)
            it.setHasFixedSize(true)

            // The adapter gets the same displayMediaItems object, so handleExtra must have loaded
            // it before this point.
            mAdapter = EditPostMediaAdapter(this, displayMediaItems, mediaType)
            it.adapter = mAdapter

            mAdapter.setOnItemClickListener(object : EditPostMediaAdapter.OnItemClickListener {

                override fun onItemClick(view: View?, mediaItem: PostFileBean?, pos: Int) {
                    mediaItem?.let {
                        goImageFullScreenActivity(mediaItem)
                    }
                }

                override fun onItemRemove(view: View?, removeItem: PostFileBean?, pos: Int) {
                    // forEach is inline, so each return leaves onItemRemove itself; stopping right
                    // after remove keeps the loop from going on over a changed list, and only the
                    // first match is removed.
                    displayMediaItems.forEach { mediaItem ->

                            if (isFileOnServer(mediaItem)) {
                                if (mediaItem.objectId == removeItem?.objectId) {
                                    displayMediaItems.remove(mediaItem)
                                    mAdapter.setData(displayMediaItems)
                                    // A server file is recorded for deletion rather than simply
                                    // forgotten.
                                    removeMediaItems.add(mediaItem)
                                    return
                                }
                            } else {
                                if (mediaItem.filePath == removeItem?.filePath) {
                                    displayMediaItems.remove(mediaItem)
                                    mAdapter.setData(displayMediaItems)
                                    // A local file was never uploaded, so it is just removed from
                                    // the pending uploads.
                                    newMediaItems.remove(mediaItem)
                                    return
                                }
                            }
                    }

                }
            })

            // Opens the list centred on the item the user tapped to get here.
            selectItem?.let {
                scrollToSpecificItem(it)
            }
        }
    }

    private fun scrollToSpecificItem(item: PostFileBean) {
        Log.i(TAG, "scrollToSpecificItem, postFileBean: $item")
        // pos keeps 0 when nothing matches, so an unknown item scrolls to the top.
        var pos = 0
        var index = 0
        // The counter is not advanced for a matching item
        displayMediaItems.forEach { mediaItem ->
            if (isFileOnServer(mediaItem)) {
                if (mediaItem.objectId == item.objectId) {
                    pos = index
                    return@forEach
                }
            } else {
                if (mediaItem.filePath == item.filePath) {
                    pos = index
                    return@forEach
                }
            }
            index++
        }

        // The scroll is posted with a 50 delay instead of run inline, because during onCreate the
        // RecyclerView has not laid out its children yet.
        AndroidUtilities.runOnUIThread({
            recyclerView?.let {
                val smoothScroller = CenterSmoothScroller(it.context)
                smoothScroller.targetPosition = pos
                it.layoutManager?.startSmoothScroll(smoothScroller)
            }
        }, 50)
    }

    class CenterSmoothScroller(context: Context) : LinearSmoothScroller(context) {
        /**
         * Returns the gap between the box centre and the view centre and ignores snapPreference;
         * for a box of 0..1000 and a view at 200..400 it gives 500 − 300 = 200, moving the view so
         * its centre lands at 500.
         */
        override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_done_action, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Home reports the same as back: no change to apply.
                intent.putExtra(PARAM_UPDATE_MEDIA, false)
                intent.putExtra(PARAM_NOTE_ID, noteId)
                setResult(Activity.RESULT_OK, intent)
                finishWithAnimate()
                return true
            }

            R.id.done_action -> {
                // Stores copies of all three lists under the note for the caller to read; when
                // noteId is null this is skipped, though the result below still sets
                // PARAM_UPDATE_MEDIA to true.
                noteId?.let { tmpNoteId ->
                    Log.i(TAG, "onOptionsItemSelected, items: $displayMediaItems, size: ${displayMediaItems.size}")
                    GlobalData.getInstance(account).putChatroomPostDisplayMediaItemsMap(tmpNoteId, ArrayList(displayMediaItems))
                    Log.i(TAG, "onOptionsItemSelected, items: $newMediaItems, size: ${newMediaItems.size}")
                    GlobalData.getInstance(account).putChatroomPostNewMediaItemsMap(tmpNoteId, ArrayList(newMediaItems))
                    Log.i(TAG, "onOptionsItemSelected, items: $removeMediaItems, size: ${removeMediaItems.size}")
                    GlobalData.getInstance(account).putChatroomPostRemoveMediaItemsMap(tmpNoteId, ArrayList(removeMediaItems))
                }

                intent.putExtra(PARAM_UPDATE_MEDIA, true)
                intent.putExtra(PARAM_NOTE_ID, noteId)
                // The launching intent is reused as the result, so its original extras such as
                // PARAM_POST_FILE go back to the caller too.
                setResult(Activity.RESULT_OK, intent)
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        intent.putExtra(PARAM_UPDATE_MEDIA, false)
        intent.putExtra(PARAM_NOTE_ID, noteId)
        setResult(Activity.RESULT_OK, intent)
        finishWithAnimate()
        super.onBackPressed()
    }

    fun goImageFullScreenActivity(postFileBean: PostFileBean) {
        Log.d(TAG, "goImageFullScreenActivity, postFileBean: $postFileBean")
        val fileList = arrayListOf<PostFileBean>(postFileBean)
        val intent = Intent(this, ImageFullScreenActivity::class.java)
        intent.putExtra("PARAM_DISPLAY_NAME", supportActionBar?.title.toString())
        // Type 0 always uses the chatroom list. Type 1 uses the social list only for server files
        // and sends local ones as type 0. Any other type puts no list and no PARAM_MESSAGE.
        if (mediaType == 0) {
            GlobalData.getInstance(account).putChatroomPostImageList(postFileBean.noteId, fileList)
            intent.putExtra(PARAM_MEDIA_TYPE, 0)
            intent.putExtra("PARAM_MESSAGE", postFileBean)
        } else if (mediaType == 1) {
            if (isFileOnServer(postFileBean)) {
                GlobalData.getInstance(account).putSocialPostImageList(postFileBean.noteId, fileList)
                intent.putExtra(PARAM_MEDIA_TYPE, 1)
            } else {
                GlobalData.getInstance(account).putChatroomPostImageList(postFileBean.noteId, fileList)
                intent.putExtra(PARAM_MEDIA_TYPE, 0)
            }
            // Items without a URL get one built from POST_URL with creatorId and objectId, written
            // into the passed bean itself.
            if (postFileBean.getFileUrl().isNullOrEmpty()) {
                postFileBean.fileUrl = String.format(ServerConstant.POST_URL, postFileBean.creatorId, postFileBean.objectId)
            }
            intent.putExtra("PARAM_MESSAGE", postFileBean)
        }
        // Request code 3 identifies this launch in the activity result.
        startActivityForResult(intent, 3)
    }
}
