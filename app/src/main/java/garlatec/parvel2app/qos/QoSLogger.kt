package garlatec.parvel2app.qos

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.provider.Settings
import com.amazonaws.services.s3.model.PutObjectResult
import com.google.gson.Gson
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import garlatec.parvel2app.Config
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.utils.ZipUtil
import garlatec.parvel2app.utils.aws.AWSS3Callback
import garlatec.parvel2app.utils.aws.AWSS3Utils

/**
 * Reading Settings.Secure.ANDROID_ID triggers the HardwareIds lint warning, which this annotation
 * silences for the whole class.
 */
@SuppressLint("HardwareIds")
class QoSLogger {
    companion object {

        /**
         * Every event is appended to this one file in the app's private files directory.
         */
        private const val QOS_GENERAL_FILE = "QoS_Events.csv"
        /**
         * The zipped copy of the log file sits next to it.
         */
        private const val QOS_GENERAL_FILE_ZIPPED = "QoS_Events.zip"

        // Separates the fields of a log line; occurrences inside the JSON payload are replaced by the secondary one
        private const val delimiter = ";"
        /**
         * This is a literal dollar sign, escaped so Kotlin does not treat it as a string template.
         * A JSON value "a;b" is written as "a$b", so every line splits into exactly three fields.
         */
        private const val secondaryDelimiter = "\$"
        /**
         * Each record ends with CRLF, whatever the platform line separator is.
         */
        private const val newlineCharacters = "\r\n"


        /**
         * Builds one record as timestamp;ExceptionEvent;json followed by CRLF. The replace also
         * rewrites semicolons inside the message and stack trace text.
         */
        private fun writeExceptionString(currentTimestamp: String, exceptionEvent: ExceptionEvent): String {
            // A default Gson instance leaves out null fields, so fields that were never set are
            // missing from the JSON.
            val message = currentTimestamp + delimiter + QoSEventType.ExceptionEvent.name + delimiter + Gson().toJson(exceptionEvent).replace(delimiter, secondaryDelimiter) + newlineCharacters
            return message
        }


        /**
         * Writes the log message as an error (there is no need to send stack trace and message ...etc for this type of
         * event). The tag and user defined info is written to the QoS log file.
         */
        fun logError(context: Context, tag: String, message: String) {
            // The device ID is used to differentiate the QoS logs
            val handheldDeviceId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID);

            // Get the formatted datatime string
            val currentTimestamp = Config.getStandardTimeUTCString()
            // Write to the log file
            val exceptionEvent = ExceptionEvent()
            // ANDROID_ID can be null, in which case the key is left out of the record.
            exceptionEvent.handheldDeviceId = handheldDeviceId
            exceptionEvent.userDefinedInfo = message
            exceptionEvent.tag = tag

            // appendText creates the file if it is missing and writes the record in one call.
            // There is no locking here, and an IOException goes back to the caller.
            File(context.filesDir, QOS_GENERAL_FILE).appendText(writeExceptionString(currentTimestamp, exceptionEvent))
        }

        /**
         * Writes an exception message to the QoS general log file. It includes information about the exception and
         * the user messages attached.
         */
        fun logException(context: Context, message: String, exception: Exception) {
            // The device ID is used to differentiate the QoS logs
            val handheldDeviceId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID);

            // Get the formatted datatime string
            val currentTimestamp = Config.getStandardTimeUTCString()
            // Captures the stack trace as a string
            val stackSw = StringWriter()
            // A PrintWriter built on a Writer writes straight through, so stackSw already holds
            // the full trace without a flush.
            val stackPw = PrintWriter(stackSw)
            // The printed trace also includes any chained causes.
            exception.printStackTrace(stackPw)

            // Write to the log file
            val exceptionEvent = ExceptionEvent()
            exceptionEvent.handheldDeviceId = handheldDeviceId
            exceptionEvent.userDefinedInfo = message
            // This can be null for exceptions with no message, and the field is then left out of
            // the JSON.
            exceptionEvent.message = exception.message
            exceptionEvent.stackTrace = stackSw.toString()

