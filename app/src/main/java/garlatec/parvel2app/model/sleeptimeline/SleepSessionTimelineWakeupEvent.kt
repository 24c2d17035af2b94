/*
 * Builds the timeline row for a wake-up event, showing the event time, a message naming the child,
 * and a delete button when editing is allowed. The child's name is looked up by childId in the
 * shared user configuration in MySingleton on each bind. Pressing delete passes eventId to the
 * callback.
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
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.singleton.MySingleton

class SleepSessionTimelineWakeupEvent(
        private val context: Context,
        val eventId: String,
        eventTime: Date,
        val childId: String,
        private val deleteEventCallback: EventDeleteCallback? = null,
        var isInEditMode:Boolean = false
) : SleepSessionTimelineEvent(eventTime) {
    override val viewType: Int
        get() = SleepSessionTimeLineListAdapter.EventType.WAKEUP_EVENT.ordinal

    @SuppressLint("InflateParams")
    override fun getView(inflater: LayoutInflater, convertView: View?): View {

        //update convertView if it is null
        val view = convertView ?: inflater.inflate(R.layout.sleep_session_timeline_wakeup_event, null)
        val timeLineFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

        //initialize ui elements
        val tvTime = view.findViewById<TextView>(R.id.time)
        val tvTimeLineText: TextView = view.findViewById(R.id.timelineTxt)
        val btnDeleteEvent: ImageView = view.findViewById(R.id.btn_delete_event)


        // The button shows only when there is a callback and edit mode is on. Setting visibility
        // in both branches stops a reused view from keeping an earlier row's state.
        if (deleteEventCallback != null && isInEditMode) {
            btnDeleteEvent.visibility = View.VISIBLE
            btnDeleteEvent.setOnClickListener {
                deleteEventCallback.onEventDelete(eventId)
            }
        } else {
            btnDeleteEvent.visibility = View.GONE
        }

        //update ui elements
        tvTime.text = timeLineFormat.format(eventTime)

        val config = MySingleton.usrConfigInfo
        // Searches active children across every household and takes the first id match. For
        // example, households [a, b] and [c] with childId c yield c. A null config or no match
        // leaves selectedChild null.
        val selectedChild: Child? = config?.households
                ?.flatMap { it -> it.activeChildList }
                ?.firstOrNull { it -> it.id == childId }
        if (selectedChild != null) {
            tvTimeLineText.text = context.getString(R.string.child_woke_up, selectedChild.name)
        } else {
            tvTimeLineText.text = context.getString(R.string.child_woke_up, "")
        }

        return view
    }
}
