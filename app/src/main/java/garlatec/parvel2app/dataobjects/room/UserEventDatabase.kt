/*
 * Room database at schema version 1 whose only table is UserEventRoom; it exposes that table's
 * DAO.
 */
package garlatec.parvel2app.dataobjects.room

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [UserEventRoom::class],version = 1,exportSchema = false)
abstract class UserEventDatabase : RoomDatabase(){
    abstract fun userEventDao() : UserEventDao
}