            File(context.filesDir, QOS_GENERAL_FILE).appendText(writeExceptionString(currentTimestamp, exceptionEvent))
        }

        /**
         * Writes an exception message to the QoS general log file. It includes information about the exception and
         * the user messages attached including the message tag.
         */
        fun logException(context: Context, tag: String, message: String, exception: Throwable) {
            // The device ID is used to differentiate the QoS logs
            val handheldDeviceId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID);

            // Get the formatted datatime string
            val currentTimestamp = Config.getStandardTimeUTCString()
            // Captures the stack trace as a string
            val stackSw = StringWriter()
            val stackPw = PrintWriter(stackSw)
            exception.printStackTrace(stackPw)

            // Write to the log file
            val exceptionEvent = ExceptionEvent()
            exceptionEvent.handheldDeviceId = handheldDeviceId
            exceptionEvent.userDefinedInfo = message
            exceptionEvent.message = exception.message
            exceptionEvent.stackTrace = stackSw.toString()
            // Unlike the two-argument overload, this one records the tag and accepts any
            // Throwable, not only Exception.
            exceptionEvent.tag = tag

            File(context.filesDir, QOS_GENERAL_FILE).appendText(writeExceptionString(currentTimestamp, exceptionEvent))
        }

        /**
         * Helper method to add a start sleep session recorded event to the QoS logs
         */
        fun logStartSleepSession(context: Context, monitorDeviceId: String?, child: Child) {
            // The device ID is used to differentiate the QoS logs
            val handheldDeviceId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID);
            // Get the formatted datetime string
            val currentTimestamp = Config.getStandardTimeUTCString()
            // Write to the log file
            val startSleepSessionEvent = StartSleepSessionEvent()
            startSleepSessionEvent.handheldDeviceId = handheldDeviceId
            startSleepSessionEvent.monitorDeviceId = monitorDeviceId
            startSleepSessionEvent.childId = child.id


            File(context.filesDir, QOS_GENERAL_FILE).appendText(
                    currentTimestamp + delimiter
                    + QoSEventType.StartSleepSessionEvent.name + delimiter
                    + Gson().toJson(startSleepSessionEvent).replace(delimiter, secondaryDelimiter)
                    + newlineCharacters)
        }

        /**
         * Helper method to add an end sleep session event to the QoS logs
         */
        fun logEndSleepSession(context: Context, device: Device?, child: Child) {
            // The device ID is used to differentiate the QoS logs
            val handheldDeviceId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID);
            // Get the formatted datetime string
            val currentTimestamp = Config.getStandardTimeUTCString()
            // Write to the log file
            val endSleepSessionEvent = EndSleepSessionEvent()
            endSleepSessionEvent.handheldDeviceId = handheldDeviceId
            // With no device, monitorDeviceId stays null and is left out of the record.
            if (device != null) {
                endSleepSessionEvent.monitorDeviceId = device.id
            }
            endSleepSessionEvent.childId = child.id

            File(context.filesDir, QOS_GENERAL_FILE).appendText(
                    currentTimestamp + delimiter
                            + QoSEventType.EndSleepSessionEvent.name + delimiter
                            + Gson().toJson(endSleepSessionEvent).replace(delimiter, secondaryDelimiter)
                            + newlineCharacters)
        }

        /**
         * Helper method to add a monitor device connected event to the QoS logs
         */
        fun logSleepSessionDeviceConnected(context: Context, monitorDeviceId: String, child: Child) {
            // The device ID is used to differentiate the QoS logs
            val handheldDeviceId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID);
            // Get the formatted datetime string
            val currentTimestamp = Config.getStandardTimeUTCString()
            // Write to the log file
            val monitorDeviceConnectedEvent = MonitorDeviceConnectedEvent()
            monitorDeviceConnectedEvent.handheldDeviceId = handheldDeviceId
            monitorDeviceConnectedEvent.monitorDeviceId = monitorDeviceId
            monitorDeviceConnectedEvent.childId = child.id

            File(context.filesDir, QOS_GENERAL_FILE).appendText(
                    currentTimestamp + delimiter
                            + QoSEventType.MonitorDeviceConnectedEvent.name + delimiter
                            + Gson().toJson(monitorDeviceConnectedEvent).replace(delimiter, secondaryDelimiter)
                            + newlineCharacters)
        }

        /**
         * Helper method to add a received RSSI for an active sleep session on a specific device
         */
        fun logActiveSleepSessionRSSI(context: Context, monitorDeviceId: String, deviceRSSI: Int, child: Child) {
            // The device ID is used to differentiate the QoS logs
            val handheldDeviceId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID);
            // Get the formatted datetime string
            val currentTimestamp = Config.getStandardTimeUTCString()
            // Write to the log file
            val monitorDeviceRSSIEvent = MonitorDeviceRSSIEvent()
            monitorDeviceRSSIEvent.handheldDeviceId = handheldDeviceId
            monitorDeviceRSSIEvent.monitorDeviceId = monitorDeviceId
            monitorDeviceRSSIEvent.childId = child.id
            monitorDeviceRSSIEvent.RSSI = deviceRSSI

            File(context.filesDir, QOS_GENERAL_FILE).appendText(
                    currentTimestamp + delimiter
                            + QoSEventType.MonitorDeviceRSSIEvent.name + delimiter
                            + Gson().toJson(monitorDeviceRSSIEvent).replace(delimiter, secondaryDelimiter)
                            + newlineCharacters)
        }

        /**
         * Helper method to add a registered devices for an active sleep session were not able to be discovered
         */
        fun logActiveSleepSessionDevicesNotDiscoverable(context: Context, child: Child) {
            // The device ID is used to differentiate the QoS logs
            val handheldDeviceId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID);
            // Get the formatted datetime string
            val currentTimestamp = Config.getStandardTimeUTCString()
            // Write to the log file
            val registeredDeviceNotDiscoveredEvent = RegisteredDevicesNotDiscoveredEvent()
            registeredDeviceNotDiscoveredEvent.handheldDeviceId = handheldDeviceId
            registeredDeviceNotDiscoveredEvent.childId = child.id
            // An empty list is still written, as "devicesAssigned":[].
            registeredDeviceNotDiscoveredEvent.devicesAssigned = child.devicesAssigned

            File(context.filesDir, QOS_GENERAL_FILE).appendText(
                    currentTimestamp + delimiter
                            + QoSEventType.RegisteredDevicesNotDiscoveredEvent.name + delimiter
                            + Gson().toJson(registeredDeviceNotDiscoveredEvent).replace(delimiter, secondaryDelimiter)
                            + newlineCharacters)
        }

        /**
         * Records a monitor disconnect together with the handheld battery level that the caller
         * passes in. The type name written here differs from the event class name.
         */
        fun logSleepSessionDisconnect(context: Context, monitorDeviceId: String, disconnectedReason: String, batterLevel: Int, child: Child) {
            // The device ID is used to differentiate the QoS logs
            val handheldDeviceId: String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID);
            // Get the formatted datetime string
            val currentTimestamp = Config.getStandardTimeUTCString()
            // Write to the log file
            val monitorDeviceDisconnected = MonitorDeviceDisconnected()
            monitorDeviceDisconnected.disconnectReason = disconnectedReason
            monitorDeviceDisconnected.handheldBatteryLevel = batterLevel
            monitorDeviceDisconnected.handheldDeviceId = handheldDeviceId
            monitorDeviceDisconnected.monitorDeviceId = monitorDeviceId
            monitorDeviceDisconnected.childId = child.id

            File(context.filesDir, QOS_GENERAL_FILE).appendText(
                    currentTimestamp + delimiter
                            + QoSEventType.MonitorDeviceDisconnectedEvent.name + delimiter
                            + Gson().toJson(monitorDeviceDisconnected).replace(delimiter, secondaryDelimiter)
                            + newlineCharacters)
        }

        /**
         * Wrapper class for the ZIP operation so that it can happen on a background thread (internal class). The
         * callback is used to notify the caller when this operation is completed.
         */
        private class ZipFileAsyncHandler(val postExecuteCallback: QoSLogger.Companion.PostExecuteCallback, val qosGeneralFile: File, val zippedFile: File) : AsyncTask<Unit, Void, Boolean>() {
            /**
             * This runs on the main thread after doInBackground. onSuccess fires only for true, so
             * a failed zip triggers no upload.
             */
            override fun onPostExecute(result: Boolean?) {
                super.onPostExecute(result)
                if (result != null && result) {
                    postExecuteCallback.onSuccess()
                }
            }

            /**
             * This returns false when the log is missing or below the threshold, so onSuccess
             * runs only after a new archive was made.
             */
            override fun doInBackground(vararg params: Unit): Boolean {
                var result = false

                // The threshold is 300 * 1024 = 307200 bytes. Smaller logs are not zipped.
                if (qosGeneralFile.exists() && qosGeneralFile.length() > 300 * 1024) {
                    try {
                        ZipUtil.zipFile(qosGeneralFile, zippedFile)
                        result = true
                    } catch (e: Exception) {
                        // On failure the CSV is kept, so the next check tries again.
                        result = false
                    }
                }
                return result
            }
        }

        interface PostExecuteCallback {
            fun onSuccess()
        }

        /**
         * Zips the QoS log file in the background once it is large enough and uploads the archive; after a successful
         * upload the archive is deleted, and the log keeps only the records appended since.
         */
       fun checkSizeAndUploadQoSLog(context:Context) {

           // This can be null. It is passed to the upload as the device identifier.
           val handheldDeviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID);

           val qosGeneralFile = File(context.filesDir, QOS_GENERAL_FILE)
            val zippedFile = File(context.filesDir, QOS_GENERAL_FILE_ZIPPED)
            // What the archive holds at least; records appended later stay for the next upload.
            val zippedLength = qosGeneralFile.length().toInt()
            val zipFileHandler = ZipFileAsyncHandler(object: QoSLogger.Companion.PostExecuteCallback{
                override fun onSuccess() {
                    try{
                        val callBack = object : AWSS3Callback {
                            override fun onPutCompleted(result: PutObjectResult?) {
                                if (result != null) {
                                    // A non-null eTag is taken as proof the upload was stored.
                                    // Only then is the archive deleted and the uploaded records with
                                    // it; the next append starts a new CSV when none were added.
                                    if(result.eTag != null){
                                        zippedFile.delete()
                                        val appended = qosGeneralFile.readBytes().drop(zippedLength)
                                        if (appended.isEmpty()) qosGeneralFile.delete() else qosGeneralFile.writeBytes(appended.toByteArray())
                                    }
                                }
                            }
                        }
                        AWSS3Utils.uploadFile(context, callBack, handheldDeviceId, zippedFile)
                    }catch (e: Exception){
                        // Only the archive is removed here. The CSV stays, so it is zipped again
                        // on the next check.
                        zippedFile.delete()
                    }
                }

            }, qosGeneralFile, zippedFile)
            // The zip runs on AsyncTask's background thread, and the upload starts from
            // onPostExecute on the main thread.
            zipFileHandler.execute()

        }
    }


}
