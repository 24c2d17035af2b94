/*
 * Shows one sleep coach subchapter in a WebView and collects the subchapter ids to unlock, handing
 * them back to the caller on exit. The URL and the id-to-next-id and id-to-title maps come from
 * the launching intent's extras. Each page that finishes without error adds its own key to
 * chaptersToUnlock and sets the header title. A link containing "closepage" adds the next id for
 * the current page and leaves. A load error replaces the WebView with a no-connection view whose
 * tap reloads the current URL. onBackPressed always returns the collected list with
 * UNLOCK_NEXT_CHAPTER.
 */
package garlatec.parvel2app.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import garlatec.parvel2app.R
import garlatec.parvel2app.utils.splitByStringAndGetLast

class SleepCoachWebActivity : AppCompatActivity() {
    /**
     * Tracks the latest URL loaded through shouldOverrideUrlLoading, so retry and the close link
     * both act on the page the user is on.
     */
    var subChapterUrl: String? = null
    /**
     * Set by onReceivedError and cleared before a retry; onPageFinished reads it to choose the
     * visible view and to decide whether to record the page.
     */
    var isErrorReceived: Boolean = false
    private var nextChapterHashmap: HashMap<String, String>? = null
    private var pageTitleHashmap: HashMap<String, String>? = null

    /**
     * Can hold duplicates when pages are revisited; the caller only tests membership.
     */
    val chaptersToUnlock = ArrayList<String>()

    companion object{

        const val KEY_SUBCHAPTER_URL = "subChapterUrl"
        const val KEY_NEXT_CHAPTER_HASHMAP = "nextChapterHashmap"
        const val KEY_PAGE_TITLE_HASHMAP = "pageTitleHashmap"

        // Matched as a substring, so any URL containing it triggers the close path.
        const val KEY_CLOSE_PAGE = "closepage"
        const val KEY_PAGE_NAME_SEPARATOR = "/"
        const val KEY_SUB_CHAPTERS_TO_UNLOCK = "chaptersToUnlock"

        // Result code sent back on every exit through onBackPressed.
        const val UNLOCK_NEXT_CHAPTER = 101
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sleep_coach_web)
        subChapterUrl = intent.extras?.getString(KEY_SUBCHAPTER_URL)
        // Unchecked cast; if the extra is absent the map stays null and neither add method records
        // anything.
        nextChapterHashmap = intent.extras?.getSerializable(KEY_NEXT_CHAPTER_HASHMAP) as HashMap<String, String>?
        pageTitleHashmap = intent.extras?.getSerializable(KEY_PAGE_TITLE_HASHMAP) as HashMap<String, String>?

        findViewById<TextView>(R.id.no_connection_view).setOnClickListener {
            // Clearing the flag before reloading lets onPageFinished show the WebView again unless
            // a new error arrives.
            isErrorReceived = false
            findViewById<WebView>(R.id.sleep_coach_webview).loadUrl(subChapterUrl)
        }
        findViewById<ImageButton>(R.id.sleep_coach_back_button).setOnClickListener(View.OnClickListener { onBackPressed() })
        initializeWebView()
        showProgressView(true)
        showNoConnectionView(false)
        findViewById<WebView>(R.id.sleep_coach_webview).loadUrl(subChapterUrl)
    }

    /**
     * Example: if the current key maps to "b", "b" is added; if it maps to "" (no next chapter),
     * "" is added.
     */
    private fun addNextChapterIdForURL(subChapterUrl: String?) {
        nextChapterHashmap?.let { chapterMap ->
            if (subChapterUrl != null) {
                val currentPage = subChapterUrl
                    .splitByStringAndGetLast(KEY_PAGE_NAME_SEPARATOR)
                val nextPage = chapterMap[currentPage]
                nextPage?.let { chaptersToUnlock.add(it) }
            }
        }
    }

    /**
     * Gated on the next-chapter map, not the title map; the current key is added even when no
     * title is found.
     */
    private fun addCurrentChapterIdForURL(subChapterUrl: String?) {
        if (nextChapterHashmap != null) {
            if (subChapterUrl != null) {
                val currentPage = subChapterUrl
                    .splitByStringAndGetLast(KEY_PAGE_NAME_SEPARATOR)
                pageTitleHashmap?.let { pageTiteHashmap ->
                    val pageTitle = pageTiteHashmap.get(currentPage)
                    pageTitle?.let { setTitleForChapter(it) }
                }
                chaptersToUnlock.add(currentPage)
            }
        }
    }

    private fun setTitleForChapter(title: String){
        findViewById<TextView>(R.id.sleep_coach_title).text = title
    }
    private fun showWebView(show: Boolean) {
        findViewById<WebView>(R.id.sleep_coach_webview).visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showNoConnectionView(show: Boolean) {
        findViewById<TextView>(R.id.no_connection_view).visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showProgressView(show: Boolean) {
        findViewById<ProgressBar>(R.id.progress_view).visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun initializeWebView() {
        findViewById<WebView>(R.id.sleep_coach_webview).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Uses subChapterUrl, the last page loaded, not the close URL itself, to find the
                // next chapter.
                if (url.contains(KEY_CLOSE_PAGE)) {
                    addNextChapterIdForURL(subChapterUrl)
                    onBackPressed()
                    return false
                } else {
                    // Loads the link in this same WebView and remembers it as the current page.
                    showProgressView(true)
                    subChapterUrl = url
                    view.loadUrl(url)
                    return true
                }
            }

            // Also fires after an error; the flag keeps a failed page from being recorded or
            // shown.
            override fun onPageFinished(view: WebView, url: String) {
                showProgressView(false)
                showNoConnectionView(isErrorReceived)
                showWebView(!isErrorReceived)
                if (!isErrorReceived) addCurrentChapterIdForURL(url)
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                // Clears the header so a stale title isn't shown over the error view.
                findViewById<TextView>(R.id.sleep_coach_title).text = ""
                isErrorReceived = true
                showNoConnectionView(true)
                showProgressView(false)
                showWebView(false)
            }
        }
    }

    /**
     * Stops loading before leaving, and sets the result before super.onBackPressed finishes the
     * activity.
     */
    override fun onBackPressed() {
        findViewById<WebView>(R.id.sleep_coach_webview).stopLoading()
        val returnIntent = Intent()
        returnIntent.putStringArrayListExtra(KEY_SUB_CHAPTERS_TO_UNLOCK, chaptersToUnlock)
        setResult(UNLOCK_NEXT_CHAPTER, returnIntent)
        super.onBackPressed()
    }
}
