/*
 * Keeps one child's sleep timeline view up to date while that child has an active sleep session. A
 * 15-second countdown with one-second ticks does nothing until onFinish. onFinish asks the bound
 * service for the child's active session and starts a timeline fetch when newEventRegistered is
 * set and no fetch is running. It then restarts the countdown. The fetch callback fills the status
 * text and the list. When no active session is found, the timer marks itself stopped and cancels.
 */
package garlatec.parvel2app.model

import android.content.Context
import android.os.CountDownTimer
import android.util.Log
import android.widget.ListView
import android.widget.TextView

import garlatec.parvel2app.SleepSessionServiceCallback
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.model.sleeptimeline.SleepSessionTimeLineListAdapter
import garlatec.parvel2app.model.sleeptimeline.SleepSessionTimelineEndEvent
import garlatec.parvel2app.model.sleeptimeline.SleepSessionTimelineEvent
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.SleepHistoryUtil
import garlatec.parvel2app.utils.aws.AWSDynamoDBAsyncFetchCallback

class TimelineUpdateCountdownTimer(val context: Context,
                                   val mBoundService: SleepSessionServiceCallback,
                                   val childToMonitor: Child,
                                   val sleepSessionTimelineListViewListView: ListView,
                                   val sleepSessionStatusTextView: TextView
): CountDownTimer(15000, 1000)  {

    /**
     * This is set to false only in onFinish, once the child has no active session.
     */
    var isRunning = true

    /**
     * This flag stops fetches from overlapping. Both callback paths clear it, so a failed fetch
     * does not block later ones.
     */
    private var timelineUpdateRunning = false

    /**
     * It starts as true, so the first onFinish loads the timeline. It is cleared after every
     * check, so a further load needs it set to true again.
     */
    var newEventRegistered = true

    private val timelineEventFetchCallback = object: AWSDynamoDBAsyncFetchCallback<ArrayList<SleepSessionTimelineEvent>> {
        override fun onSuccessful(data: ArrayList<SleepSessionTimelineEvent>?) {
            timelineUpdateRunning = false

            if (data != null && data.isNotEmpty()) {
                // The first item must be a SleepSessionTimelineEndEvent, or the cast throws. Its
                // text becomes the status line.
                sleepSessionStatusTextView.text = (data.first() as SleepSessionTimelineEndEvent).text
                sleepSessionTimelineListViewListView.adapter = SleepSessionTimeLineListAdapter(context, data)
                (sleepSessionTimelineListViewListView.adapter as SleepSessionTimeLineListAdapter).notifyDataSetChanged()
            }
        }

        override fun onFailure(exception: java.lang.Exception) {
            timelineUpdateRunning = false
            Log.e("timelineUpdateTimer", "Could not update sleep session timeline:" + exception.message, exception)
        }
    }

    override fun onFinish() {
        // singleOrNull gives null when zero or more than one session matches this child, and both
        // cases stop the timer. MySingleton.usrConfigInfo must be non-null.
        val sleepSession = mBoundService.getActiveSleepSessions(MySingleton.usrConfigInfo!!).filter { it.childId == childToMonitor.id }.singleOrNull()
        if (sleepSession != null) {
            if (newEventRegistered) {
                if (!timelineUpdateRunning) {
                    timelineUpdateRunning = true
                    SleepHistoryUtil.getSleepTimelineItems(context, sleepSession, timelineEventFetchCallback)
                }
                // The flag is cleared even when a fetch is already running. In that case the new
                // event is covered only by the fetch that is in flight.
                newEventRegistered = false
            }

            // Restarting here repeats the 15-second cycle for as long as the session stays active.
            start()
        } else {
            isRunning = false
            this.cancel()
        }
    }

    override fun onTick(millisUntilFinished: Long) {
        // Do nothing
    }
}
