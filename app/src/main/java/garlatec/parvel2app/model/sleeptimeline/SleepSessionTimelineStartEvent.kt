/*
 * Builds the timeline row that marks the start of a sleep session, showing only its start time as
 * hours and minutes in the device locale.
 */
package garlatec.parvel2app.model.sleeptimeline

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import garlatec.parvel2app.R

/**
 * The base constructor gets no time, so the row formats its own startTime instead.
 */
class SleepSessionTimelineStartEvent(private val startTime: Date) : SleepSessionTimelineEvent() {

    override val viewType: Int
        get() = SleepSessionTimeLineListAdapter.EventType.START_EVENT.ordinal


    @SuppressLint("InflateParams")
    override fun getView(inflater: LayoutInflater, convertView: View?) : View {

        //update convertView if it is null
        val view = convertView ?: inflater.inflate(R.layout.sleep_session_timeline_beginning, null)
        // HH gives 24-hour time, so 9:05 pm shows as 21:05.
        val timeLineFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        //initialize ui elements

        val tvTime = view.findViewById<TextView>(R.id.time)


        //update ui elements
        tvTime.text = timeLineFormat.format(startTime)
        return view
    }

}
