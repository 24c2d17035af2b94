/*
 * Declares the Room queries over locally stored user events. Most reads filter by childId and skip
 * soft-deleted rows (isDeleted = 0). The sync queries deliberately include deleted rows:
 * getNonSynchronizedEvents returns every pending row for a child, and setAllEventsSynchronized
 * marks the sent ids afterwards.
 */
package garlatec.parvel2app.dataobjects.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface UserEventDao {

    @Query("SELECT * FROM usereventroom WHERE childId == :childId and isDeleted = 0")
    fun getAll(childId:String): List<UserEventRoom>

    @Query("SELECT * FROM usereventroom WHERE childId == :childId and isDeleted = 0 and userEventType == :eventType")
    fun getAllOfType(childId:String, eventType:String): List<UserEventRoom>

    /**
     * Times are compared as text, so this gives the earliest start only if stored strings sort in
     * time order. It counts deleted rows and returns null when the child has no timed event.
     */
    @Query("SELECT eventStartTime FROM usereventroom WHERE eventStartTime IS NOT NULL and childId == :childId ORDER BY eventStartTime ASC LIMIT 1")
    fun getFirstEventStartTime(childId:String) : String?

    @Query("SELECT * FROM usereventroom WHERE isSynchronized == 0 and childId == :childId")
    fun getNonSynchronizedEvents(childId:String) : List<UserEventRoom>

    /**
     * Null eventStartTime rows never match, since a comparison with NULL is not true in SQL.
     */
    @Query("SELECT * FROM usereventroom WHERE eventStartTime >= :eventStartTime and childId == :childId and isDeleted = 0")
    fun findByGreaterEventStartDate(eventStartTime: String, childId:String): List<UserEventRoom>

    /**
     * Half-open range: the start is inclusive and the end exclusive, so consecutive ranges such as
     * whole days never return a row twice.
     */
    @Query("SELECT * FROM usereventroom WHERE eventStartTime >= :betweenDateStart and eventStartTime < :betweenDateEnd and childId == :childId and isDeleted = 0")
    fun findByEventStartDateBetweenDates(betweenDateStart: String, betweenDateEnd: String, childId:String): List<UserEventRoom>

    /**
     * No childId filter; any listed id matches whatever child it belongs to.
     */
    @Query("SELECT * FROM usereventroom WHERE eventId IN (:eventIds) and isDeleted = 0")
    fun loadAllByIds(eventIds: List<String>) : List<UserEventRoom>

    /**
     * Picks the newest synced row by text ordering of entryTimeStamp; returns null when none is
     * synced.
     */
    @Query("SELECT * FROM usereventroom WHERE isSynchronized == 1 and childId == :childId ORDER BY entryTimeStamp DESC LIMIT 1")
    fun getLatestUserEventSynchronizedForChild(childId:String) : UserEventRoom?

    @Query("UPDATE usereventroom SET isSynchronized = 1 WHERE eventId IN (:eventIds)")
    fun setAllEventsSynchronized(eventIds:Array<String>)

    /**
     * An incoming row whose eventId already exists overwrites the stored one instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(events: List<UserEventRoom>)

    @Delete
    fun delete(userEventRoom: UserEventRoom)

    @Update
    fun update(userEventRoom: UserEventRoom)

    @Query("DELETE FROM usereventroom")
    fun deleteTable()

    /**
     * Removes rows outright, including unsynchronized ones, unlike the isDeleted flag.
     */
    @Query("DELETE FROM usereventroom WHERE childId == :childId")
    fun deleteChildEvents(childId:String)
}
