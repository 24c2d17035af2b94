/*
 * Builds one row of the sleep log list for a single sleep session. The row shows the date, start
 * and end times, a title with how long the child slept, a wake-up count, a location icon, and an
 * icon and border colored by the log item type. getView reuses the given row view or inflates
 * list_row, then fills it from the constructor fields. Sleep time runs from start to end, or to
 * the current time while the session is ongoing, minus the session's paused time.
 * includeWakeUpEvent picks which of the session's events count as wake-ups inside that window.
 */
package garlatec.parvel2app.model

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import garlatec.parvel2app.Config
import garlatec.parvel2app.R
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.SleepSessionDataContainer
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionEvent
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionEventAttribute
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionUserEvent
import garlatec.parvel2app.dataobjects.userEvents.SleepSessionUserEventType
import garlatec.parvel2app.utils.SleepHistoryUtil
import garlatec.parvel2app.utils.SleepSessionUtil
import garlatec.parvel2app.utils.TimeDurationUtil

/**
 * A null eventData hides the wake-up and location views. A null endTime marks the session as
 * ongoing.
 */
class SleepSessionListItem(val eventId: String?,
                           private val context: Context,
                           private val child: Child,
                           private val startTime: Date,
                           private val endTime: Date?,
                           private val sleepLogItemType: SleepLogItemType,
                           private val eventData: SleepSessionEvent?): Item {

    /**
     * Returns the ordinal of HeaderListAdapter.RowType.LIST_ITEM as the row kind of every item of
     * this class.
     */
    override val viewType: Int get() {
        return HeaderListAdapter.RowType.LIST_ITEM.ordinal
    }

    override fun getView(inflater: LayoutInflater, convertView: View?): View {
        // Rows can be recycled, so every branch below sets the visibility of the wake-up and
        // location views itself. Without that, a reused row would keep the previous session's
        // state.
        val view: View = convertView ?: inflater.inflate(R.layout.list_row, null)

        val dateFormat = DateTimeFormat.forPattern("MMM")
        val dateView = view.findViewById<TextView>(R.id.eventDate)
        val dt = DateTime(startTime)
        // The month text is cut to at most three characters. A month text shorter than three
        // characters is kept whole.
        val month = dt.toString(dateFormat).take(3)
        // The first letter is upper-cased and the day of the month is appended. For example, a
        // start on 7 March in an English locale gives "Mar, 7".
        dateView.text = "" + month.substring(0,1).toUpperCase() + month.substring(1) + ", " + dt.dayOfMonth

        // Times are shown on a 24-hour clock, so 9:05 pm shows as "21:05".
        val dateFormatTime = SimpleDateFormat("HH:mm", Locale.getDefault())
        val startTimeView = view.findViewById<TextView>(R.id.eventStartTime)
        startTimeView.text = dateFormatTime.format(startTime)

        var sleepDurationSeconds: Long
        val endTimeView = view.findViewById<TextView>(R.id.eventEndTime)
        if (endTime != null) {
            endTimeView.text = dateFormatTime.format(endTime)
            sleepDurationSeconds = SleepHistoryUtil.getSleepDurationSeconds(startTime, endTime).toLong()
        } else {
            // For an ongoing session the end column shows the time_now text. The duration is
            // measured up to the moment the row is bound, so it grows each time the row is
            // rebound.
            endTimeView.text = context.getString(R.string.time_now)
            sleepDurationSeconds = SleepHistoryUtil.getSleepDurationSeconds(startTime, Calendar.getInstance().time).toLong()
        }

        val wakeUpCountTV = view.findViewById<TextView>(R.id.wakeup_count_tv)
        val wakeUpImgView = view.findViewById<ImageView>(R.id.wakeUpImgView)
        val locationImgView = view.findViewById<ImageView>(R.id.sleepConditionImgView)
        if (eventData != null) {
            // The paused time is divided by 1000 to turn it into seconds before it is subtracted.
            // For example, a 3600 s span with 600000 ms paused leaves 3000 s.
            sleepDurationSeconds -= (SleepSessionUtil.getSleepSessionPausedDurationMillis(object :SleepSessionDataContainer {
                // child.id must be non-null here, because the !! throws otherwise.
                override var childId: String = child.id!!
                override var startTime: Date = this@SleepSessionListItem.startTime
                override var stopTime: Date? = this@SleepSessionListItem.endTime
                // The chart and alarm lists are left empty. The container is built only to pass
                // this item's times and event data.
                override var sleepSessionPaused: Boolean = false
                override var eventData: SleepSessionEvent = this@SleepSessionListItem.eventData
                override var soundBarEntries = ArrayList<BarEntry>()
                override var motionBarEntries = ArrayList<BarEntry>()
                override var temperatureBarEntries = ArrayList<Entry>()
                override var alarmList = ArrayList<Alarm>()
            }) / 1000)

            // The current time is read once, so every event is checked against the same instant.
            val now = Calendar.getInstance().time
            // Wake ups
            val session = eventData
            // A null or empty result hides both the count and the icon.
            val wakeUpEvents = session.sleepEvents?.filter { includeWakeUpEvent(now, it) }
            if (wakeUpEvents != null && wakeUpEvents.isNotEmpty()) {
                wakeUpCountTV.text = wakeUpEvents.size.toString() + ""
                wakeUpCountTV.visibility = View.VISIBLE
                wakeUpImgView.visibility = View.VISIBLE
            } else {
                wakeUpCountTV.visibility = View.GONE
                wakeUpImgView.visibility = View.GONE
            }

            // Location
            val attributes = session.attributes
            if (attributes != null) {
                if (attributes.isNotEmpty()) {
                    locationImgView.visibility = View.VISIBLE
                    // When several location attributes are present, the last match sets the icon.
                    for (attr in attributes) {
                        when {
                            attr == SleepSessionEventAttribute.LOCATION_CRIB.name -> locationImgView.setImageResource(R.drawable.ic_baby_crib)
                            attr == SleepSessionEventAttribute.LOCATION_COSLEEP.name -> locationImgView.setImageResource(R.drawable.ic_bed)
                            attr == SleepSessionEventAttribute.LOCATION_STROLLER.name -> locationImgView.setImageResource(R.drawable.ic_baby_stroller)
                        }
                    }
                } else {
                    locationImgView.visibility = View.GONE
                }
            } else {
                locationImgView.visibility = View.GONE
            }
        } else {
            wakeUpCountTV.visibility = View.GONE
            wakeUpImgView.visibility = View.GONE
            locationImgView.visibility = View.GONE
        }

        // The duration string is built from the net seconds, after paused time has been removed.
        val sleepDurationString = TimeDurationUtil.getDurationString(context, sleepDurationSeconds)
        val titleView = view.findViewById<TextView>(R.id.eventTitle)
        if (endTime == null) {
            // Ongoing
            titleView.text = context.getString(R.string.ongoing_sleep_session_child_slept_duration, child.name, sleepDurationString)
        } else {
            titleView.text = context.getString(R.string.child_slept_duration, child.name, sleepDurationString)
        }
        val icon = view.findViewById<ImageView>(R.id.eventIcon)
        icon.setImageResource(R.drawable.ic_sleeping)

        // The same type color tints the icon and fills the border view.
        val color = SleepLogItemTypeHelper.getColor(context, sleepLogItemType)
        icon.imageTintList = ColorStateList.valueOf(color)
        val borderView = view.findViewById<View>(R.id.eventBorderView)
        borderView.setBackgroundColor(color)
        return view
    }

    /**
     * An event counts only if its type is WAKE_UP and its start time falls in the half-open window
     * from startTime up to endTime, or up to currentDate while ongoing. For a 20:00 to 06:00
     * session, a wake-up at 20:00 counts and one at 06:00 does not. The event's startTime must be
     * non-null, or the !! throws.
     */
    private fun includeWakeUpEvent(currentDate: Date, wakeUpEvent: SleepSessionUserEvent): Boolean {
        val wakeUpEventTime = Config.getStandardLocalTimeFromUTCString(wakeUpEvent.startTime!!).time
        return if (endTime == null) {
            (wakeUpEvent.eventType == SleepSessionUserEventType.WAKE_UP.name
                    && wakeUpEventTime >= startTime.time
                    && wakeUpEventTime < currentDate.time)
        } else {
            (wakeUpEvent.eventType == SleepSessionUserEventType.WAKE_UP.name
                    && wakeUpEventTime >= startTime.time
                    && wakeUpEventTime < endTime.time)
        }
    }
}
