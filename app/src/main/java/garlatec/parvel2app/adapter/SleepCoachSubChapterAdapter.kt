/*
 * Displays sleep coach sub chapters as a RecyclerView list. The ListAdapter is given
 * SubChapterDiffCallback to compare submitted lists. Each row is inflated once in
 * onCreateViewHolder, and its views are looked up once into a SubChapterViewHolder. On each bind,
 * the row is filled with the item's name, duration and description, and its image is loaded with
 * Glide. A locked overlay is shown or hidden from the item's unlocked flag. A tap on the row sends
 * that item to the adapter's listener.
 */
package garlatec.parvel2app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import garlatec.parvel2app.R
import garlatec.parvel2app.activity.SleepCoachActivity
import garlatec.parvel2app.model.sleepCoach.SubChapter

/**
 * The click listener set in bindChapter comes from this adapter-level listener.
 */
class SleepCoachSubChapterAdapter(
    val listener: SleepCoachActivity.SleepCoachItemClickListener
) : ListAdapter<SubChapter, RecyclerView.ViewHolder>(SubChapterDiffCallback) {

    companion object {
        private val LAYOUT_SUB_CHAPTER = R.layout.list_item_sleep_coach_subchapter
    }

    class SubChapterViewHolder(
        view: View,
        val listener: SleepCoachActivity.SleepCoachItemClickListener
    ) : RecyclerView.ViewHolder(view) {
        val textTitle: TextView = view.findViewById(R.id.list_item_subchapter_text_title)
        val textSubTitle: TextView = view.findViewById(R.id.list_item_subchapter_text_sub_title)
        val textDescription: TextView = view.findViewById(R.id.list_item_subchapter_text_description)
        val imageSubChapter: ImageView = view.findViewById(R.id.subchapter_image)
        val viewLocked: ConstraintLayout = view.findViewById(R.id.subchapter_locked_view)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(LAYOUT_SUB_CHAPTER, parent, false)
        return SubChapterViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates SubChapterViewHolder, so
        // adding another view type would make this throw ClassCastException.
        bindChapter(holder as SubChapterViewHolder, getItem(position) as SubChapter)
    }

    private fun bindChapter(holder: SubChapterViewHolder, subChapter: SubChapter) {
        holder.textTitle.text = subChapter.name
        holder.textSubTitle.text = subChapter.duration
        holder.textDescription.text = subChapter.description

        // Glide is tied to the view's context, and loading into a recycled ImageView replaces that
        // view's earlier request, so an old image does not land on a new row.
        Glide.with(holder.imageSubChapter.context)
            .load(subChapter.imageUrl)
            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
            .into(holder.imageSubChapter)

        // Locked overlay is shown until the sub chapter is unlocked
        if (subChapter.unlocked) {
            // Both branches must set visibility because holders are recycled, so setting only one
            // could leave the overlay state of a previous item.
            holder.viewLocked.visibility = View.GONE
        } else {
            holder.viewLocked.visibility = View.VISIBLE
        }


        // The listener is reassigned on every bind so the captured subChapter is the item now
        // shown, not one from before recycling.
        holder.itemView.setOnClickListener {
            listener.onItemClicked(subChapter)
        }
    }

}
