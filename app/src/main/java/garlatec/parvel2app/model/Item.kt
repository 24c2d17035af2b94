/*
 * Row contract for HeaderListAdapter: a view-type ordinal plus a view built from the inflater and
 * an optional recycled row.
 */
package garlatec.parvel2app.model

import android.view.LayoutInflater
import android.view.View

interface Item {
    val viewType: Int
    fun getView(inflater: LayoutInflater, convertView: View?): View
}
