package garlatec.parvel2app.model.sleeptimeline

import java.util.Date

import garlatec.parvel2app.model.Item

/**
 * Abstract class representing events relating to the sleep session
 */
abstract class SleepSessionTimelineEvent(val eventTime: Date? = null): Item {
}
