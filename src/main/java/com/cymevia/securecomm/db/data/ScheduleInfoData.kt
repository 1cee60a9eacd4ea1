/*
 * Value holder for a schedule: start and end dates, a repeat type, and time fields as strings.
 */
package com.cymevia.securecomm.db.data

import com.cymevia.securecomm.ui2.view.ScheduleFragmentSheet

data class ScheduleInfoData(
    val startDate: Long,
    val endDate: Long,
    val repeatType: ScheduleFragmentSheet.RepeatType,
    val month: String,
    val hour: String,
    val minutes: String,
    val date: String,
    val dayOfWeek: String
)
