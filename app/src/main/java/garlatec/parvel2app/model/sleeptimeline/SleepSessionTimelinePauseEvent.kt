package garlatec.parvel2app.model.sleeptimeline

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import garlatec.parvel2app.R

/**
 * Implentation of a pause time line event
 * (corresponds to information items relating to paused
 * sleep sessions)
 */
class SleepSessionTimelinePauseEvent : SleepSessionTimelineEvent
{
    private val context: Context

    val eventId: String

    /**
     * Constructor.
     * @param context the current application context
     * @param eventId the ID of the event
     * @param eventTime the pausing time of the session
     */
    constructor(context: Context, eventId: String, eventTime: Date): super(eventTime) {
        this.context = context
        this.eventId = eventId
    }

    /**
     * Returns a unique typecode which represents the time event
     *
     * @return the unique code
     */
    override val viewType: Int get() {
        // The view type is the enum ordinal, so reordering EventType changes this code.
        return SleepSessionTimeLineListAdapter.EventType.PAUSE_EVENT.ordinal;
    }

    /**
     * Method creates or provides the view representation of the current time line item
     *
     * @param inflater the inflater used to create (inflate) the views in the given context
     * @param convertView an optional present view which might be reused, if null the method
     * creates and returns a new View (e.g. because the listview visible area requests a new view).
     */
    override fun getView(inflater: LayoutInflater, convertView: View?): View {
        // The wakeup layout is reused, so its icon is replaced and its delete button hidden below.
        val view: View = convertView ?: inflater.inflate(R.layout.sleep_session_timeline_wakeup_event, null)

        val timeFormatter = SimpleDateFormat("HH:mm", Locale.getDefault())

        val imgAppView = view.findViewById<ImageView>(R.id.timelineImg)
        // Set on every call, so a reused view never keeps the layout's own icon.
        imgAppView.setImageResource(R.drawable.ic_pause)

        val timeAppView = view.findViewById<TextView>(R.id.time)
        val timeLineView = view.findViewById<TextView>(R.id.timelineTxt)
        val deleteEventButton = view.findViewById<ImageView>(R.id.btn_delete_event)

        // GONE hides the delete button and also removes its space from the row.
        deleteEventButton.visibility = View.GONE;

        timeAppView.text = timeFormatter.format(eventTime)
        // The text comes from resources, so every pause event shows the same label regardless of
        // eventId.
        timeLineView.text = context.getString(R.string.sleep_session_paused);

        return view
    }
}
