/*
 * Keeps each child's sleep log entries as a JSON array in the app's files directory, in a file
 * named from the prefix and the child id. Entries are read back with Gson. After a merge, the
 * whole file is overwritten with all entries sorted by start timestamp.
 */
package garlatec.parvel2app.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import java.util.Comparator
import kotlin.collections.ArrayList
import kotlin.comparisons.compareValues
import kotlin.io.readText
import kotlin.io.writeText
import kotlin.text.Charsets
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.SleepSessionLogChild
import garlatec.parvel2app.dataobjects.SleepSessionLogEntry

class SleepSessionLogUtil {
    companion object {
        private var sessionFilePrefix = "sessions_"
        /**
         * Gson needs this TypeToken to rebuild a generic list of entries, because the element type
         * is erased at runtime.
         */
        private val listType: Type = object : TypeToken<ArrayList<SleepSessionLogEntry?>?>() {}.type
        fun logFileExists(context: Context, child: Child): Boolean {
            return File(context.filesDir, "$sessionFilePrefix${child.id}.json").exists()
        }

        fun deleteLogFile(context:Context, child:Child)
        {
            val file = File(context.filesDir, "$sessionFilePrefix${child.id}.json")
            if (file.exists()) {
                file.delete()
            }
        }
        fun getLogEntries(context:Context, child: Child): List<SleepSessionLogEntry> {
            val file = File(context.filesDir, "$sessionFilePrefix${child.id}.json")
            if(file.exists()) {
                // An empty file yields an empty list instead of being parsed; the file text is
                // read twice.
                if (file.readText(Charsets.UTF_8).isNotEmpty()) {
                    return Gson().fromJson(file.readText(Charsets.UTF_8), listType)
                }
                else
                    return listOf()
            }
            return listOf()
        }
        fun saveMergedSessions(context: Context, child: Child, sleepSessionLogChild: List<SleepSessionLogChild>) {
            val allEntries = ArrayList<SleepSessionLogEntry>()
            val sessionFile = File(context.filesDir,"$sessionFilePrefix${child.id}.json" )
            for (logChild in sleepSessionLogChild)
            {
                allEntries.addAll(logChild.entries)
            }
            // Flattens the per-day groups into one timeline; compareValues puts null timestamps
            // first.
            val sorted = allEntries.sortedWith(object : Comparator<SleepSessionLogEntry> {
                override fun compare(a: SleepSessionLogEntry, b: SleepSessionLogEntry): Int = compareValues(a.startTimestamp, b.startTimestamp)
            })

            val jsonString =  Gson().toJson(sorted)
             sessionFile.writeText(jsonString, Charsets.UTF_8)
        }
    }
}
