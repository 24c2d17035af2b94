package garlatec.parvel2app.model.sleeptimeline

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import garlatec.parvel2app.R

/**
 * Implentation of a notifiction time line event
 */
class SleepSessionTimelineNotificationEvent : SleepSessionTimelineEvent
{

    private val notificationText: String

    /**
     * Constructor
     * @param eventTime the occurency time of the event
     * @param notificationText the shown description / info text
     */
   constructor(eventTime: Date, notificationText: String): super(eventTime) {
       // Set once here; it is shown unchanged on every getView call.
       this.notificationText = notificationText
    }


    /**
     * Returns a unique typecode which represents the time event
     *
     * @return the unique code
     */
    override val viewType: Int get() {
        // The view type is the enum ordinal, so reordering EventType changes this code.
        return SleepSessionTimeLineListAdapter.EventType.NOTIFICATION_EVENT.ordinal
    }

    /**
     * Method creates or provides the view representation of the current time line item
     *
     * @param inflater the inflater used to create (inflate) the views in the given context
     * @param convertView an optional present view which might be reused, if null the methods
     * creates and returns a new View (e.g. because the listview visible area requests a new view).
     */
    override fun getView(inflater: LayoutInflater, convertView: View?): View {
        // A recycled convertView is assumed to come from this layout.
        val view: View = convertView ?: inflater.inflate(R.layout.sleep_session_timeline_notification_event, null)

        // HH gives a 24-hour clock. A new formatter is built on every call.
        val timeFormatter = SimpleDateFormat("HH:mm", Locale.getDefault())

        val timeAppView = view.findViewById<TextView>(R.id.time)
        val timeLineView = view.findViewById<TextView>(R.id.timelineTxt)

        // eventTime comes from the non-null Date passed to the constructor.
        timeAppView.text = timeFormatter.format(eventTime)
        timeLineView.text = this.notificationText

        return view
    }
}
