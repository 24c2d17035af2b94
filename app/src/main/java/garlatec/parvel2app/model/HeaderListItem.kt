/*
 * Section header row: getView reuses the given row or inflates list_header and then sets the text.
 * Its viewType keeps headers apart from list items during recycling.
 */
package garlatec.parvel2app.model

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import garlatec.parvel2app.R

class HeaderListItem(private val headerText: String) : Item {
    override fun getView(inflater: LayoutInflater, convertView: View?): View {
        val rowView = convertView ?: inflater.inflate(R.layout.list_header, null)

        val headerTextView = rowView.findViewById(R.id.headerText) as TextView

        headerTextView.text = headerText
        return rowView
    }

    override val viewType: Int
        get() = HeaderListAdapter.RowType.HEADER_ITEM.ordinal
}
