/*
 * Renders one growth measurement as a list row for HeaderListAdapter. The stored event is parsed
 * into a GrowthEvent once, at construction. getView then reuses or inflates the row, formats the
 * measure date and value, and picks the weight or length icon. It shows a delete button only when
 * a callback is present and edit mode is on.
 */
package garlatec.parvel2app.model

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import java.text.DecimalFormat
import garlatec.parvel2app.R
import garlatec.parvel2app.dataobjects.GrowthType
import garlatec.parvel2app.dataobjects.room.UserEventRoom
import garlatec.parvel2app.dataobjects.userEvents.GrowthEvent
import garlatec.parvel2app.model.sleeptimeline.EventDeleteCallback

class GrowthMeasurementListItem(private val context: Context, val eventId: String, event: UserEventRoom, private val deleteEventCallback: EventDeleteCallback? = null, var isInEditMode: Boolean = false) : Item {
    /**
     * Formats with one decimal place and at least one integer digit: 3.456 shows as "3.5" and 0.04
     * as "0.0".
     */
    private val formatter = DecimalFormat("#0.0")
    /**
     * Because of the !!, construction throws if the event does not parse as a GrowthEvent.
     */
    val growthEvent = event.eventParsed(GrowthEvent::class.java)!!
    override fun getView(inflater: LayoutInflater, convertView: View?): View {

        val fmt = DateTimeFormat.forPattern("MMM")
        val dateTimeFormatter = DateTime(growthEvent.dateOfMeasure)
        // Takes at most the first three characters of the short month name and uppercases the
        // first one, giving "<Mon> <day>, <year>".
        val convertedMonth = dateTimeFormatter.toString(fmt).take(3)
        val convertedString  = "${convertedMonth[0].toUpperCase() + convertedMonth.substring(1)} ${dateTimeFormatter.dayOfMonth}, ${dateTimeFormatter.year}"


        // A recycled row is reused as is. The adapter's view-type split ensures it came from
        // another list item and not from a header.
        val rowView = convertView ?: inflater.inflate(R.layout.growth_measurement_event, null)


        val timeText = rowView.findViewById(R.id.time) as TextView
        val timeLine = rowView.findViewById(R.id.timelineTxt) as TextView
        val imgLogo = rowView.findViewById(R.id.list_item_img) as ImageView

        // Any growthType other than Weight's name falls to the centimetre branch, including
        // unexpected values.
        if (growthEvent.growthType == GrowthType.Weight.name) {
            imgLogo.setImageResource(R.drawable.ic_scale_measurement)
            timeLine.text = "${formatter.format(growthEvent.value)} kg"
        } else {
            imgLogo.setImageResource(R.drawable.ic_ruler)
            timeLine.text = "${formatter.format(growthEvent.value)} cm"
        }

        val deleteButton = rowView.findViewById<ImageView>(R.id.btn_delete_event)
        // Visibility and the click handler are set on both branches because a recycled row keeps
        // the previous item's button state.
        if (deleteEventCallback != null && isInEditMode) {
            deleteButton.visibility = View.VISIBLE
            deleteButton.setOnClickListener {
                deleteEventCallback.onEventDelete(eventId)
            }
        } else {
            deleteButton.visibility = View.GONE
        }


        timeText.text = convertedString
        return rowView
    }

    override val viewType: Int
        get() = HeaderListAdapter.RowType.LIST_ITEM.ordinal
}
