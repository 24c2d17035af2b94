/*
 * Builds and posts the app's notifications: one-off alerts for sound, motion, temperature, lost
 * devices and lost connectivity, and the ongoing sleep-session notification made from two custom
 * RemoteViews. createBackgroundNotification stores both views in companion fields.
 * growStatusChangedUpdateBackgroundNotification later edits those same views in place and re-posts
 * them under SleepSessionServiceHelper.DEFAULT_NOTIFICATION_ID, so it does nothing until
 * createBackgroundNotification has run at least once. stopBackgroundServiceAndClearNotification
 * clears the fields and returns to that idle state. Every builder uses
 * Config.NOTIFICATION_CHANNEL_ID, which createNotificationChannel registers on Android O and
 * later, and every content intent opens MainActivity with a NotificationType extra.
 */
package garlatec.parvel2app.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import garlatec.parvel2app.Config
import garlatec.parvel2app.R
import garlatec.parvel2app.SleepSessionBroadcastReceiver
import garlatec.parvel2app.SleepSessionService
import garlatec.parvel2app.SleepSessionServiceHelper
import garlatec.parvel2app.activity.MainActivity
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.DeviceType

/**
 * Holds only companion members, so all state below is shared by every caller in the process.
 */
class NotificationUtil {
    companion object {

        /**
         * Expanded view of the ongoing notification. createBackgroundNotification assigns it, and
         * the update methods mutate this same object and then re-post it. Null means no background
         * notification is being tracked.
         */
        private var existingBackgroundCustomView: RemoteViews? = null
        /**
         * Collapsed view of the ongoing notification. Only builds on Android O and later display
         * it, but the update path still requires it to be non-null alongside the expanded view.
         */
        private var existingBackgroundCustomViewCollapsed: RemoteViews? = null
        private var tag = "NotificationUtil"

        /**
         * Returns the notification without posting it, so the caller picks the ID and decides when
         * to show it. Tapping it opens MainActivity carrying INTERNET_CONNECTION_MISSING, and
         * auto-cancel removes it after the tap.
         */
        fun createInternetConnectionMissingNotification(context: Context): Notification{
            val notificationIntent = Intent(context, MainActivity::class.java)
            notificationIntent.action = Intent.ACTION_MAIN
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            notificationIntent.putExtra("notificationIntentExtra", NotificationType.INTERNET_CONNECTION_MISSING)

            // Each activity PendingIntent in this class uses its NotificationType ordinal as request
            // code, so each type resolves to its own PendingIntent. With FLAG_UPDATE_CURRENT, a call
            // replaces the notificationIntentExtra only for notifications of the same type.
            val pi = PendingIntent.getActivity(
                context, NotificationType.INTERNET_CONNECTION_MISSING.ordinal,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // On Android O and later the channel's settings decide the sound, so this default
            // sound takes effect only on older versions.
            val defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            return NotificationCompat.Builder(context, Config.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_parvel_logo)
                .setContentTitle(context.getString(R.string.not_connected_to_internet))
                .setColor(
                    context.getColor(R.color.colorAppBackground)
                ).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentText(
                    context.getString(R.string.no_internet_some_notification_will_be_unavailable)
                )
                .setContentIntent(pi)
                .setSound(defaultSound)
                .setAutoCancel(true)
                .build()
        }

        /**
         * Both fields are nulled before the service leaves the foreground, so any later
         * growStatusChangedUpdateBackgroundNotification call returns at its null check and cannot
         * re-post a notification. stopForeground(true) also removes the notification itself. A new
         * createBackgroundNotification call is needed before updates work again.
         */
        fun stopBackgroundServiceAndClearNotification(sleepSessionService: SleepSessionService){
            existingBackgroundCustomView =
                null
            existingBackgroundCustomViewCollapsed =
                null
            sleepSessionService.stopForeground(true)
        }

        /**
         * Refreshes the stored views from the first active sleep session (timer, child name) and
         * from the device state (logo icon and its click action), then re-posts the ongoing
         * notification. It does nothing when either stored view is null or when no session is
         * active.
         */
        fun growStatusChangedUpdateBackgroundNotification(device: Device, context: SleepSessionService) {
            if (existingBackgroundCustomView != null && existingBackgroundCustomViewCollapsed != null) {
                // Only the first active session is shown, even when several are active.
                if (context.activeSleepSessions.isNotEmpty()) {
                    val currentSleepSession = context.activeSleepSessions.first()
                    // Converts the session start to the elapsedRealtime timebase that the
                    // chronometer uses, moved later by the paused time. Example: a start 600000 ms
                    // ago with 120000 ms paused gives a base of elapsedRealtime - 480000, so the
                    // timer shows 8:00.
                    val startTimeWithPauses =
                        currentSleepSession.startTime.time - Config.getStandardLocalTime().time + SleepSessionUtil.getSleepSessionPausedDurationMillis(
                            currentSleepSession
                        ) + SystemClock.elapsedRealtime()
                    // The last argument starts the chronometer only when the session is not
                    // paused, so a paused session shows a frozen time.
                    existingBackgroundCustomView!!.setChronometer(
                        R.id.cmTimer,
                        startTimeWithPauses, null, !currentSleepSession.sleepSessionPaused
                    )
                    existingBackgroundCustomView!!.setTextViewText(
                        R.id.notification_title,
                        currentSleepSession.latestChildInfo?.name
                    )
                    // Pre-O builds display only the expanded view (see
                    // createBackgroundNotification), so the collapsed view is updated only on O
                    // and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        existingBackgroundCustomViewCollapsed!!.setChronometer(
                            R.id.cmTimer,
                            startTimeWithPauses, null, !currentSleepSession.sleepSessionPaused
                        )
                        existingBackgroundCustomViewCollapsed!!.setTextViewText(
                            R.id.notification_title,
                            currentSleepSession.latestChildInfo?.name
                        )
                    }
                    // A hub always counts; other devices need a firmware build above 24 (the part after '.', as MonitorFragment reads it)
                    val hasGrowWithSpeakerConnected = if (device.type == DeviceType.HUB) true else {
                        val deviceVersion = device.deviceVersion
                        if(deviceVersion != null ){
                            // The version must hold a '.' followed by an integer. Without a '.',
                            // split yields one element and fwVersion[1] throws. A non-numeric part
                            // makes toInt() throw. For "1.25" the part after '.' is 25, which is
                            // above 24, so the device counts.
                            val fwVersion = deviceVersion.split('.')
                            if(fwVersion[1].toInt() > 24) true else false
                        }
                        else false
                    }
                    // Three outcomes. Streaming with a qualifying device, an IP address and
                    // internet shows the sound or progress icon with STOP_AUDIO. Not streaming
                    // with a qualifying device shows the speaker icon with START_AUDIO. Every
                    // other case falls to updateStandardNotificationWithoutAudioStreaming,
                    // including every non-qualifying device, because the inner check requires
                    // hasGrowWithSpeakerConnected.
                    if (context.isStreamingSound || !hasGrowWithSpeakerConnected) {
                        // Unlike the START_AUDIO branch below, this branch also needs a known IP
                        // address and internet access, which WiFiUtils checks.
                        if(device.ipAddress!= null && WiFiUtils.isConnectedToInternet(context) && hasGrowWithSpeakerConnected){
                            // isStreamingSound is true here but neither listener may be playing
                            // yet. In that case the animation is shown instead of the sound waves
                            // icon.
                            if(context.udpListener?.isPlaying() == true || context.webRTCListener?.isPlaying() == true) {
                                existingBackgroundCustomView!!.setImageViewResource(
                                    R.id.notification_logo,
                                    R.drawable.ic_sound_waves_white
                                )
                            }else{
                                existingBackgroundCustomView!!.setImageViewResource(
                                    R.id.notification_logo,
                                    R.drawable.custom_progress_animation
                                )
                            }
                            // The stop intent carries no device id. The receiver is told only to
                            // stop.
                            val notificationIntent = Intent(context, SleepSessionBroadcastReceiver::class.java)
                            notificationIntent.action =
                                SleepSessionBroadcastReceiver.Events.STOP_AUDIO.name
                            // Same request code as the START_AUDIO intent below. Because the
                            // actions differ, the two are still separate PendingIntents, and
                            // FLAG_UPDATE_CURRENT refreshes the extras of whichever one is reused.
                            val pendingIntent = PendingIntent.getBroadcast(
                                context,
                                34234, notificationIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                            )
                            // Only the logo handles this click. A tap elsewhere on the
                            // notification still goes to the MainActivity content intent.
                            existingBackgroundCustomView!!.setOnClickPendingIntent(
                                R.id.notification_logo,
                                pendingIntent
                            )
                            // skipSettingLogo keeps the icon chosen above instead of resetting it
                            // to the app logo, and alertOnce stops the re-post from sounding or
                            // vibrating again.
                            val newCreatedNotification =
                                createBackgroundNotification(
                                    context,
                                    existingBackgroundCustomView!!,
                                    existingBackgroundCustomViewCollapsed!!,
                                    true, true
                                )
                            // Posting under the same ID replaces the existing foreground
                            // notification instead of adding a second one.
                            val mNotifyMgr =
                                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                            mNotifyMgr.notify(
                                SleepSessionServiceHelper.DEFAULT_NOTIFICATION_ID,
                                newCreatedNotification
                            )

                            Log.v(tag, "Standard notification updated with sound playing button!")
                        }else{
                            updateStandardNotificationWithoutAudioStreaming(context)
                        }
                    }
                    else{
                        // Reached when nothing is streaming and the device qualifies, so the
                        // notification offers to start audio.
                        Log.v(tag, "Grow device ping succeeded, updating standard background notification.")
                        existingBackgroundCustomView!!.setImageViewResource(
                            R.id.notification_logo,
                            R.drawable.ic_speaker_white
                        )
                        val notificationIntent = Intent(context, SleepSessionBroadcastReceiver::class.java)
                        notificationIntent.action =
                            SleepSessionBroadcastReceiver.Events.START_AUDIO.name
                        // Identifies which device the receiver should start audio for.
                        notificationIntent.putExtra(
                            "DeviceId",
                            device.id
                        )
                        // With FLAG_UPDATE_CURRENT, a later call for a different device overwrites
                        // the DeviceId extra in the existing PendingIntent, so the button always
                        // targets the last device reported.
                        val pendingIntent = PendingIntent.getBroadcast(
                            context,
                            34234, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                        existingBackgroundCustomView!!.setOnClickPendingIntent(
                            R.id.notification_logo,
                            pendingIntent
                        )
                        val newCreatedNotification =
                            createBackgroundNotification(
                                context,
                                existingBackgroundCustomView!!,
                                existingBackgroundCustomViewCollapsed!!,
                                true, true
                            )
                        val mNotifyMgr =
                            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        mNotifyMgr.notify(
                            SleepSessionServiceHelper.DEFAULT_NOTIFICATION_ID,
                            newCreatedNotification
                        )

                        Log.v(tag, "Standard notification updated with play sound button!")

                    }
                }
            }


        }


        /**
         * Precondition: both stored views are non-null. Its only caller checks this first, and the
         * !! calls throw otherwise.
         */
        private fun updateStandardNotificationWithoutAudioStreaming(
            context: Context
        ) {
            // Restores the plain app logo and removes the logo's click action, so no audio
            // broadcast can be sent from it. It then re-posts under the same ID with alerting
            // suppressed.
            existingBackgroundCustomView!!.setImageViewResource(R.id.notification_logo, R.drawable.ic_parvel_logo)
            existingBackgroundCustomView!!.setOnClickPendingIntent(R.id.notification_logo, null)
            val newCreatedNotification =
                NotificationUtil.createBackgroundNotification(
                    context,
                    existingBackgroundCustomView!!,
                    existingBackgroundCustomViewCollapsed!!,
                    true, true
                )
            val mNotifyMgr =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotifyMgr.notify(
                SleepSessionServiceHelper.DEFAULT_NOTIFICATION_ID,
                newCreatedNotification
            )
            Log.v(tag, "Showing standard notification as no local connection is available for Grow.")
        }


        /**
         * Builds and posts a notice that audio streaming stopped. It uses its own ID, so the
         * ongoing background notification stays in place, and a repeated call replaces the
         * previous notice.
         */
        fun createAndShowAudioStreamTimeoutNotification(context: Context) {
            val notificationIntent = Intent(context, MainActivity::class.java)
            notificationIntent.action = Intent.ACTION_MAIN
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            notificationIntent.putExtra("notificationIntentExtra", NotificationType.AUDIO_CONNECTION_ISSUES)

            val pi = PendingIntent.getActivity(
                context, NotificationType.AUDIO_CONNECTION_ISSUES.ordinal,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val newNotification = NotificationCompat.Builder(context, Config.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_parvel_logo)
                .setContentTitle(context.getString(R.string.audio_streaming_was_stopped))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setColor(
                    context.getColor(R.color.colorAppBackground)
                )
                .setContentText(context.getString(R.string.sound_streaming_was_stopped_due_to_connection))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            val mNotifyMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mNotifyMgr.notify(
                SleepSessionServiceHelper.AUDIO_STREAM_TIMEOUT_NOTIFICATION_ID,
                newNotification
            )
        }

        /**
         * Returns an unposted notice that a child's session lacks some devices. The title is the
         * child's name followed by a fixed string.
         */
        fun createNotAllDevicesConnectedNotification(context: Context, child: Child): Notification{
            val notificationIntent = Intent(context, MainActivity::class.java)
            notificationIntent.action = Intent.ACTION_MAIN
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            notificationIntent.putExtra("notificationIntentExtra", NotificationType.NOT_ALL_DEVICES_CONNECTED)

            val pi = PendingIntent.getActivity(
                context, NotificationType.NOT_ALL_DEVICES_CONNECTED.ordinal,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            var notificationSound = defaultSound
            if (!child.alarmSignalName.equals(
                    "Standard"
                )
            ) {
                val soundUri =
                    Uri.parse(child.alarmSignalUri)
                val ringtone = RingtoneManager.getRingtone(context, soundUri)
                if (ringtone != null) {
                    notificationSound = soundUri
                }
            }

            // Built with minimum priority and no sound, so it stays quiet on pre-O versions. On O
            // and later the channel's importance governs instead.
            return NotificationCompat.Builder(context, Config.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_parvel_logo)
                .setContentTitle(child.name + " - " + context.getString(R.string.child_is_missing_devices))
                .setColor(
                    context.getColor(R.color.colorAppBackground)
                )
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentText(context.getString(R.string.sleep_session_not_all_devices_connected))
                .setContentIntent(pi)
                .setSound(null)
                .setAutoCancel(true)
                .build()
        }


        /**
         * Must run before anything is posted on Android O and later, because a notification on an
         * unregistered channel is not shown there. Calling it again with the same ID does not
         * reset the importance the user chose, but it can update the name and description.
         */
        fun createNotificationChannel(context: Context){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name = context.getString(R.string.sleepSessionChannelName)
                val descriptionText = context.getString(R.string.sleepSessionChannelDescription)
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel(Config.NOTIFICATION_CHANNEL_ID, name, importance).apply {
                    description = descriptionText
                }
                // Register the channel with the system
                val notificationManager: NotificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        }

        /**
         * Builds the ongoing sleep-session notification from the caller's views and records them
         * in the companion fields for later updates, so the views passed in the most recent call
         * are the ones that updates edit. The defaults suit a first build: set the logo and alert
         * normally. The update methods pass true for both to keep their icon and stay silent.
         */
        fun createBackgroundNotification(
            context: Context,
            notificationView: RemoteViews, notificationCollapsedView: RemoteViews, alertOnce: Boolean = false, skipSettingLogo: Boolean = false
        ): Notification {
            val notificationIntent = Intent(context, MainActivity::class.java)
            notificationIntent.action = Intent.ACTION_MAIN
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            notificationIntent.putExtra("notificationIntentExtra", NotificationType.MAIN_NOTIFICATION)

            // On a first build the logo is reset on both views. Updates skip this so the speaker
            // or sound-waves icon they just set survives.
            if(!skipSettingLogo) {
                notificationView.setImageViewResource(R.id.notification_logo, R.drawable.ic_parvel_logo)
                notificationCollapsedView.setImageViewResource(
                    R.id.notification_logo,
                    R.drawable.ic_parvel_logo
                )
            }

            // These assignments happen on every call, including updates that pass the same
            // objects, so any other pair of views passed here replaces the pair that later updates
            // target.
            existingBackgroundCustomView = notificationView
            existingBackgroundCustomViewCollapsed = notificationCollapsedView

            val pi = PendingIntent.getActivity(
                context, NotificationType.MAIN_NOTIFICATION.ordinal,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // From O on, the collapsed view is the normal content and the expanded view is the big
            // content. Before O, only setContent with the expanded view is used, which is why the
            // update path writes the collapsed view only on O and later.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder(context, Config.NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_parvel_logo)
                    .setColor(
                        context.getColor(R.color.colorAppBackground)
                    )
                    .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                    .setContent(notificationView)
                    .setCustomContentView(notificationCollapsedView)
                    .setCustomBigContentView(notificationView)
                    .setContentTitle("Parvel ${context.getString(R.string.sleep_monitor)}")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pi)
                    .setAutoCancel(true).setOnlyAlertOnce(alertOnce)
                    .build()
            } else {
                NotificationCompat.Builder(context, Config.NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_parvel_logo)
                    .setColor(
                        context.getColor(R.color.colorAppBackground)
                    )
                    .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                    .setContent(notificationView)
                    .setContentTitle("Parvel ${context.getString(R.string.sleep_monitor)}")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(pi).setAutoCancel(true).setOnlyAlertOnce(alertOnce)
                    .build()
            }
        }

        /**
         * Returns an unposted alert for recent sound, titled with the child's name and using the
         * child's chosen alarm sound when it can be played.
         */
        fun createSoundDetectedNotification(
            context: Context,
            child: Child
        ): Notification {
            val notificationIntent = Intent(context, MainActivity::class.java)
            notificationIntent.action = Intent.ACTION_MAIN
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            notificationIntent.putExtra("notificationIntentExtra", NotificationType.SOUND_DETECTED)

            val pi = PendingIntent.getActivity(
                context, NotificationType.SOUND_DETECTED.ordinal,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            var notificationSound = defaultSound
            // Any alarm name other than exactly "Standard" means a custom sound. Its URI is used
            // only when RingtoneManager can open a ringtone for it, otherwise the default
            // notification sound stays. Example: a custom name whose URI points to a deleted file
            // yields a null ringtone, so the default plays.
            if (!child.alarmSignalName.equals(
                    "Standard"
                )
            ) {
                val soundUri =
                    Uri.parse(child.alarmSignalUri)
                val ringtone = RingtoneManager.getRingtone(context, soundUri)
                if (ringtone != null) {
                    notificationSound = soundUri
                }
            }

            val notification =
                NotificationCompat.Builder(context, Config.NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_parvel_logo)
                    .setContentTitle(child.name + " - " + context.getString(R.string.sound_detected_recently))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setColor(
                        context.getColor(R.color.colorAppBackground)
                    )
                    .setContentText(context.getString(R.string.we_will_notify_you_again_if_it_persists))
                    .setContentIntent(pi)
                    .setSound(
                        notificationSound
                    )
                    .setAutoCancel(true)
                    .build()
            return notification
        }

        /**
         * Same construction as createSoundDetectedNotification, including the alarm-sound choice,
         * but with MOTION_DETECTED as request code and extra, and a motion title.
         */
        fun createMotionDetectedNotification(
            context: Context,
            child: Child
        ): Notification {
            val notificationIntent = Intent(context, MainActivity::class.java)
            notificationIntent.action = Intent.ACTION_MAIN
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            notificationIntent.putExtra("notificationIntentExtra", NotificationType.MOTION_DETECTED)

            val pi = PendingIntent.getActivity(
                context, NotificationType.MOTION_DETECTED.ordinal,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            var notificationSound = defaultSound
            // Same custom-sound rule as in createSoundDetectedNotification: use the child's URI
            // only if a ringtone can be opened for it.
            if (!child.alarmSignalName.equals(
                    "Standard"
                )
            ) {
                val soundUri =
                    Uri.parse(child.alarmSignalUri)
                val ringtone = RingtoneManager.getRingtone(context, soundUri)
                if (ringtone != null) {
                    notificationSound = soundUri
                }
            }

            val notification =
                NotificationCompat.Builder(context, Config.NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_parvel_logo)
                    .setContentTitle(child.name + " - " + context.getString(R.string.motion_detetected_recently))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setColor(
                        context.getColor(R.color.colorAppBackground)
                    )
                    .setContentText(context.getString(R.string.we_will_notify_you_again_if_it_persists))
                    .setContentIntent(pi)
                    .setSound(
                        notificationSound
                    )
                    .setAutoCancel(true)
                    .build()
            return notification
        }


        /**
         * Same construction as the sound and motion alerts, with TEMPERATURE_EXCEEDED as request
         * code and extra, and a temperature title.
         */
        fun createTemperatureThresholdExceededNotification(
            context: Context,
            child: Child
        ): Notification {
            val notificationIntent = Intent(context, MainActivity::class.java)
            notificationIntent.action = Intent.ACTION_MAIN
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            notificationIntent.putExtra("notificationIntentExtra", NotificationType.TEMPERATURE_EXCEEDED)

            val pi = PendingIntent.getActivity(
                context, NotificationType.TEMPERATURE_EXCEEDED.ordinal,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            var notificationSound = defaultSound
            // Same custom-sound rule: a name other than "Standard" with a playable URI replaces
            // the default sound.
            if (!child.alarmSignalName.equals(
                    "Standard"
                )
            ) {
                val soundUri =
                    Uri.parse(child.alarmSignalUri)
                val ringtone = RingtoneManager.getRingtone(context, soundUri)
                if (ringtone != null) {
                    notificationSound = soundUri
                }
            }

            val notification =
                NotificationCompat.Builder(context, Config.NOTIFICATION_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_parvel_logo)
                    .setContentTitle(child.name + " - " + context.getString(R.string.temperature_exceeded_limit))
                    .setColor(
                        context.getColor(R.color.colorAppBackground)
                    )
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentText(context.getString(R.string.we_will_notify_you_again_if_it_persists))
                    .setContentIntent(pi)
                    .setSound(
                        notificationSound
                    )
                    .setAutoCancel(true)
                    .build()
            return notification
        }

        /**
         * Each constant's ordinal is the request code of its activity PendingIntent, and the
         * constant itself travels as the notificationIntentExtra. Reordering or inserting
         * constants changes those request codes.
         */
        enum class NotificationType{
            NOT_ALL_DEVICES_CONNECTED,
            INTERNET_CONNECTION_MISSING,
            DEVICE_NOT_FOUND ,
            SOUND_DETECTED,
            AUDIO_CONNECTION_ISSUES,
            MOTION_DETECTED,
            TEMPERATURE_EXCEEDED,
            MAIN_NOTIFICATION
        }

        /**
         * Returns an unposted alert that a device lost its connection. The device type chooses
         * both the display name in the title and the advice text.
         */
        fun createDeviceNotFoundNotification(context: Context, child: Child, device: Device): Notification{
            val notificationIntent = Intent(context, MainActivity::class.java)
            notificationIntent.action = Intent.ACTION_MAIN
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            notificationIntent.putExtra("notificationIntentExtra", NotificationType.DEVICE_NOT_FOUND)

            val pi = PendingIntent.getActivity(
                context, NotificationType.DEVICE_NOT_FOUND.ordinal,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            var notificationSound = defaultSound
            // Same custom-sound rule as the other child alerts.
            if (!child.alarmSignalName.equals(
                    "Standard"
                )
            ) {
                val soundUri =
                    Uri.parse(child.alarmSignalUri)
                val ringtone = RingtoneManager.getRingtone(context, soundUri)
                if (ringtone != null) {
                    notificationSound = soundUri
                }
            }
            // The range advice is the default text, kept for P1 devices and for any type not
            // listed below.
            var notificationContent = context.getString(R.string.make_sure_you_are_within_range)
            // Example: a P2 device gives the title with "Parvel® GROW" and the
            // running-and-connected advice formatted with that same name. An unlisted type gives
            // "unit" with the range advice.
            val devicetype: String = if (device.type == DeviceType.P1) "Parvel® GO"
            else if (device.type == DeviceType.P2) {
                notificationContent =
                    context.getString(R.string.ensure_device_is_running_and_is_connected, "Parvel® GROW")
                "Parvel® GROW"
            }
            else if (device.type == DeviceType.HUB) {
                notificationContent =
                    context.getString(R.string.ensure_device_is_running_and_is_connected, "Parvel® HOME")
                "Parvel® HOME"
            }
            else "unit"

            // Unlike the background notification, this one uses the same content intent pattern as
            // the other alerts, so tapping it opens MainActivity with DEVICE_NOT_FOUND and then
            // dismisses it.
            return NotificationCompat.Builder(context, Config.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_parvel_logo)
                .setContentTitle(context.getString(R.string.device_connection_lost, devicetype))
                .setColor(
                    context.getColor(R.color.colorAppBackground)
                )
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentText(notificationContent)
                .setContentIntent(pi)
                .setSound(
                    notificationSound
                )
                .setAutoCancel(true)
                .build()
        }


    }


}
