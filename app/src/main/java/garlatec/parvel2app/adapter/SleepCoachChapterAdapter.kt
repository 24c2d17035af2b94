/*
 * Shows sleep-coach chapters in a ListAdapter diffed by ChapterDiffCallback. Each chapter row
 * holds a nested RecyclerView of its sub-chapters, with a SnapHelperOneByOne attached. When a row
 * is recycled, its nested list's layout-manager state goes into scrollPositions under the row's
 * adapter position. A later bind at that position restores it, so each chapter keeps its own
 * sub-chapter scroll offset. The click listener passes from the adapter through each holder to
 * every sub-chapter adapter.
 */
package garlatec.parvel2app.adapter

import android.os.Parcelable
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import garlatec.parvel2app.R
import garlatec.parvel2app.activity.SleepCoachActivity
import garlatec.parvel2app.model.sleepCoach.Chapter
import garlatec.parvel2app.utils.SnapHelperOneByOne

class SleepCoachChapterAdapter(
    val listener: SleepCoachActivity.SleepCoachItemClickListener
)
    : ListAdapter<Chapter, RecyclerView.ViewHolder>(ChapterDiffCallback) {

    companion object {
        @LayoutRes
        private val LAYOUT_CHAPTER = R.layout.list_item_sleep_coach_chapter
    }

    // Saved scroll state of each chapter's sub-chapter list, keyed by adapter position
    val scrollPositions = SparseArray<Parcelable?>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(LAYOUT_CHAPTER, parent, false)
        // The holder keeps the listener, so bindChapter can give it to the nested adapter without
        // reading the outer field.
        return ChapterViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindChapter(holder as ChapterViewHolder, getItem(position))
    }

    private fun bindChapter(holder: ChapterViewHolder, chapter: Chapter) {
        // A snap helper is attached only while the nested list has no fling listener, so a reused
        // holder is not given a second one.
        if (holder.subChapterList.onFlingListener == null) {
            SnapHelperOneByOne().attachToRecyclerView(holder.subChapterList)
        }
        // Each bind builds a new sub-chapter adapter, so a recycled holder never shows the
        // previous chapter's items.
        holder.subChapterList.adapter = SleepCoachSubChapterAdapter(holder.listener)
        (holder.subChapterList.adapter as? SleepCoachSubChapterAdapter)
            ?.submitList(chapter.subChapters)
        // The lookup uses holder.adapterPosition, the same key onViewRecycled writes, and returns
        // null when nothing was saved.
        if (scrollPositions[holder.adapterPosition] != null) {
            holder.subChapterList.layoutManager
                ?.onRestoreInstanceState(scrollPositions[holder.adapterPosition])
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // The layout-manager state is saved before super, while the holder still reports its
        // adapter position. A holder of another type stores null.
        scrollPositions.put(
            holder.adapterPosition, (holder as? ChapterViewHolder)?.subChapterList?.layoutManager?.onSaveInstanceState()
        )
        super.onViewRecycled(holder)
    }

    class ChapterViewHolder(
        view: View,
        val listener: SleepCoachActivity.SleepCoachItemClickListener
    ): RecyclerView.ViewHolder(view) {
        val subChapterList: RecyclerView = view.findViewById(R.id.list_sleepcoach_subchapter)
    }
}
