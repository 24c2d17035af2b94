package garlatec.parvel2app.model.sleeptimeline

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import garlatec.parvel2app.R

/**
 * Class represents an informational event for a time line
 */
class SleepSessionTimelineInformationalEvent(eventTime: Date, private val notificationText: String) : SleepSessionTimelineEvent(eventTime)
{
    /**
     * Returns a unique typecode which represents the time event
     * (identical with ordinal of the enum type EventType)
     *
     * @return the unique code
     */
    override val viewType: Int get() {
        // The view type is the enum ordinal, so reordering EventType changes this code.
        return SleepSessionTimeLineListAdapter.EventType.INFORMATIONAL_EVENT.ordinal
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
        val view: View = convertView ?: inflater.inflate(R.layout.sleep_session_timeline_information_event, null)

        // HH gives a 24-hour clock. A new formatter is built on every call.
        val timeFormatter = SimpleDateFormat("HH:mm", Locale.getDefault())

        val timeAppView = view.findViewById<TextView>(R.id.time)
        val timeLineView = view.findViewById<TextView>(R.id.timelineTxt)

        // eventTime is nullable in the base class, but this constructor only accepts a non-null
        // Date.
        timeAppView.text = timeFormatter.format(eventTime)
        timeLineView.text = this.notificationText

        return view
    }
}
