package garlatec.parvel2app.model.sleeptimeline

import android.content.Context
import android.content.res.ColorStateList
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.widget.ImageViewCompat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import garlatec.parvel2app.Config
import garlatec.parvel2app.R
import garlatec.parvel2app.dataobjects.SensorDataType
import garlatec.parvel2app.dataobjects.SleepSessionDataContainer

/**
 * Class corresponds to the last item (end event) of the
 * time line
 */
class SleepSessionTimelineEndEvent : SleepSessionTimelineEvent {

    lateinit var context: Context

    var sleepSessionStopTime: Date? = null

    val timestampFormatTime = SimpleDateFormat("HH:mm", Locale.getDefault())

    lateinit var timeTxt: String

    var timelineImageId: Int = 0

    var imageTintList: ColorStateList? = null

    var text: String = ""

    var sleepSession: SleepSessionDataContainer? = null

    /**
     * Constructor.
     * @param context the application context
     * @param sleepSession the session data object
     * @param sleepSessionEndTime the end time of the session
     */
    constructor(context: Context, sleepSession: SleepSessionDataContainer? = null, sleepSessionEndTime: Date? = null) {
        this.context = context
        this.sleepSession = sleepSession
        // A stop time recorded on the session takes precedence; the sleepSessionEndTime argument
        // is used only when the session has none.
        this.sleepSessionStopTime = sleepSession?.stopTime
        if (this.sleepSessionStopTime == null) {
            this.sleepSessionStopTime = sleepSessionEndTime
        }
        // Default label for an active session. initializeViewData replaces it with a formatted
        // time whenever a stop time is known.
        this.timeTxt = context.getString(R.string.time_now)
        this.initializeViewData()
    }

    /**
     * Constructor.
     * @param context the application context
     * @param sleepSessionEndTime the end time of the session
     */
    constructor(context: Context, sleepSessionEndTime: Date) : this(context, null, sleepSessionEndTime) {
        // Runs after the primary constructor, which was given the same end time and no session.
        // timeTxt therefore ends as the formatted end time, and the stopped-session icon and text
        // apply.
        this.context = context
        this.sleepSessionStopTime = sleepSessionEndTime
        this.timeTxt = timestampFormatTime.format(sleepSessionStopTime!!)
    }

    /**
     * Private method checks if an end time of the active sleep session is present
     * and adapts the data representation of the end event accordingly.
     * If sleep session is in active state and wasn't paused, the time line representation
     * corresponds to the current time (and a graphical corresponding representation
     * based on latest events).
     * If a end time of the session is available (session is ended or paused), this time will
     * be used as output.
     */
    private fun initializeViewData() {

        // If both the stop time and the session are null, neither branch runs. timelineImageId
        // stays 0 and text stays empty.
        if(this.sleepSessionStopTime == null && this.sleepSession != null) {

            // active session
            val sleepSessionColl = sleepSession!!

            // we only use events which are close the current time
            var referenceTimestampForEventConsideration = Config.getStandardLocalTime().time - DateUtils.MINUTE_IN_MILLIS
            // Only alarms from the last minute count, and never ones before the session start.
            // Example: start 22:00:30, now 22:01:00 gives a reference of 22:00:30 instead of
            // 22:00:00.
            if (referenceTimestampForEventConsideration < sleepSessionColl!!.startTime.time) {

                referenceTimestampForEventConsideration = sleepSessionColl.startTime.time
            }

            // at first we check if we have recently detected some motion based
            // alarm events. If such events are present, we consider this og relevance
            // for the graphicsl representation of the end event
            synchronized(sleepSessionColl.alarmList) {
                // The list's monitor is held while filtering. This only excludes writers that lock
                // the same list object.
                val eventList = sleepSessionColl.alarmList.filter { item -> (item.timestamp.time >= referenceTimestampForEventConsideration
                        && (item.alarmSensorType == SensorDataType.MOTION || item.alarmSensorType == SensorDataType.AUDIO)) }

                if (!eventList.isNullOrEmpty()) {

                    val audioDetection: Boolean = eventList.any { item -> item.alarmSensorType == SensorDataType.AUDIO }

                    val motionDetected = eventList.any { item -> item.alarmSensorType == SensorDataType.MOTION }

                    // eventList holds only MOTION and AUDIO alarms, so one of these three branches
                    // always matches.
                    if (audioDetection && motionDetected) {
                        timelineImageId = R.drawable.ic_notification
                        text = context.getString(R.string.motion_and_sound_detected_recently)
                    }
                    else if(audioDetection) {
                        timelineImageId = R.drawable.ic_sound_waves_white
                        text = context.getString(R.string.sound_detected_recently)
                    }
                    else if(motionDetected) {
                        timelineImageId = R.drawable.ic_movement
                        text = context.getString(R.string.motion_detetected_recently)
                    }
                }
                else {
                    // no current events relevant for the end event presentation
                    timelineImageId = R.drawable.ic_sleeping
                    text = context.getString(R.string.all_is_calm)
                }
            }
        }
        else if (this.sleepSessionStopTime != null) {
            // a stopping time of the sleep session is available.
            timeTxt = timestampFormatTime.format(this.sleepSessionStopTime!!)
            // Only the paused case sets a tint. When the session has ended, imageTintList stays
            // null.
            if(sleepSession != null && sleepSession!!.sleepSessionPaused) {
                // session is paused
                timelineImageId = R.drawable.ic_pause
                imageTintList = ColorStateList.valueOf(context.getColor(R.color.colorWhite))
                text = context.getString(R.string.sleep_session_paused)
            }
            else {
                // session is stopped
                timelineImageId = R.drawable.ic_wakeup
                text = context.getString(R.string.sleep_session_ended)
            }
        }
    }

    /**
     * Returns a unique typecode which represents the time event
     *
     * @return the unique typecode
     */
    override val viewType: Int get() {
        // The view type is the enum ordinal, so reordering EventType changes this code.
        return SleepSessionTimeLineListAdapter.EventType.END_EVENT.ordinal
    }

    /**
     * Method creates or provides the view representation of the current time line item
     *
     * @param inflater the inflater used to create (inflate) the views in the given context
     * @param convertView an optional present view which might be reused, if null the methods
     * creates and returns a new View (e.g. because the listview visible area requests a new view).
     */
    override fun getView(inflater: LayoutInflater, convertView: View?): View {
        // A recycled convertView is reused as-is and assumed to come from this layout.
        val view: View = convertView ?: inflater.inflate(R.layout.sleep_session_timeline_end, null)

        val timeAppView = view.findViewById<TextView>(R.id.time)
        timeAppView.text = timeTxt

        val imgView = view.findViewById<ImageView>(R.id.timelineImg)
        imgView.setImageResource(timelineImageId)

        // A null tint clears any tint left on a recycled view.
        ImageViewCompat.setImageTintList(imgView, imageTintList)

        val textView = view.findViewById<TextView>(R.id.timelineTxt)
        textView.text = text

        return view
    }
}
