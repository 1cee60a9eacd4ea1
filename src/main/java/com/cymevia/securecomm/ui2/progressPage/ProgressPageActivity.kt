/*
 * Shows the progress of exporting a chat history and then hands the exported file to other apps
 * through a share chooser. onCreate creates the view model, binds the views, and subscribes to the
 * view model's LiveData. It then reads the feature, the room and the server-time range from the
 * intent extras and asks the view model to start the export. The observers copy the status text,
 * percentage and loading state onto the views. On a Success command, the file path carried in its
 * tag is shared and the page closes; on an Error command, the page turns red and stays open.
 */
package com.cymevia.securecomm.ui2.progressPage

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.cymevia.securecomm.R
import com.cymevia.securecomm.db.data.Contact
import com.cymevia.securecomm.db.data.GroupInfo
import com.cymevia.securecomm.ui2.mvvm.BaseCommand
import com.cymevia.securecomm.ui2.mvvm.ViewModelFactory
import com.cymevia.securecomm.ui2.view.BaseActivity
import com.cymevia.securecomm.ui2.view.util.Tools
import java.io.File

class ProgressPageActivity : BaseActivity() {
    companion object {
        const val EXTRA_CURRENT_FEATURE = "EXTRA_CURRENT_FEATURE"
        /**
         * This key and the next carry the server-time range that onCreate forwards to
         * handleChatMessageHistory.
         */
        const val EXTRA_MIN_SERVER_TIME = "EXTRA_MIN_SERVER_TIME"
        const val EXTRA_MAX_SERVER_TIME = "EXTRA_MAX_SERVER_TIME"
    }

    private val TAG: String = ProgressPageActivity::class.java.simpleName

    private lateinit var progressStatusText: AppCompatTextView
    private lateinit var progressProgressBar: ProgressBar
    private lateinit var progressPercentage: AppCompatTextView
    private lateinit var subProgressBar: ProgressBar

    /**
     * Holds whatever Tools.getRoomData decoded; the export starts only when this is non-null.
     */
    private var roomData: Any? = null
    /**
     * Becomes the chooser title through getFileTitle, and stays empty when the room is neither
     * Contact nor GroupInfo.
     */
    private var fileTitle: String = ""
    private var mChatRoomId: Long? = null
    private var currentFeature: ProgressPageFeature = ProgressPageFeature.ExportChatHistory

    private lateinit var progressPageViewModel: ProgressPageViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_progress_page)
        progressPageViewModel = ViewModelProvider(
            this,
            ViewModelFactory(application, account)
        ).get(ProgressPageViewModel::class.java)
        // initComponent binds the lateinit views that the observers write to, so it must run
        // before any LiveData value is delivered.
        initComponent()

        setupObservers()

        val extras = intent.extras
        if (extras != null) {

            // If the feature extra is missing, the cast to a non-null type throws.
            currentFeature = extras.getSerializable(EXTRA_CURRENT_FEATURE)
                    as ProgressPageFeature
            when (currentFeature) {
                ProgressPageFeature.ExportChatHistory -> {
                    roomData = Tools.getRoomData(
                        extras.getString("PARAM_ROOM_DATA"),
                        account
                    )
                    // Bundle.getLong returns 0 when a key is absent; the same holds for the two
                    // server times below.
                    mChatRoomId = extras.getLong("EXTRA_CHAT_ROOM_ID")

                    when (roomData) {
                        is Contact -> {
                            fileTitle = (roomData as Contact).nameForDisplay
                        }

                        is GroupInfo -> {
                            fileTitle = (roomData as GroupInfo).title
                        }
                    }

                    val minServerTime = extras.getLong(EXTRA_MIN_SERVER_TIME)
                    val maxServerTime = extras.getLong(EXTRA_MAX_SERVER_TIME)
                    // If the room data could not be decoded, nothing is started and the page shows
                    // only its initial state.
                    roomData?.let {
                        progressPageViewModel.handleChatMessageHistory(
                            it,
                            minServerTime,
                            maxServerTime
                        )
                    }
                }
            }
        }
    }

    private fun setupObservers() {
        progressPageViewModel.progressString
            .observe(this, Observer { progress ->
                progressStatusText.text = progress
            })

        progressPageViewModel.isLoading
            .observe(this, Observer { isLoading ->
                subProgressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
            })

        progressPageViewModel.currentProgress
            .observe(this, Observer { currentProgress ->
                progressProgressBar.progress = currentProgress
                // A progress value of 42 sets the bar to 42 and shows the text "42%".
                progressPercentage.text = "$currentProgress%"
            })

        progressPageViewModel.commend
            .observe(this, Observer { baseCommand ->
                when (currentFeature) {
                    ProgressPageFeature.ExportChatHistory -> {
                        when (baseCommand) {
                            is BaseCommand.Success -> {
                                // A Success command whose tag is null returns early, leaving the
                                // page open without sharing anything.
                                val filePath = baseCommand.tag?.toString()
                                if (filePath == null) return@Observer

                                val intent = getShareFileIntent(this, filePath)
                                // If getShareFileIntent returned null, no chooser is shown, but
                                // the page still finishes on the next line.
                                intent?.let {
                                    startActivity(
                                        Intent.createChooser(
                                            it, progressPageViewModel.getFileTitle(fileTitle)
                                        )
                                    )
                                }
                                finishWithAnimate()
                            }

                            is BaseCommand.Error -> {
                                // After an error, the page stays open in this failed style until
                                // the user leaves through back.
                                progressStatusText.setText(R.string.text_export_failed)
                                progressStatusText.setTextColor(getColor(R.color.colorRedFailed))
                                progressPercentage.setTextColor(
                                    getColor(R.color.colorRedFailed_alpha50)
                                )
                                progressProgressBar.progressDrawable =
                                    AppCompatResources.getDrawable(
                                        this,
                                        R.drawable.background_round_progressbar_failed_bg
                                    )
                            }
                            else -> {}
                        }
                    }

                    else -> {}
                }
            })
    }

    private fun initComponent() {
        progressStatusText = findViewById(R.id.progressStatus)

        findViewById<View>(R.id.backImg).setOnClickListener {
            // Clearing the store clears this page's ViewModels before the activity finishes.
            viewModelStore.clear()
            finishWithAnimate()
        }
        progressProgressBar = findViewById(R.id.progressProgressBar)
        progressPercentage = findViewById(R.id.progressPercentage)
        subProgressBar = findViewById(R.id.subProgressBar)
    }

    fun getShareFileIntent(context: Context, filePath: String): Intent? {
        val intent = Intent(Intent.ACTION_SEND)
        // This flag lets the app that receives the intent read the content URI without holding
        // storage permission itself.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        val file = File(filePath)
        try {
            // Set the desired type for sharing the file
            val uri: Uri = FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider", file
            )
            // Any text MIME subtype is accepted, so receiving apps are filtered to those that
            // handle text.
            intent.setDataAndType(uri, "text/*")
            intent.putExtra(Intent.EXTRA_STREAM, uri)
        } catch (e: Exception) {
            // Every failure is reported to Crashlytics, and the resulting null makes the caller
            // skip the chooser.
            FirebaseCrashlytics.getInstance().recordException(e)
            return null
        }
        return intent
    }

    override fun onBackPressed() {
        // Behaves the same as the back image: clear the ViewModels, then finish.
        viewModelStore.clear()
        finishWithAnimate()
    }
}
