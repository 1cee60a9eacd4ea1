/*
 * Shows a bottom-sheet date picker in which the user picks a start and end day within bounds that
 * CalendarViewModel supplies, and reports the choice through CallbackListener. newInstance packs
 * the feature, account and a room key into the arguments. onCreate reads them back, resolves the
 * room through Tools and builds the view model. onCreateDialog inflates the layout, wires views
 * and observers, and for ChatHistoryPeriod asks the view model to set up the page. A SelectRange
 * command then lets setCalendarRangeLayout bound and preselect the CalendarView, and the range
 * listener keeps the selection fields current until Done hands them back.
 */
package com.cymevia.securecomm.ui2.calendarSheet

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView
import com.cymevia.securecomm.R
import com.cymevia.securecomm.db.data.Contact
import com.cymevia.securecomm.db.data.GroupInfo
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter
import com.cymevia.securecomm.ui2.mvvm.ViewModelFactory
import com.cymevia.securecomm.ui2.view.util.Tools
import java.util.HashMap
import java.util.Locale

/**
 * Callers create it through newInstance and attach a listener with
 * setCalendarFragmentSheetCallback; with no listener set, Done does nothing.
 */
class CalendarFragmentSheet : BottomSheetDialogFragment() {

    lateinit var calendarPageTitleTxt: TextView
    private lateinit var calendarDateValueTxt: TextView
    lateinit var calendarDateTitleTxt: TextView
    lateinit var calendarDateImgBtn: ImageView
    lateinit var calendarPageBackImg: ImageView
    lateinit var calendarDoneBtn: Button
    lateinit var calendarView:CalendarView
    lateinit var calendarLayout: ViewGroup
    lateinit var calendarYearTxt : TextView
    lateinit var calendarMonthTxt : TextView
    lateinit var calendarDateLayout: ViewGroup

    private var callbackListener: CallbackListener? = null
    private lateinit var subProgressBar: ProgressBar
    /**
     * Read from the arguments in onCreate and required there, because the view model factory is
     * built with it.
     */
    private var account: String? = null

    private lateinit var calendarViewModel: CalendarViewModel
    /**
     * startCalendar and endCalendar hold the allowed bounds, while the two select fields hold the
     * user's current choice. All four stay uninitialised until the first SelectRange command
     * reaches setCalendarRangeLayout.
     */
    private lateinit var startCalendar: Calendar
    private lateinit var endCalendar: Calendar
    private lateinit var selectStartCalendar: Calendar
    private lateinit var selectEndCalendar: Calendar
    /**
     * The init value is only a default; onCreate replaces it with the feature from the arguments.
     */
    private var currentFeature: CalendarFeature
    private lateinit var mBehavior: BottomSheetBehavior<View>
    /**
     * Holds only the room resolved for ChatHistoryPeriod and stays null for other features.
     */
    private var roomData: Any? = null

    init {
        currentFeature = CalendarFeature.ChatHistoryPeriod
    }

    interface CallbackListener {
        fun OnDoneClicked(startDate: Long, endDate: Long)
    }

    fun setCalendarFragmentSheetCallback(callbackListener: CallbackListener?) {
        this.callbackListener = callbackListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)

        // The non-null cast requires the fragment to come from newInstance, because a missing
        // feature argument makes it throw, just as a missing account makes the !! below throw.
        currentFeature = arguments?.getSerializable(PARAM_FEATURE) as CalendarFeature
        account = arguments?.getString(PARAM_ACCOUNT)

        when (currentFeature) {
            CalendarFeature.ChatHistoryPeriod -> {
                roomData = Tools.getRoomData(arguments?.getString(PARAM_ROOM_DATA), account)
            }
            else -> {}
        }

        val factory = ViewModelFactory(requireActivity().application, account!!)
        // Scoped to this fragment, so the view model and its LiveData outlive the dialog views
        // built in onCreateDialog.
        calendarViewModel = ViewModelProvider(this, factory).get(CalendarViewModel::class.java)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        val parentView = View.inflate(context, R.layout.calendar_sheet, null)
        dialog.setContentView(parentView)

        subProgressBar = parentView.findViewById(R.id.subProgressBar)
        calendarPageTitleTxt = parentView.findViewById(R.id.calendarPageTitleTxt)
        calendarDateValueTxt = parentView.findViewById(R.id.calendarDateValueTxt)
        calendarDateTitleTxt = parentView.findViewById(R.id.calendarDateTitleTxt)
        calendarDateImgBtn = parentView.findViewById(R.id.calendarDateImgBtn)
        calendarView = parentView.findViewById(R.id.calendarView)
        calendarLayout = parentView.findViewById(R.id.calendarLayout)
        calendarYearTxt = parentView.findViewById(R.id.calendarYearTxt)
        calendarMonthTxt = parentView.findViewById(R.id.calendarMonthTxt)
        calendarDateLayout = parentView.findViewById(R.id.calendarDateLayout)

