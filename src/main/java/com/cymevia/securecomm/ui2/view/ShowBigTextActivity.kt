/*
 * Shows a string passed in the launching intent in a full-screen selectable text view and closes
 * on a tap of the surrounding layout, on back, or on the toolbar's up arrow. When the select-all
 * extra is true, onCreate posts work to Tools.globalQueue, and that work schedules two steps back
 * on the UI thread: selecting all text after 100 ms, then a simulated long press after 300 ms to
 * open the selection menu. The touch listener records down and up positions and times in the
 * public fields.
 */
package com.cymevia.securecomm.ui2.view

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.cymevia.securecomm.R
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities
import com.cymevia.securecomm.ui2.view.util.Tools
import com.cymevia.securecomm.utils.SelectableTextView

class ShowBigTextActivity : BaseActivity() {

    private val TAG: String = ShowBigTextActivity::class.java.simpleName
    private lateinit var toolbar: Toolbar
    private lateinit var bigTexLayout: RelativeLayout
    private lateinit var bigTextTxt: SelectableTextView

    /**
     * Pixel coordinates and millisecond times written by mOnTouchListener; the down values are set
     * on ACTION_DOWN and the up values on ACTION_UP.
     */
    var pDownX: Int = 0
    var pDownY: Int = 0
    var pUpX: Int = 0
    var pUpY: Int = 0
    var touchDownTime: Long = 0
    var touchUpTime: Long = 0

    companion object {
        const val extraTextContent = "EXTRA_TEXT_CONTENT"
        const val extraNeedSelectAll = "EXTRA_NEED_SELECT_ALL"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_big_text)

        toolbar = findViewById<View>(R.id.my_toolbar) as Toolbar
        toolbar.title = ""
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(false)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true) // add the back arrow

        bigTexLayout = findViewById(R.id.bigTexLayout)
        bigTexLayout.setOnClickListener {
            this@ShowBigTextActivity.finish()
        }

        // getStringExtra returns null when the extra is absent, and Kotlin's toString on null
        // gives the text "null", so the view then shows that word.
        val textContent = intent.getStringExtra(extraTextContent).toString()
        val needSelectAll = intent.getBooleanExtra(extraNeedSelectAll, false)

        bigTextTxt = findViewById(R.id.bigTextTxt)
        bigTextTxt.text = textContent
        // LinkMovementMethod makes link spans in the text respond to taps and lets the text
        // scroll.
        bigTextTxt.movementMethod = LinkMovementMethod.getInstance()


        if (needSelectAll) {
            // selectAllText hands its view calls back to the UI thread through runOnUIThread, so
            // the view is only touched from the main thread.
            Tools.globalQueue.postRunnable {
                selectAllText()
            }
        }


    }

    override fun onResume() {
        super.onResume()
    }//OnResume

    fun selectAllText() {
        // The 100 ms and 300 ms delays put the selection in place before the simulated long press
        // asks for the action menu.
        AndroidUtilities.runOnUIThread({ bigTextTxt.onTextContextMenuItem(android.R.id.selectAll) }, 100)
        AndroidUtilities.runOnUIThread({ bigTextTxt.showEditorActionMenu() }, 300)
    }

    override fun onBackPressed() {
        this@ShowBigTextActivity.finish()
    }//BackPress

    /**
     * Detect action on actionBar item click
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // action on back arrow
                finish()
                return true
            }
        } //Switch
        return super.onOptionsItemSelected(item)
    }//end of overriding on onOptionsItemSelected method

    /**
     * Sends a full down, long-click, up sequence at the view's centre, so the view receives a
     * complete gesture instead of a lone press.
     */
    fun TextView.showEditorActionMenu() {

        // simulate a long press in the middle of the view to bring up the selection menu
        val downX = (width / 2).toFloat()
        val downY = (height / 2).toFloat()
        onTouchEvent(newMotionEvent(MotionEvent.ACTION_DOWN, downX, downY))
        performLongClick()
        onTouchEvent(newMotionEvent(MotionEvent.ACTION_UP, downX, downY))
    }

    /**
     * Builds an event with zero down and event times and no meta state.
     */
    private fun newMotionEvent(action: Int, x: Float, y: Float): MotionEvent {
        return MotionEvent.obtain(0 //downTime
            , 0 //eventTime
            , action //action
            , x //x
            , y //y
            , 0 //metaState
        )
    }

    /**
     * Returning false leaves each event unconsumed, so the view's own touch handling still runs.
     */
    val mOnTouchListener = View.OnTouchListener { v, event ->

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchDownTime = System.currentTimeMillis()
                pDownX = event.x.toInt()
                pDownY = event.y.toInt()
            }
            MotionEvent.ACTION_UP -> {

                touchUpTime = System.currentTimeMillis()

                v.performClick()

                pUpX = event.x.toInt()
                pUpY = event.y.toInt()

                //Check if it was a click
                if ((pUpX - pDownX) < Tools.dip2px(2) && (pUpY - pDownY) < Tools.dip2px(2)) {
                }


            }
        }//end switch
        false
    }//end of View.OnTouchListener




}//end of ShowBigTextActivity
