/*
 * Builds the timeline row for a resumed sleep session. It reuses the wake-up row layout, swaps in
 * a play icon, hides the delete button, and shows the event time with a fixed resumed message. The
 * adapter tells rows apart by viewType, which here is the RESUME_EVENT ordinal.
 */
package garlatec.parvel2app.model.sleeptimeline

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import garlatec.parvel2app.R

class SleepSessionTimelineResumeEvent(private val context: Context, val eventId: String, eventTime: Date): SleepSessionTimelineEvent(eventTime) {
    override val viewType: Int
        get() = SleepSessionTimeLineListAdapter.EventType.RESUME_EVENT.ordinal

    @SuppressLint("InflateParams")
    override fun getView(inflater: LayoutInflater, convertView: View?): View {
        //update convertView if it is null
        val view = convertView ?: inflater.inflate(R.layout.sleep_session_timeline_wakeup_event, null)
        val timeLineFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        val imgIcon: ImageView = view.findViewById(R.id.timelineImg)
        imgIcon.setImageResource(R.drawable.ic_play)
        //initialize ui elements
        val tvTime: TextView = view.findViewById(R.id.time)
        val tvTimeLineText: TextView = view.findViewById(R.id.timelineTxt)
        val btnDeleteEvent: ImageView = view.findViewById(R.id.btn_delete_event)
        // The shared layout has a delete button, so hiding it on every bind keeps it off resume
        // rows, even when a view is reused.
        btnDeleteEvent.visibility = View.GONE

        //update ui elements
        tvTime.text = timeLineFormat.format(eventTime)
        tvTimeLineText.text = context.getString(R.string.sleep_session_resumed)
        return view
    }
}
