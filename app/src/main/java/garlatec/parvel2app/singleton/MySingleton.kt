/*
 * Keeps process-wide state in companion fields that callers read and write either directly or
 * through paired accessors, with nothing enforcing an order of setting. Volatile makes each field
 * write visible across threads, though a read followed by a write is not atomic.
 */
package garlatec.parvel2app.singleton

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import java.util.ArrayList
import garlatec.parvel2app.UserConfigInfo
import garlatec.parvel2app.dataobjects.room.UserEventDatabase
import garlatec.parvel2app.model.AccountModel

class MySingleton private constructor() {

    companion object {

        @Volatile @JvmField
        var attributionSource: AttributionSource? = null

        @Volatile @JvmField
        var usrConfigInfo: UserConfigInfo? = null

        /**
         * Volatile covers only replacing the list reference, not adding to or removing from the
         * list.
         */
        @Volatile
        var accountArrayList: ArrayList<AccountModel> = ArrayList()

        @Volatile
        var accountLoggedInUsername: String? = null

        @Volatile
        var userEventsDatabase: UserEventDatabase? = null

        /**
         * Starts at zero, the first position, until a caller sets it.
         */
        @Volatile
        var selectedChildPosition: Int = 0

        @Volatile @JvmField
        var isTutorial: Boolean = false

        /**
         * Created on first use of the companion, which fails unless Firebase is already
         * initialized.
         */
        @JvmField val firebaseAnalytics: FirebaseAnalytics = Firebase.analytics

        // Some callers use accessor calls, others the fields.
        fun getUsrConfigInfo() = usrConfigInfo
        fun setUsrConfigInfo(value: UserConfigInfo?) { usrConfigInfo = value }
        fun getAttributionSource() = attributionSource
        fun getFirebaseAnalytics() = firebaseAnalytics
        fun setTutorial(value: Boolean) { isTutorial = value }

        /**
         * Carries three attribution strings, and two instances are equal when all three strings
         * match.
         */
        data class AttributionSource(
            val source: String,
            val medium: String,
            val campaign: String
        ) {
            /**
             * Declared in the body, so equals, hashCode and copy ignore it.
             */
            val bundle = Bundle()
            /**
             * Filled once at construction under fixed keys, so the bundle matches the strings
             * unless a holder later edits it.
             */
            init {
                bundle.putString("source", source)
                bundle.putString("medium", medium)
                bundle.putString("campaign", campaign)
            }
        }
    }
}
