/*
 * Handles uncaught exceptions by reporting the throwable through QoSLogger, printing its stack
 * trace to standard error and then terminating the process; a null throwable is logged as an error
 * instead.
 */
package garlatec.parvel2app.utils

import android.content.Context
import garlatec.parvel2app.qos.QoSLogger
import java.io.PrintWriter
import java.io.StringWriter

class UnhandledExceptionHandler(
        val context: Context,
        val activityClass: Class<*>
): Thread.UncaughtExceptionHandler {

    private val tag = "UnhdlExcptHndlr"

    override fun uncaughtException(thread: Thread?, exception: Throwable?) {
        if (exception != null) {
            QoSLogger.logException(context, tag, "Unhandled Exception Occurred", exception)
            val writer = StringWriter()
            exception.printStackTrace(PrintWriter(writer))
            val errors = writer.toString()
            System.err.println(errors)
        } else {
            QoSLogger.logError(context, tag, "Unhandled Exception Occurred, but the exception param was null!")
        }

        // Ends the process with status 0 on both branches, after logging.
        System.exit(0)
    }
   }