        // The behaviour is taken from the container that setContentView placed the layout in, so
        // this must run after setContentView.
        mBehavior = BottomSheetBehavior.from(parentView.parent as View)
        mBehavior.peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO
        mBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        // Dragging is disabled, so the user cannot swipe the sheet away. Closing goes through the
        // back image or through the sheet reaching STATE_HIDDEN.
        mBehavior.isDraggable = false
        mBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(view: View, newState: Int) {
                if (BottomSheetBehavior.STATE_HIDDEN == newState) {
                    dismiss()
                }
            }
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })

        calendarPageBackImg = parentView.findViewById(R.id.calendarPageBackImg)
        calendarPageBackImg.setOnClickListener{
            dismiss()
        }

        calendarDoneBtn = parentView.findViewById(R.id.calendarDoneBtn)
        calendarDoneBtn.setOnClickListener {
            // Done is ignored until setCalendarRangeLayout has run, because reading the lateinit
            // fields earlier would throw.
            if (!::selectStartCalendar.isInitialized || !::selectEndCalendar.isInitialized) return@setOnClickListener
            callbackListener?.OnDoneClicked(selectStartCalendar.timeInMillis, selectEndCalendar.timeInMillis)
        }

        // Observers are registered before initPageView so the view model's output has somewhere to
        // go.
        setupObservers()

        when (currentFeature) {
            CalendarFeature.ChatHistoryPeriod -> {
                calendarViewModel.initPageView(CalendarFeature.ChatHistoryPeriod, roomData)

                // INVISIBLE keeps the calendar's space in the layout. Tapping the date row reveals
                // it and tints the date value to show it is being edited.
                calendarLayout.visibility = View.INVISIBLE

                calendarDateLayout.setOnClickListener {
                    calendarDateValueTxt.setTextColor(requireContext().getColor(R.color.colorPrimary))
                    calendarLayout.visibility = View.VISIBLE

                }
            }
            else -> {}
        }

        return dialog
    }


    private fun setupObservers() {
        calendarViewModel.pageTitleTxt.observe(this) { calendarPageTitleTxt.text = it }
        calendarViewModel.dateTitleTxt.observe(this) { calendarDateTitleTxt.text = it }
        calendarViewModel.dateValueTxt.observe(this) { calendarDateValueTxt.text = it }

        calendarViewModel.isLoading.observe(this) {
            if (it) {
                subProgressBar.visibility = View.VISIBLE
            } else {
                subProgressBar.visibility = View.GONE
            }
        }

        // A SelectRange command rebuilds the calendar bounds and selection, while an Error is only
        // printed.
        calendarViewModel.command.observe(this) { com ->
            when (com) {
                is CalendarCommand.SelectRange -> {
                    setCalendarRangeLayout(com.minTime, com.maxTime)
                }
                is CalendarCommand.Error -> com.error.printStackTrace()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // onStart runs after onCreateDialog, so this collapsed state overrides the expanded one
        // set there and leaves the sheet at its automatic peek height.
        mBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

    }

    /**
     * Month is 1-based here. An empty text with a colour marks the day without a label.
     */
    private fun getSchemeCalendar(year: Int, month: Int, day: Int, color: Int, text: String): Calendar {
        val calendar = Calendar()
        calendar.year = year
        calendar.month = month
        calendar.day = day
        calendar.schemeColor = color
        calendar.scheme = text
        return calendar
    }

    /**
     * Turns two epoch-millisecond bounds into library Calendars, which expect 1-based months. For
     * example, a minValue on 5 March has java.util MONTH 2 and becomes month 3. Both bound days
     * are added to the scheme map so they are marked in the view.
     */
    private fun setCalendarRangeLayout(minValue: Long, maxValue: Long) {
        val map: MutableMap<String, Calendar> = HashMap()

        java.util.Calendar.getInstance().apply {
            this.timeInMillis = minValue
        }.let { cal ->
            startCalendar = getSchemeCalendar(cal.get(java.util.Calendar.YEAR),cal.get(java.util.Calendar.MONTH) + 1,cal.get(java.util.Calendar.DAY_OF_MONTH),-12526811,"")
            // The selection starts as the full range, so pressing Done straight away returns the
            // minimum and maximum days.
            selectStartCalendar = startCalendar
            map[startCalendar.toString()] = startCalendar
        }

        java.util.Calendar.getInstance().apply {
            this.timeInMillis = maxValue
        }.let { cal ->
            endCalendar = getSchemeCalendar(cal.get(java.util.Calendar.YEAR),cal.get(java.util.Calendar.MONTH) + 1,cal.get(java.util.Calendar.DAY_OF_MONTH),-12526811,"")
            selectEndCalendar = endCalendar
            map[endCalendar.toString()] = endCalendar
        }

        calendarView.setSelectRangeMode()
        // Limits the navigable and selectable days to those between the two bounds.
        calendarView.setRange(startCalendar.year,startCalendar.month,startCalendar.day,endCalendar.year,endCalendar.month,endCalendar.day)
        calendarView.setSchemeDate(map)
        calendarView.setOnCalendarInterceptListener(mCalendarInterceptListener)
        calendarView.setOnCalendarSelectListener(mCalendarSelectListener)
        calendarView.setOnMonthChangeListener(mMonthChangeListener)
        // preselect the whole available range
        calendarView.setSelectCalendarRange(startCalendar, endCalendar)
        calendarView.setOnCalendarRangeSelectListener(mCalendarRangeSelectListener)

        // Opens on the month of the end day and sets the header by hand. getMonthForInt receives
        // month - 1, so month 3 becomes index 2.
        calendarView.scrollToCalendar(endCalendar.year, endCalendar.month, endCalendar.day)
        calendarYearTxt.text = endCalendar.year.toString()
        calendarMonthTxt.text = Tools.getMonthForInt(endCalendar.month - 1, Locale.getDefault())
    }

    // blocks days outside the start..end range
    private val mCalendarInterceptListener: CalendarView.OnCalendarInterceptListener = object : CalendarView.OnCalendarInterceptListener {
        // Only days strictly before the start or after the end are blocked, so both bound days
        // stay selectable.
        override fun onCalendarIntercept(calendar: Calendar): Boolean {
            return if (calendar.timeInMillis < startCalendar.timeInMillis) {
                true
            } else calendar.timeInMillis > endCalendar.timeInMillis
        }

        override fun onCalendarInterceptClick(calendar: Calendar, isClick: Boolean) {
        }
    }

    private val mCalendarSelectListener: CalendarView.OnCalendarSelectListener = object : CalendarView.OnCalendarSelectListener {
        override fun onCalendarOutOfRange(calendar: Calendar) {
        }
        override fun onCalendarSelect(calendar: Calendar, isClick: Boolean) {
        }
    }

    /**
     * Keeps the year and month header in step as the user pages through months, using the same
     * month - 1 conversion as setCalendarRangeLayout.
     */
    private val mMonthChangeListener: CalendarView.OnMonthChangeListener = CalendarView.OnMonthChangeListener { year, month ->
        calendarYearTxt.text = year.toString()
        calendarMonthTxt.text = Tools.getMonthForInt(month - 1, Locale.getDefault())
    }

    private val mCalendarRangeSelectListener: CalendarView.OnCalendarRangeSelectListener = object : CalendarView.OnCalendarRangeSelectListener {
        override fun onCalendarSelectOutOfRange(calendar: Calendar) {
            Toast.makeText(requireContext(), calendar.toString() + "onCalendarSelectOutOfRange", Toast.LENGTH_SHORT).show()
        }

        // Shows the tapped day followed by one of two messages, chosen by whether it falls before
        // the minimum or after the maximum.
        override fun onSelectOutOfRange(calendar: Calendar, isOutOfMinRange: Boolean) {
            Toast.makeText(requireContext(), calendar.toString() + (if (isOutOfMinRange) "\u5c0f\u4e8e\u6700\u5c0f\u9009\u62e9\u8303\u56f4" else "\u8d85\u8fc7\u6700\u5927\u9009\u62e9\u8303\u56f4"), Toast.LENGTH_SHORT).show()
        }

        // The first tap of a range sets both start and end to that day, so Done yields a
        // single-day period and the text shows one date. The closing tap sets only the end and
        // fills the period string with both dates.
        override fun onCalendarRangeSelect(calendar: Calendar, isEnd: Boolean) {
            if (!isEnd) {
                selectEndCalendar = calendar
                selectStartCalendar = calendar
                calendarDateValueTxt.text = MessageDateTimeConverter.getChatHistoryDateString(calendar.timeInMillis)
            } else {
                selectEndCalendar = calendar
                val start = MessageDateTimeConverter.getChatHistoryDateString(selectStartCalendar.timeInMillis)
                val end = MessageDateTimeConverter.getChatHistoryDateString(selectEndCalendar.timeInMillis)
                calendarDateValueTxt.text = getString(R.string.download_chat_history_period, start, end)
            }
        }
    }

    companion object {
        /**
         * The simple class name, available to callers as a fragment tag.
         */
        val TAG = CalendarFragmentSheet::class.java.simpleName
        const val PARAM_FEATURE = "PARAM_FEATURE"
        const val PARAM_ROOM_DATA = "PARAM_ROOM_DATA"
        const val PARAM_ACCOUNT = "PARAM_ACCOUNT"

        @JvmStatic
        fun newInstance(feature: CalendarFeature, roomData: Any, account: String): CalendarFragmentSheet {
            val fragment = CalendarFragmentSheet()
            val args = Bundle()
            args.putSerializable(PARAM_FEATURE, feature)
            args.putString(PARAM_ACCOUNT, account)
            // room key: "c" + contact account, "ag"/"g" + group id depending on group type
            when(roomData){
                is Contact -> {
                    args.putString(PARAM_ROOM_DATA, "c"+roomData.accountName)
                }
                is GroupInfo -> {
                    args.putString(PARAM_ROOM_DATA, if (roomData.type == 1) {
                        "ag${roomData.id}"
                    } else{
                        "g${roomData.id}"
                    })
                }
            }
            fragment.arguments = args
            return fragment
        }
    }
}
