/*
 * Mutable pair of minimum and maximum times, compared by value.
 */
package com.cymevia.securecomm.ui2.calendarSheet

data class ServerTimeBean(var minTime: Long, var maxTime: Long)
