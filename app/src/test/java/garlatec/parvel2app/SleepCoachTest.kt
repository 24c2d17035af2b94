/*
 * Checks SleepCoachActivity's chapter list, the locked state of its sub-chapters, the
 * SleepCoachWebActivity page and the unlock result that flows back from it. The list is read from
 * nested RecyclerViews after the main looper idles: the first chapter row holds the sub-chapter
 * cards. Opening an unlocked card starts the web activity for a result; the test drives that
 * activity's WebViewClient by hand, hands the result to the coach with receiveResult, and expects
 * the new unlock state to hold in a newly started SleepCoachActivity.
 */
package garlatec.parvel2app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import garlatec.parvel2app.activity.SleepCoachActivity
import garlatec.parvel2app.activity.SleepCoachWebActivity
import garlatec.parvel2app.dataobjects.DeviceType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The sleep coach as MonitorFragment.onSleepButtonClickListner opens it, with the chapters of assets/sleep_coach/sleep_coach.json.
 */
@RunWith(RobolectricTestRunner::class)
class SleepCoachTest {
    // LoginActivity and MainActivity install the app's handler, which ends the process (here: the test JVM).
    private val handler = Thread.getDefaultUncaughtExceptionHandler()
    /**
     * Restores the handler captured when the test instance was built, undoing the one the
     * activities installed.
     */
    @After fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(handler)

    private val context: Context = RuntimeEnvironment.getApplication()

    /** Started the way MonitorFragment does: Intent(requireContext(), SleepCoachActivity::class.java). */
    private fun startCoach(): SleepCoachActivity =
        Robolectric.buildActivity(SleepCoachActivity::class.java, Intent(context, SleepCoachActivity::class.java)).setup().get()

    /**
     * Runs every task queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The sub-chapter cards of the first chapter, as the chapter list shows them. */
    private fun cards(activity: Activity): List<View> {
        // Idles first so layout has produced the rows; getChildAt sees only laid-out views, so
        // this returns the cards on screen rather than adapter items.
        idle()
        val chapters = activity.findViewById<RecyclerView>(R.id.list_sleepcoach_chapter)
        // Only chapter row 0 is read; the JSON yields a single chapter, as
        // showsTheChaptersFromTheJson asserts.
        val subChapters = chapters.getChildAt(0).findViewById<RecyclerView>(R.id.list_sleepcoach_subchapter)
        return (0 until subChapters.childCount).map { subChapters.getChildAt(it) }
    }

    private fun View.title() = findViewById<TextView>(R.id.list_item_subchapter_text_title).text.toString()
    /**
     * A card counts as locked while its lock overlay is visible.
     */
    private fun View.locked() = findViewById<View>(R.id.subchapter_locked_view).visibility == View.VISIBLE

    @Test
    fun dashboardSleepButtonOpensTheCoach() {
        // use{} closes the MonitorTab once the coach's intent has been followed; the coach
        // activity is returned and checked afterwards.
        val coach = MonitorTab("Sam", DeviceType.HUB).use { tab ->
            tab.page().imageViewSleepCoach!!.performClick()
            follow(waitForStartedActivity(), SleepCoachActivity::class.java)
        }
        assertEquals(listOf("Introduction", "Bedtime routines"), cards(coach).map { it.title() })
    }

    @Test
    fun showsTheChaptersFromTheJson() {
        val activity = startCoach()
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.list_sleepcoach_chapter).adapter!!.itemCount)
        val cards = cards(activity)
        assertEquals(listOf("Introduction", "Bedtime routines"), cards.map { it.title() })
        // The sub-title is the card's reading time.
        assertEquals("2 min", cards[0].findViewById<TextView>(R.id.list_item_subchapter_text_sub_title).text.toString())
        // Only the first card starts unlocked; the second stays locked until the first page is
        // finished.
        assertEquals(listOf(false, true), cards.map { it.locked() })
    }

    @Test
    fun lockedSubChapterShowsTheLockedDialog() {
        val activity = startCoach()
        cards(activity)[1].performClick()
        idle()
        // A locked card shows an AlertDialog with the locked title and starts no activity.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(dialog)
        assertTrue(dialog.isShowing)
        assertEquals(activity.getString(R.string.sleep_coach_subchapter_locked_dialog_title), shadowOf(dialog).title.toString())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun unlockedSubChapterOpensItsPage() {
        val activity = startCoach()
        cards(activity)[0].performClick()
        // Unlocked cards start the web page for a result, which is how the unlock list comes back.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SleepCoachWebActivity::class.java.name, started.intent.component!!.className)
        val url = started.intent.getStringExtra(SleepCoachWebActivity.KEY_SUBCHAPTER_URL)!!
        assertEquals("file:///android_asset/sleep_coach/intro.html", url)

        // The web activity loads exactly the URL from the extra.
        val web = Robolectric.buildActivity(SleepCoachWebActivity::class.java, started.intent).setup().get()
        assertEquals(url, shadowOf(web.findViewById<WebView>(R.id.sleep_coach_webview)).lastLoadedUrl)
        // The page is in the assets and carries the link the web activity closes on.
        val page = context.assets.open(url.removePrefix("file:///android_asset/")).bufferedReader().readText()
        assertTrue(page.contains("href=\"closepage\""))
    }

    @Test
    fun finishingThePageUnlocksTheNextOne() {
        val activity = startCoach()
        cards(activity)[0].performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        val web = Robolectric.buildActivity(SleepCoachWebActivity::class.java, started.intent).setup().get()
        val webView = web.findViewById<WebView>(R.id.sleep_coach_webview)
        // The client the activity installed on its WebView, taken from the shadow so its callbacks
        // can be called directly.
        val client = shadowOf(webView).webViewClient
        // What the WebView reports for the loaded page, then for a tap on its "closepage" link.
        client.onPageFinished(webView, "file:///android_asset/sleep_coach/intro.html")
        assertEquals("Introduction", web.findViewById<TextView>(R.id.sleep_coach_title).text.toString())
        @Suppress("DEPRECATION")
        client.shouldOverrideUrlLoading(webView, "file:///android_asset/sleep_coach/closepage")
        assertTrue(web.isFinishing)
        assertEquals(SleepCoachWebActivity.UNLOCK_NEXT_CHAPTER, shadowOf(web).resultCode)
        val result = shadowOf(web).resultIntent
        assertEquals(listOf("intro.html", "routines.html"), result.getStringArrayListExtra(SleepCoachWebActivity.KEY_SUB_CHAPTERS_TO_UNLOCK))

        // Delivering that result to the coach unlocks the listed pages, and the second card then
        // opens its own page.
        shadowOf(activity).receiveResult(started.intent, shadowOf(web).resultCode, result)
        assertEquals(listOf(false, false), cards(activity).map { it.locked() })
        cards(activity)[1].performClick()
        assertEquals("file:///android_asset/sleep_coach/routines.html",
            shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra(SleepCoachWebActivity.KEY_SUBCHAPTER_URL))
        // Kept for the next start.
        assertEquals(listOf(false, false), cards(startCoach()).map { it.locked() })
    }
}
