/*
 * ArrayAdapter for a mixed list of header rows and item rows. Each Item builds its own view, and
 * the adapter reports each item's viewType so that the ListView only recycles rows between items
 * of the same type.
 */
package garlatec.parvel2app.model

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

class HeaderListAdapter(context: Context, items: List<Item>) : ArrayAdapter<Item>(context, 0, items) {
    private val mInflater: LayoutInflater = LayoutInflater.from(context) //Get the layout inflater
    override fun getViewTypeCount(): Int {
        // The count must exceed every viewType an Item returns, because ListView indexes its
        // recycle bins by type.
        return RowType.values().size
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position)!!.viewType
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getItem(position)!!.getView(mInflater, convertView)


    }


    enum class RowType {
        LIST_ITEM, HEADER_ITEM
    }
}
