/*
 * Events for a calendar screen: an error, or a selectable min/max time range.
 */
package com.cymevia.securecomm.ui2.calendarSheet

sealed class CalendarCommand {
    class Error(val error: Throwable) : CalendarCommand()
    class SelectRange(val minTime: Long, val maxTime: Long) : CalendarCommand()
}
