/*
 * Renders one sleep session row in a header list and reports HeaderListAdapter's LIST_ITEM row
 * type. It reuses or inflates the row view, formats the start and end times as hours and minutes,
 * and fills in a duration text. An ongoing session is measured up to currentDate, shows a "now"
 * label and hides the end timeline image. A finished session needs endTime.
 */
package garlatec.parvel2app.model

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import garlatec.parvel2app.R
import garlatec.parvel2app.utils.TimeDurationUtil

/**
 * currentDate is read only for ongoing sessions, where it serves as the end point of the duration.
 */
class SleepLogListItem(
    val context: Context,
    private val isOngoingSleepSession: Boolean,
    private val startTime: Date,
    private val endTime: Date?,
    private val currentDate: Calendar
) : Item {

    override val viewType: Int get() {
        return HeaderListAdapter.RowType.LIST_ITEM.ordinal
    }

    override fun getView(inflater: LayoutInflater, convertView: View?): View {
        // Uses the recycled convertView when one is given; otherwise it inflates the row layout
        // with no parent.
        val view = convertView ?: inflater.inflate(R.layout.calendar_sleep_session_row, null)

        val endTxt = view.findViewById<TextView>(R.id.endSessionTxt)
        val endTimeLine = view.findViewById<ImageView>(R.id.endTimelineImg)

        // A new formatter is built on each call, using the device's default locale; HH gives
        // 24-hour time, for example 21:05.
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        val startTimeString = sdf.format(startTime)

        val endTimeString: String
        val durationString: String

        if (isOngoingSleepSession) {
            endTxt.text = context.getString(R.string.sleep_seems_alright)
            endTimeString = context.getString(R.string.time_now)
            endTimeLine.visibility = View.GONE
            val currentTimeMillis = currentDate.time.time
            val startTimeMillis = startTime.time
            // Elapsed whole seconds, because integer division truncates: a start of 21:00:00 and a
            // currentDate of 22:30:59.5 give 5459.
            val differenceInSeconds = (currentTimeMillis - startTimeMillis) / 1000

            durationString = TimeDurationUtil.getDurationString(context, differenceInSeconds)
        } else {
            // A finished session requires endTime, and the !! throws if it is null. After that
            // check, endTime.time on the next line needs no further null check.
            endTimeString = sdf.format(endTime!!)
            val endTimeMillis = endTime.time
            val startTimeMillis = startTime.time
            val differenceInSeconds = (endTimeMillis - startTimeMillis) / 1000

            durationString = TimeDurationUtil.getDurationString(context, differenceInSeconds)
        }

        // Set the start time, end time and duration
        val startTimeView = view.findViewById<TextView>(R.id.startTime)
        val endTimeView = view.findViewById<TextView>(R.id.endTime)
        val duration = view.findViewById<TextView>(R.id.duration)
        startTimeView.text = startTimeString
        endTimeView.text = endTimeString
        duration.text = durationString

        return view
    }
}
