/*
 * Lets DiffUtil match sub-chapters by id, then compare matched pairs with equals to decide whether
 * a row needs rebinding.
 */
package garlatec.parvel2app.adapter

import androidx.recyclerview.widget.DiffUtil
import garlatec.parvel2app.model.sleepCoach.SubChapter

object SubChapterDiffCallback : DiffUtil.ItemCallback<SubChapter>() {
    override fun areItemsTheSame(
        oldItem: SubChapter,
        newItem: SubChapter
    ): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(
        oldItem: SubChapter,
        newItem: SubChapter
    ): Boolean {
        // Only called for pairs whose ids matched; any difference that SubChapter's equals sees
        // makes DiffUtil rebind that row.
        return oldItem == newItem
    }
}
