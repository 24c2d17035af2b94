/*
 * Merges each active child's locally stored sleep log with the remote copy over a window that
 * starts about a week back and ends at today's UTC midnight. Local entries from the start date on
 * are grouped into one SleepSessionLogChild per day and passed, with both window bounds, to
 * AWSDynamoUtils.mergeSleepSessionLogs. Each merge result overwrites the child's local file
 * through SleepSessionLogUtil.saveMergedSessions. The caller's onCompleted fires once finished
 * merges equal the number of active children, so with no active children it is never called.
 */
package garlatec.parvel2app.utils

import android.content.Context
import com.amazonaws.mobile.auth.core.IdentityManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.dataobjects.SleepSessionLogChild
import garlatec.parvel2app.dataobjects.SleepSessionLogEntry
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncUpdateCallback
import garlatec.parvel2app.utils.aws.AWSDynamoDBSleepLogMergedCallback
import garlatec.parvel2app.utils.aws.AWSDynamoUtils

class SleepSessionLogMergeUtil {
    companion object {
        fun syncSleepLogs(
            context: Context,
            household: Household,
            awsDynamoDBAsyncUpdateCallback: AWSDynamoDBAsyncUpdateCallback
        ) {
            // Without a default identity manager nothing is synced and the callback is not
            // invoked.
            if (IdentityManager.getDefaultIdentityManager() == null) {
                return
            }
            // Formats in UTC so the date strings match the UTC calendars below.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")

            val activeChildList = household.activeChildList

            val calendarTo = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            val calendarFrom = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            var monthToUse = calendarFrom.get(Calendar.MONTH)
            var yearToUse = calendarFrom.get(Calendar.YEAR)
            val dayToUse = calendarFrom.get(Calendar.DAY_OF_MONTH)
            var dayOfMonthToUse =  0
            // On the 15th, for example, the start is the 8th of the same month. Days 1 to 7 move
            // to the 23rd of the previous month, so March 5 gives February 23. In January they
            // move to January 1 of the same year.
            if (dayToUse > 7) {
                dayOfMonthToUse = dayToUse - 7
            }
            else {
                if (monthToUse > 0) {
                    monthToUse--
                    dayOfMonthToUse = 23
                }
                else {
                    dayOfMonthToUse = 1
                }
            }
            // Only year, month and day are set; the time of day stays at now, but only the date
            // part is formatted.
            calendarFrom.set(yearToUse,monthToUse,dayOfMonthToUse)
            // Both bounds become midnight UTC strings of the form yyyy-MM-ddT00:00:00.000Z.
            val timeStampToFormatted = dateFormat.format(calendarTo.time) + "T00:00:00.000Z"
            val timeStampFromFormatted = dateFormat.format(calendarFrom.time) + "T00:00:00.000Z"
            // Shared by every callback below and compared with the active child count to detect
            // the last finished merge.
            var completedCnt = 0

            for (child in activeChildList) {
                val sleepSessionLogChildList =
                getLocalSleepLogEntriesForChild(context, child, timeStampFromFormatted);
                AWSDynamoUtils.mergeSleepSessionLogs(
                    timeStampFromFormatted,
                    timeStampToFormatted,
                    child,
                    sleepSessionLogChildList,
                    object : AWSDynamoDBSleepLogMergedCallback {
                        override fun onMergeCompleted(mergedSleepSessionLogChild: List<SleepSessionLogChild>) {
                            completedCnt++;
                            SleepSessionLogUtil.saveMergedSessions(
                                context,
                                child,
                                mergedSleepSessionLogChild
                            )
                            if (completedCnt == activeChildList.size) {
                                awsDynamoDBAsyncUpdateCallback.onCompleted()
                            }

                        }
                    })
            }
        }

        /**
         * Returns the child's local entries whose start timestamp is on or after fromDate,
         * compared as strings. Entries are grouped into one SleepSessionLogChild per run of
         * entries that share the date before 'T'. The two reversed calls cancel out, so file order
         * is kept. Because saveMergedSessions writes entries sorted by start timestamp, each date
         * forms a single run. An entry with a null start timestamp throws.
         */
        private fun getLocalSleepLogEntriesForChild(context: Context, child: Child, fromDate: String): List<SleepSessionLogChild> {
            val filteredSleepLogList = mutableListOf<SleepSessionLogChild>()
            val sleepLogEntryList = SleepSessionLogUtil.getLogEntries(context, child).reversed()
            // Starts as the full timestamp, which never equals a bare date, so the first entry
            // always opens a new group.
            var currentYearMonthDate = fromDate
            var logEntryList = ArrayList<SleepSessionLogEntry>()
            var sleepSessionLogChild: SleepSessionLogChild? = null
            for (sleepLogEntry in sleepLogEntryList.reversed().filter { sleepLogEntry ->
                sleepLogEntry.startTimestamp!! >= fromDate
            }) {
                val dateForLog = sleepLogEntry.startTimestamp!!.substring(0, sleepLogEntry.startTimestamp!!.indexOf('T'))
                // A new date closes the previous group and opens another one. logEntryList is the
                // same list object stored in entries, so later adds land in that group.
                if (dateForLog != currentYearMonthDate) {
                    if (sleepSessionLogChild != null) {
                        filteredSleepLogList.add(sleepSessionLogChild!!)
                    }
                    sleepSessionLogChild = SleepSessionLogChild()
                    sleepSessionLogChild!!.childId = child.id
                    sleepSessionLogChild!!.logPeriodDate = dateForLog
                    logEntryList = ArrayList<SleepSessionLogEntry>()
                    sleepSessionLogChild!!.entries = logEntryList
                    currentYearMonthDate = dateForLog
                }
                logEntryList.add(sleepLogEntry)
            }
            // Adds the last open group, which the loop itself never closes.
            if (sleepSessionLogChild != null) {
                filteredSleepLogList.add(sleepSessionLogChild!!)
            }
            return filteredSleepLogList
        }
    }
}
