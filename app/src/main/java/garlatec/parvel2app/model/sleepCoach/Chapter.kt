/*
 * Groups a numbered, named chapter with its ordered list of subchapters.
 */
package garlatec.parvel2app.model.sleepCoach

data class Chapter(val id: Int, val name: String, val subChapters: List<SubChapter>)
