/*
 * Room entity for one user event. The payload is kept as a JSON string in eventData, next to flags
 * for synchronization and soft deletion. The indexes on start time and on both flags back the
 * DAO's filters. eventParsed lazily turns the JSON into an object.
 */
package garlatec.parvel2app.dataobjects.room

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.google.gson.Gson

@Entity(indices = [Index(value=["eventStartTime"],unique = false, name="StartTimeIndex"),
                    Index(value = ["isSynchronized"],unique = false, name="IsSynchronizedIndex"),
                    Index(value = ["isDeleted"],unique = false, name="IsDeletedIndex")])
data class UserEventRoom(
    @PrimaryKey
    val eventId : String,

    var entryTimeStamp : String,

    val childId : String,

    val userEventType : String,

    var eventData : String,

    var eventStartTime : String?,

    var isSynchronized:Boolean,

    var isDeleted:Boolean
) {
    // Cached result of parsing eventData; not persisted
    @Transient
    var eventParsed : Any? = null
    /**
     * Gson parses eventData into type only while the cache is null; later calls return the cached
     * object, cast without a check.
     */
    fun <T> eventParsed(type: Class<T>): T? {
        if (eventParsed == null)
            eventParsed = Gson().fromJson(eventData, type)
        return eventParsed as T?
    }
}
