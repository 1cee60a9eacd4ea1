package com.cymevia.securecomm.ui2.calendarSheet

//summary: feature of calendar page
enum class CalendarFeature {
    /**
     * Expects the chatroom as the tag passed to initPageView.
     */
    ChatHistoryPeriod   //summary: select date period of chat history
}
