/*
 * Stand-in for haibin CalendarView's com.haibin.calendarview.CalendarUtil (com.haibin:calendarview, not served):
 * day arithmetic on Calendar (months 1-12, weeks starting on Sunday).
 */
package com.haibin.calendarview;

import java.util.ArrayList;
import java.util.List;

public final class CalendarUtil {

    private CalendarUtil() {
    }

    /** The day before calendar. */
    public static Calendar getPreCalendar(Calendar calendar) {
        return addDays(calendar, -1);
    }

    /** The day after calendar. */
    public static Calendar getNextCalendar(Calendar calendar) {
        return addDays(calendar, 1);
    }

    static Calendar addDays(Calendar calendar, int days) {
        java.util.Calendar date = java.util.Calendar.getInstance();
        date.clear();
        date.set(calendar.getYear(), calendar.getMonth() - 1, calendar.getDay());
        date.add(java.util.Calendar.DAY_OF_MONTH, days);
        return new Calendar(date.get(java.util.Calendar.YEAR), date.get(java.util.Calendar.MONTH) + 1,
                date.get(java.util.Calendar.DAY_OF_MONTH));
    }

    static int getMonthDaysCount(int year, int month) {
        java.util.Calendar date = java.util.Calendar.getInstance();
        date.clear();
        date.set(year, month - 1, 1);
        return date.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
    }

    /** 0 for Sunday to 6 for Saturday. */
    static int getDayOfWeek(int year, int month, int day) {
        java.util.Calendar date = java.util.Calendar.getInstance();
        date.clear();
        date.set(year, month - 1, day);
        return date.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
    }

    /** The 42 days (6 weeks from Sunday) of the month page of year/month; the month's own days are marked. */
    static List<Calendar> getMonthPage(int year, int month) {
        List<Calendar> days = new ArrayList<>(42);
        Calendar first = new Calendar(year, month, 1);
        Calendar day = addDays(first, -getDayOfWeek(year, month, 1));
        for (int i = 0; i < 42; i++) {
            day.setCurrentMonth(day.getYear() == year && day.getMonth() == month);
            days.add(day);
            day = addDays(day, 1);
        }
        return days;
    }

    /** The 7 days (Sunday to Saturday) of the week holding calendar. */
    static List<Calendar> getWeekPage(Calendar calendar) {
        List<Calendar> days = new ArrayList<>(7);
        Calendar day = addDays(calendar, -getDayOfWeek(calendar.getYear(), calendar.getMonth(), calendar.getDay()));
        for (int i = 0; i < 7; i++) {
            day.setCurrentMonth(day.getYear() == calendar.getYear() && day.getMonth() == calendar.getMonth());
            days.add(day);
            day = addDays(day, 1);
        }
        return days;
    }
}
