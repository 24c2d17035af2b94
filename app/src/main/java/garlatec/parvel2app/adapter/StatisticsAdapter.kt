/*
 * Shows Statistics entries as rows, each with a value text and a label text, read from the given
 * list by position.
 */
package garlatec.parvel2app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import garlatec.parvel2app.R
import garlatec.parvel2app.model.Statistics

/**
 * The adapter reads this list directly in onBindViewHolder and getItemCount, so changes to it only
 * appear after the matching notify call.
 */
class StatisticsAdapter (private val  context: Context, private val list: ArrayList<Statistics>) : RecyclerView.Adapter<StatisticsAdapter.ViewHolder>()  {
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.statistics_row, viewGroup, false)

        return ViewHolder(v)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        val pos: Int = i
        // The safe calls skip setting text when a view id was not found in the row layout.
        viewHolder.textViewValue?.text = list[pos].valueLabel
        viewHolder.textViewLabel?.text = list[pos].label

    }

    override fun getItemCount(): Int {
        return list.size
    }


    inner class ViewHolder (view: View) : RecyclerView.ViewHolder(view) {
        var textViewValue: TextView? = null
        var textViewLabel: TextView? = null
        /**
         * The lookups run once per holder at creation, so binding only sets text.
         */
        init {
            textViewValue = view.findViewById(R.id.tv_night_in_a_row)
            textViewLabel = view.findViewById(R.id.tv_night_in_a_row_label)
        }
    }


}
