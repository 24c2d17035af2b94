/*
 * Lists the names of active children, in upper case, across all of the user's households, and
 * reports taps on a row by position. The adapter keeps no data of its own. getItemCount and
 * onBindViewHolder both flatten MySingleton's households each time, so they follow the singleton's
 * current state. For example, households with 2 and 1 active children give 3 rows, and position 2
 * is the first child of the second household.
 */
package garlatec.parvel2app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import garlatec.parvel2app.R
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.listener.OnNotificationKidClickListner
import garlatec.parvel2app.singleton.MySingleton
import java.util.Locale

class NotificationKidAdapter(
    private val context: Context,
    private val listner :OnNotificationKidClickListner
) : RecyclerView.Adapter<NotificationKidAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.notification_child_row, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, pos: Int) {
        // The flattened list is rebuilt on every bind, so it matches the count only while the
        // singleton is unchanged between calls.
        val itemList : List<Child> =
            MySingleton.usrConfigInfo!!.households.flatMap { household: Household ->
                return@flatMap household.activeChildList
            }
        // name!! throws if a child has no name, and upper-casing uses the device's default locale.
        viewHolder.textViewKidName?.text = itemList[pos].name!!.uppercase(Locale.getDefault())

        viewHolder.itemView.setOnClickListener {
            // The listener gets the flattened position rather than a Child, so it must flatten the
            // households in the same order to find the child.
            listner.onNotificationKidRowClickListner(pos)
        }

    }

    override fun getItemCount(): Int {
        // With no config loaded the count is 0, so no rows are bound and the !! in
        // onBindViewHolder is not reached.
        return if (MySingleton.usrConfigInfo != null) {
            MySingleton.usrConfigInfo!!.households.flatMap { household: Household ->
                household.activeChildList
            }.size
        } else 0
    }

    inner class ViewHolder constructor(view: View) :
        RecyclerView.ViewHolder(view) {

        var textViewKidName: TextView? = null

        init {
            textViewKidName = view.findViewById(R.id.tv_kid_name)
        }
    }

}
