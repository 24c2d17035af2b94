/*
 * Stores boolean unlock flags per key in a private preferences file named sleep_coach. init must
 * run before any other call, since prefs is lateinit.
 */
package garlatec.parvel2app.utils.sharedPreference

import android.content.Context
import android.content.SharedPreferences

object SleepCoachSharedPreference {
    private const val PREFS_NAME = "sleep_coach"
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun isSubChapterUnlocked(key: String, value: Boolean): Boolean? {
        return prefs.getBoolean(key, value)
    }

    fun unlockSubChapter(key: String, value: Boolean){
        // commit writes synchronously on the calling thread.
        prefs.edit().putBoolean(key, value).commit()
    }
}
