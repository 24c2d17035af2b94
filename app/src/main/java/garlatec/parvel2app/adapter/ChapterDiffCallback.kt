/*
 * Compares Chapter entries for DiffUtil: matching ids mark the same item, and full equality of the
 * two objects decides whether its row must be redrawn.
 */
package garlatec.parvel2app.adapter

import androidx.recyclerview.widget.DiffUtil
import garlatec.parvel2app.model.sleepCoach.Chapter

object ChapterDiffCallback : DiffUtil.ItemCallback<Chapter>() {
    override fun areItemsTheSame(
        oldItem: Chapter,
        newItem: Chapter
    ): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(
        oldItem: Chapter,
        newItem: Chapter
    ): Boolean {
        return oldItem == newItem
    }
}
