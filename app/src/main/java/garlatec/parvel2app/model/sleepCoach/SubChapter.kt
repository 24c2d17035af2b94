/*
 * Holds one subchapter's display data; unlocked and subChapterUrl can change after creation, while
 * nextChapterId and title may be null.
 */
package garlatec.parvel2app.model.sleepCoach

data class SubChapter(
    val id: String,
    val name: String,
    var unlocked: Boolean = false,
    val imageUrl: String,
    var subChapterUrl: String,
    val duration: String,
    val description: String,
    val nextChapterId: String?,
    val title: String?
)
