/*
 * Holds app-wide values in a companion object: string constants, Long timing constants and one
 * mutable flag.
 */
package garlatec.parvel2app.constant

class ConstantValue {
    companion object {
        /**
         * This is the only mutable member. Because it lives in the companion object, it is one
         * process-wide value shared by every reader and writer, and it starts false.
         */
        public var unitAdded: Boolean = false
        val IS_HUB: String = "isHub"
        val childId: String = "childId"
        val POSIOTION: String = "position"
        val USER_EVENT_ID:String="user_event_id"
        val EDIT_ONGOING_SLEEP_SESSION: String = "edit_ongoing_sleep_sess"
        val newAccount:String = "NEW_ACCOUNT"
        val EMAIL_VERI_TIMER_DELAY_TIME:Long= 1000
        val SERARCH_UNIT_TIMER_DELAY_TIME:Long= 2000
        val DASHBOARD_ANIMATION_TIMER_TIME:Long= 200
        val START_SESSION_END_SESSION_BUTTON_ANIMATION_TIMER_TIME:Long=20
        val CONNECTION:Long=1000
    }
}
