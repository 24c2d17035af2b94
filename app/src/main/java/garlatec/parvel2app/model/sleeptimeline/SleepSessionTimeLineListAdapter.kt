/*
 * Feeds sleep timeline events into an adapter-backed list, letting each event build its own row
 * view through one shared inflater.
 */
package garlatec.parvel2app.model.sleeptimeline

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

class SleepSessionTimeLineListAdapter(
    context: Context,
    items: List<SleepSessionTimelineEvent>
) : ArrayAdapter<SleepSessionTimelineEvent>(context, 0, items) {
    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Android requires every getItemViewType result to lie in 0 until this count, so the count
     * follows the number of EventType values.
     */
    override fun getViewTypeCount(): Int {
        return EventType.values().size
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position)!!.viewType
    }

    /**
     * The event receives convertView so it can reuse a recycled row instead of inflating a new
     * one.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getItem(position)!!.getView(mInflater, convertView)
    }

    enum class EventType {
        START_EVENT,
        INFORMATIONAL_EVENT,
        NOTIFICATION_EVENT,
        END_EVENT,
        WAKEUP_EVENT,
        PAUSE_EVENT,
        RESUME_EVENT
    }
}
