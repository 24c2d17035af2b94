/*
 * Loads the sleep coach chapters from a bundled JSON asset, marks each subchapter unlocked if the
 * stored preference says so, and shows them in a RecyclerView. Tapping an unlocked subchapter
 * starts SleepCoachWebActivity with the subchapter URL and two maps keyed by subchapter id (next
 * chapter id and title); tapping a locked one shows a dialog. When the web activity returns, the
 * ids it reports are unlocked both in memory and in SleepCoachSharedPreference, and the list is
 * redrawn. SleepCoachSharedPreference.init has to run before any of the unlock lookups.
 */
package garlatec.parvel2app.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.mobile.auth.core.internal.util.ViewHelper
import io.ably.lib.util.Serialisation
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import okio.buffer
import okio.source
import garlatec.parvel2app.R
import garlatec.parvel2app.adapter.SleepCoachChapterAdapter
import garlatec.parvel2app.model.sleepCoach.Chapter
import garlatec.parvel2app.model.sleepCoach.SubChapter
import garlatec.parvel2app.singleton.MySingleton
import garlatec.parvel2app.utils.sharedPreference.SleepCoachSharedPreference

class SleepCoachActivity : AppCompatActivity() {
    /**
     * Passed to startActivityForResult; onActivityResult checks only the result code.
     */
    private val REQUEST_CODE_SLEEP_COACH_WEB = 100
    /**
     * Set in onCreate before any click or result can reach it; onActivityResult changes these
     * Chapter objects before asking the adapter to redraw.
     */
    private lateinit var chapters: List<Chapter>
    /**
     * Subchapter id to next chapter id, with "" when the JSON has none; the web activity looks
     * this up by page key.
     */
    private val chapterToUnlockMap = HashMap<String,String>()
    /**
     * Subchapter id to title, with "" when the JSON has none; the web activity uses it to set its
     * header.
     */
    private val pageTitleHashMap = HashMap<String,String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sleep_coach)
        SleepCoachSharedPreference.init(this)
        val sleepCoachItemsJsonString = readFileFromAssets(this, "sleep_coach/sleep_coach.json")
        // Parses the top-level JSON array into Chapter objects.
        chapters = Serialisation.gson.fromJson(
                sleepCoachItemsJsonString,
                Array<Chapter>::class.java
        ).toList()

        with(chapters) {
            forEach { chapter ->
                chapter.subChapters.forEach { subChapter ->
                    chapterToUnlockMap[subChapter.id] = subChapter.nextChapterId ?: ""
                    pageTitleHashMap[subChapter.id] = subChapter.title ?: ""
                    // This can only raise unlocked to true: a subchapter already unlocked in the
                    // JSON stays unlocked even if the preference is false.
                    val isUnlocked = SleepCoachSharedPreference.isSubChapterUnlocked(subChapter.id, false) ?: false
                    if (isUnlocked) subChapter.unlocked = true
                }
            }
        }

        val sleepCoachItemClickListener: SleepCoachItemClickListener = object : SleepCoachItemClickListener {
            override fun onItemClicked(subChapter: SubChapter) {
                if (subChapter.unlocked) {
                    openSleepCoachWebActivity(subChapter)
                } else {
                    showSubChapterLockedDialog()
                }
            }
        }

        findViewById<RecyclerView>(R.id.list_sleepcoach_chapter).adapter = SleepCoachChapterAdapter(sleepCoachItemClickListener)
        // The safe cast means submitList runs only when the adapter is a SleepCoachChapterAdapter.
        findViewById<RecyclerView>(R.id.list_sleepcoach_chapter).adapter.let {
            (it as? SleepCoachChapterAdapter)?.submitList(chapters)
        }

        findViewById<ImageButton>(R.id.sleep_coach_back_button).setOnClickListener(View.OnClickListener { onBackPressed() })
        findViewById<TextView>(R.id.sleep_coach_title).let {
            it.text = getString(R.string.sleep_coach_title)
        }
        // The attribution bundle may be null, in which case the event is logged with no
        // parameters.
        MySingleton.firebaseAnalytics.logEvent(
            "sleep_coach_started",
            MySingleton.attributionSource?.bundle
        )
    }

    private fun showSubChapterLockedDialog(){
        ViewHelper.showDialog(
            this,
            getString(R.string.sleep_coach_subchapter_locked_dialog_title),
            getString(R.string.sleep_coach_subchapter_locked_description)
        )
    }

    /**
     * Both maps are sent whole, so the web activity can resolve ids for any page the user moves to
     * inside the WebView.
     */
    private fun openSleepCoachWebActivity(subChapter: SubChapter){
        val bundle = Bundle().apply {
            putString(SleepCoachWebActivity.KEY_SUBCHAPTER_URL, subChapter.subChapterUrl)
            putSerializable(SleepCoachWebActivity.KEY_NEXT_CHAPTER_HASHMAP, chapterToUnlockMap)
            putSerializable(SleepCoachWebActivity.KEY_PAGE_TITLE_HASHMAP, pageTitleHashMap)
        }
        val intent = Intent(this, SleepCoachWebActivity::class.java).apply { putExtras(bundle) }
        startActivityForResult(intent, REQUEST_CODE_SLEEP_COACH_WEB)
    }

    /**
     * Decodes the whole asset as UTF-8; use closes the stream; on IOException the trace is printed
     * and null is returned.
     */
    private fun readFileFromAssets(context: Context, fileName: String): String? {
        return try {
            val inputStream: InputStream = context.getAssets().open(fileName)
            inputStream.source().buffer().use { it.readByteString().string(Charset.forName("utf-8")) }
        } catch (ex: IOException) {
            ex.printStackTrace()
            null
        }
    }

    interface SleepCoachItemClickListener {
        fun onItemClicked(subChapter: SubChapter)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The web activity sets this code on every back press, so this branch runs after each
        // visit.
        if(resultCode == SleepCoachWebActivity.UNLOCK_NEXT_CHAPTER){
            val chaptersToUnlock = data?.getStringArrayListExtra(SleepCoachWebActivity.KEY_SUB_CHAPTERS_TO_UNLOCK)
            // A missing or empty list leaves both state and list untouched.
            if(chaptersToUnlock != null && chaptersToUnlock.size > 0){
                // The sequence is lazy, so the filter runs as forEach iterates. Ids matching no
                // subchapter are ignored, and an id listed twice just unlocks the same subchapter
                // again.
                val listOfSubChaptersToUnlock = chapters.asSequence().flatMap { it.subChapters.asSequence() }.filter {
                    it.id in chaptersToUnlock
                }
                with(listOfSubChaptersToUnlock){
                    forEach {
                        it.unlocked = true
                        SleepCoachSharedPreference.unlockSubChapter(it.id, true)
                    }
                }

                findViewById<RecyclerView>(R.id.list_sleepcoach_chapter).let {
                    // Redraws the whole list so the new unlock states show.
                    it.adapter?.notifyDataSetChanged()
                }
            }
        }
    }
}
