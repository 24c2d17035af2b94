/*
 * Compresses a single file into a new zip archive with one entry named after the file, copying it
 * through a 1024-byte buffer. Errors are printed and swallowed, and the finally block closes
 * whichever streams were opened.
 */
package garlatec.parvel2app.utils

import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipUtil {

    companion object {
        private var BUFFER_SIZE = 1024

        fun zipFile(inputFile: File, zipOutputFile: File){
            var dest: FileOutputStream? = null
            var out: ZipOutputStream? = null
            var origin: BufferedInputStream? = null
            try {
                dest = FileOutputStream(zipOutputFile)
                out = ZipOutputStream(
                    BufferedOutputStream(
                        dest
                    )
                )
                val data = ByteArray(BUFFER_SIZE)

                Log.v("Compress", "Adding: ${inputFile.name}")

                val fi = FileInputStream(inputFile)
                origin = BufferedInputStream(fi, BUFFER_SIZE)

                val entry = ZipEntry(inputFile.name)
                // The entry has to be opened before any data is written, since ZipOutputStream
                // rejects data with no current entry.
                out.putNextEntry(entry)
                var count: Int

                // read returns up to 1024 bytes, or -1 at end of file, and only the bytes actually
                // read are written, so a 2500-byte file goes in as 1024, 1024 and 452.
                count = origin.read(data, 0, BUFFER_SIZE)
                while (count != -1 ) {
                    out.write(data, 0, count)
                    count = origin.read(data, 0, BUFFER_SIZE)
                }

                origin.close()
                out.flush()
                // Closing the zip stream writes the archive's central directory, which the archive
                // needs in order to be readable.
                out.close()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try { origin?.close() } catch (e: Exception) { e.printStackTrace() }
                try { out?.close() } catch (e: Exception) { e.printStackTrace() }
                try { dest?.close() } catch (e: Exception) { e.printStackTrace() }
            }
        }
    }
}
