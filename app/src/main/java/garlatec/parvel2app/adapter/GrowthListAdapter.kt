/*
 * Feeds GrowthMeasurementListItem objects to a ListView, where each item builds its own row view
 * from a shared inflater and reports its own view type.
 */
package garlatec.parvel2app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import garlatec.parvel2app.model.GrowthMeasurementListItem

class GrowthListAdapter
/**
 * @param context The current context.
 * @param items The objects to represent in the ListView.
 */
(context: Context, items: MutableList<GrowthMeasurementListItem>) : ArrayAdapter<GrowthMeasurementListItem>(context, 0, items) {
    // Created once from the context and handed to every item when its view is built.
    private val mInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return item!!.viewType
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = getItem(position)
        // The item itself builds its row and may reuse convertView. The !! throws if the entry at
        // this position is null.
        return item!!.getView(mInflater, convertView)
    }

    override fun getViewTypeCount(): Int {
        return 1
    }
}
