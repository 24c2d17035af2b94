/*
 * Holds the app-wide constants and time helpers in one companion object: BLE UUIDs, intervals and
 * timeouts in milliseconds, identifiers, and access to the app's SharedPreferences. The current
 * time comes from TrueTime's NTP-synchronised clock once it is initialised, and from the device
 * clock before that. UTC strings are written as ISO-8601 by Joda and read back with the shared ISO
 * parser, so the formatting and parsing helpers round-trip a timestamp. CloudP2Monitor uses these
 * helpers to work out how old a device's last report is.
 */
package garlatec.parvel2app

import android.content.Context
import android.content.SharedPreferences

import com.instacart.library.truetime.TrueTime

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.ISODateTimeFormat

import garlatec.parvel2app.utils.bluetooth.BLEUtils

class Config {
    companion object {
    const val NTP_SERVER : String = "time.google.com"

    /**
     * Each 16-bit value is turned into a full UUID by BLEUtils.convertFromInteger.
     */
    val GENERIC_WRITE_UUID = BLEUtils.convertFromInteger(0xADA1)
    val GENERIC_READ_UUID = BLEUtils.convertFromInteger(0xADA0)
    val GENERIC_NOTIFY_UUID = BLEUtils.convertFromInteger(0xADA2)
    val MOTION_NOTIFY_UUID = BLEUtils.convertFromInteger(0xADA3)

    const val TMP_CLOUD_DEVICE_ID : String = "TMP_CLOUD_DEVICE_ID"
    const val TEMP_CONGNITO_SUBID : String = "TEMP_CONGNITO_SUBID"

    const val DEVICE_SEARCH_ROUNDS = 7
    const val DEVICE_SCAN_PERIOD: Long = 20000
    /**
     * 10 * 10000 = 100000 ms, that is 100 s.
     */
    const val DEVICE_STOP_SEARCH_LENGTH: Long = 10 * 10000
    /**
     * 45 * 1000 = 45000 ms, made Long by toLong().
     */
    const val REGISTER_DEVICE_FIND_PERIOD = 45 * 1000.toLong()

    const val NOTIFICATION_INTENT_EXTRA = "notificationIntentExtra"

    //P2 SPECIFIC
    const val P2_BLE_REQUEST_TIMEOUT = 10000L
    /**
     * Read by CloudP2Monitor as the delay before a sensor data fetch.
     */
    const val SOUND_SENSOR_DATA_FETCH_DELAY = 5000L

    //P1 SPECIFIC
    const val P1_DEVICE_PASSWORD : String = "166666"
    const val P1_READ_TEMPERATURE_INTERVALL = 10000L
    const val P1_READ_RSSI_INTERVALL = 30000L

    const val TEMPERATURE_NOTIFICATION_COOLDOWN = 30000L

    const val MOTION_SENSOR_DATA_FETCH_INTERVALL = 2500.toLong()
    const val MOTION_NOTIFICATION_COOLDOWN = 30000.toLong()

    /*
    * TIMERS
    * */

    //Notifications

    const val TIMER_SNOOZE_LENGTH = 300000L
    const val TIMER_NOTIFY_AGAIN_LENGTH = 30000L

    /**
     * Readable from anywhere but assignable only inside the companion object.
     */
    var NOTIFICATION_CHANNEL_ID : String = "ParvelSleepNotificationChannel"
        private set

    const val STANDARD_ALARM_SIGNAL_NAME : String = "Standard"

    val SERVICE_P2_UUID = BLEUtils.convertFromInteger(0xADAF)
    val SERVICE_HUB_UUID = BLEUtils.convertFromInteger(0xCDAF)
    /**
     * Unlike the service UUIDs above, this one is parsed from a full string instead of built from
     * a 16-bit value.
     */
    val SERVICE_P1_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")

    const val P2_HTTP_SERVER_PORT : Int = 10200

    const val STORE_URL = "https://shop.example/?utm_source=App&utm_medium=Android&utm_campaign=Alert%20buttons"

    /**
     * 60000 ms; one connection-check cycle in CloudP2Monitor lasts this long.
     */
    const val REPORT_DEVICE_ONLINE_INTERVALL : Long = 60 * 1000L

    //Audio:
    const val AUDIO_PING_INTERVALL = 30 * 1000L
    /**
     * Half of the 30000 ms ping interval, that is 15000 ms.
     */
    const val AUDIO_RECEIVE_TIMEOUT = AUDIO_PING_INTERVALL  / 2

    //VIDEO AND GPS
    const val VIDEO_CONNECT_TIMEOUT = 15 * 1000L
    const val WEB_RTC_SERVER_URL = "wss://webrtc.example:5443/WebRTCAppEE/websocket"

    const val GPS_CONNECT_INTERVALL = 15 * 1000L
    const val GPS_PING_INTERVALL = 15 * 1000L
    const val VIDEO_PING_INTERVALL = 15 * 1000L

    const val APPSYNC_MOVEMENT_COOLDOWN_TIMER = 5000L // Every 5s max

    //MOBILE APP SPECIFIC:
    const val QoSFileSizeUploadTreshold = 300 * 1024 //Kb

    const val HOME_APP_PACKAGE_NAME = "garlatec.parvel2monitor"

    const val JAALEE_BEACON_PROXIMITY_UUID = "EBEFD083-70A2-47C8-9837-E7B5634DF524"
    const val LEGACY_DEVICE_NAME = "jaalee"

    const val MAX_NUMBER_SLEEP_LOG_ENTRIES = 100

    const val START_LOGIN_REQUEST_CODE = 329

    var SPLASH_LOGO_ANIMATION_TIME = 500L
        private set

    private const val SETTINGS_MGR_KEY: String = "PARVEL_APP_INFO"

    /**
     * Accepts ISO-8601 date-times with or without a time part or an offset.
     */
    val TIMESTAMP_PARSER = ISODateTimeFormat.dateTimeParser()

    fun getSharedPreferences(context: Context): SharedPreferences {
        // All callers share the one private preferences file named by SETTINGS_MGR_KEY.
        return context.getSharedPreferences(SETTINGS_MGR_KEY, Context.MODE_PRIVATE)
    }

    // Prefers the NTP-synchronised time when TrueTime is ready.
    fun getStandardLocalTime(): Date {
        if (TrueTime.isInitialized()) {
            return TrueTime.now()
        }
        // Fallback device clock; the locale passed in does not change the instant returned.
        return Calendar.getInstance(Locale.getDefault()).time
    }

fun getStandardLocalTimeFromUTCString(utcString: String): Date {
    // The offset written in the string is honoured, and the Date returned is an absolute instant.
    return TIMESTAMP_PARSER.parseDateTime(utcString).toDate()

    }

    fun getStandardTimeUTCString(): String {
        return getStandardTimeUTCString(getStandardLocalTime())
    }

fun getStandardTimeUTCString(date: Date): String {
        // A local 12:00 at UTC+2 is printed as an ISO string ending in T10:00:00.000Z.
        val time = DateTime(date)
        return time.toDateTime(DateTimeZone.UTC).toString()
    }
    }
}
