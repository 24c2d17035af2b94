/*
 * Sends and receives household events over Ably realtime messaging. Every sender builds a body,
 * usually a Gson JSON string or an id, and passes it with an AppSyncEvent name to publishToAbly.
 * That method wraps the body with this handset's UUID and publishes it on the channel named by the
 * household id. The subscribe method stores the given client in a shared volatile field, which the
 * getter and the property both return. It also answers a fresh, non-resumed channel attach with a
 * devices-online ping. The send methods do not need the subscription to exist first, because each
 * one takes the client as a parameter.
 */
package garlatec.parvel2app.utils.aws

import android.content.Context
import android.util.Log

import appsync.objects.AppSyncEvent
import appsync.objects.AudioStreamStarted
import appsync.objects.DeviceTemperatureChanged
import appsync.objects.MediaCaptureRequest

import com.google.gson.Gson

import io.ably.lib.realtime.AblyRealtime
import io.ably.lib.realtime.Channel
import io.ably.lib.realtime.ChannelState
import io.ably.lib.realtime.ChannelStateListener
import io.ably.lib.realtime.CompletionListener
import io.ably.lib.types.ErrorInfo

import garlatec.parvel2app.Config
import garlatec.parvel2app.SettingsManager
import garlatec.parvel2app.dataobjects.AblyDataModel
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.ConnectionData
import garlatec.parvel2app.dataobjects.Device
import garlatec.parvel2app.dataobjects.Household
import garlatec.parvel2app.dataobjects.MeasureSession
import garlatec.parvel2app.utils.WiFiUtils

class AWSAppSyncUtil {
    companion object {
        private var tag = "AWSAppsyncUtil"

        /**
         * Written by the subscribe method and read by the getter and the property, possibly from
         * other threads. It stays null until a subscription has been created.
         */
        @Volatile
        private var singleton: AblyRealtime? = null

        /**
         * Both the message-name filter and the channel name are the household id, so only messages
         * that publishToAbly sends for this household reach the listener. Calling this again on
         * the same channel adds another subscription and another state listener, and each of them
         * will fire.
         */
        fun createParvelEventSubscriptionAbly(
            context: Context,
            client: AblyRealtime,
            household: Household,
            listener: Channel.MessageListener
        ) {
            Log.d(tag, "get channel for subscribtion Ably")
            singleton = client
            client.channels.get(household.id!!).subscribe(household.id!!, listener)
            client.channels.get(household.id!!).on(object : ChannelStateListener {
                override fun onChannelStateChanged(stateChange: ChannelStateListener.ChannelStateChange?) {
                    Log.v(
                        tag,
                        "New ably channel state: ${stateChange?.current}, Resumed: ${stateChange?.resumed}"
                    )
                    // An attach that is not resumed is either the first attach or a reattach after
                    // message continuity was lost, so the devices are asked again which of them
                    // are online. A resumed attach skips the ping.
                    if (stateChange != null && stateChange.current == ChannelState.attached && !stateChange.resumed) {
                        Log.v(tag, "Channel did not resume, sending device online ping")
                        sendAppsyncDeviceOnlineRequest(context, client, household)
                    }
                }
            })
        }

        /**
         * Returns the client stored by the last subscription call, or null if no subscription call
         * has run yet.
         */
        fun getCreatedAppsyncClient(): AblyRealtime? {
            return singleton
        }
        /**
         * Returns the same value as the method above. The JvmName is needed because the default
         * getter, getCreatedAppsyncClient, would clash with that method's JVM signature.
         */
        @get:JvmName("createdAppsyncClient") val createdAppsyncClient: AblyRealtime? get() = singleton

        fun sendAppsyncAudioStreamPing(context: Context, ablyClient: AblyRealtime, household: Household, device: Device) {
            // device.id!! throws a NullPointerException before anything is published if the device
            // has no id; the other senders that use !! behave the same way.
            publishToAbly(context, ablyClient, household, AppSyncEvent.AUDIO_STREAM_PING.name, device.id!!)
        }

        fun sendAppsyncMediaCapturePing(
            context: Context,
            ablyClient: AblyRealtime,
            household: Household,
            device: Device,
            isWebRTC: Boolean
        ) {
            // For example, isWebRTC = true sends MEDIA_STREAM_COMMAND_PING_ANT and false sends
            // MEDIA_STREAM_COMMAND_PING; in both cases the body is the device id.
            if (isWebRTC) {
                publishToAbly(context, ablyClient, household, AppSyncEvent.MEDIA_STREAM_COMMAND_PING_ANT.name, device.id!!)
            } else {
                publishToAbly(context, ablyClient, household, AppSyncEvent.MEDIA_STREAM_COMMAND_PING.name, device.id!!)
            }
        }

        fun sendAppsyncMediaCaptureRequest(
            context: Context,
            ablyClient: AblyRealtime,
            mediaCaptureRequest: MediaCaptureRequest,
            household: Household
        ) {
            // The request goes as JSON text inside the body, and publishToAbly serializes that
            // body again inside its own model, so receivers have to decode it twice.
            val json = Gson().toJson(mediaCaptureRequest)
            publishToAbly(context, ablyClient, household, AppSyncEvent.MEDIA_STREAM_COMMAND.name, json)
        }

        fun sendAppsyncAntMediaCaptureRequest(
            context: Context,
            ablyClient: AblyRealtime,
            mediaCaptureRequest: MediaCaptureRequest,
            household: Household
        ) {
            // Builds the same body as the previous method but sends it under the _ANT event name.
            val json = Gson().toJson(mediaCaptureRequest)
            publishToAbly(context, ablyClient, household, AppSyncEvent.MEDIA_STREAM_COMMAND_ANT.name, json)
        }

        fun sendAppsyncAntToggleCameraRequest(context: Context, ablyClient: AblyRealtime, device: Device, household: Household) {
            publishToAbly(context, ablyClient, household, AppSyncEvent.TOGGLE_CAMERA.name, device.id!!)
        }

        /**
         * The caller chooses the event name, so this one method serves every measure session
         * event.
         */
        fun sendAppsyncMeasureSessionEvent(
            measureSessionEvent: AppSyncEvent,
            context: Context,
            ablyClient: AblyRealtime,
            measureSession: MeasureSession,
            household: Household
        ) {
            val json = Gson().toJson(measureSession)
            publishToAbly(context, ablyClient, household, measureSessionEvent.name, json)
        }

        fun sendAppsyncDeviceTemperatureNotification(
            context: Context,
            ablyClient: AblyRealtime,
            household: Household,
            child: Child
        ) {
            // The body is the child's id, not a device id.
            publishToAbly(context, ablyClient, household, AppSyncEvent.TEMPERATURE_NOTIFICATION.name, child.id!!)
        }

        fun sendAppsyncDeviceMotionNotification(
            context: Context,
            ablyClient: AblyRealtime,
            household: Household,
            child: Child
        ) {
            publishToAbly(
                context,
                ablyClient,
                household,
                AppSyncEvent.MOTION_NOTIFICATION.name,
                child.id!!
            )
        }

        fun sendAppsyncHouseholdUpdated(context: Context, ablyClient: AblyRealtime, household: Household) {
            // Carries no payload; the event name alone is the message.
            publishToAbly(context, ablyClient, household, AppSyncEvent.HOUSEHOLD_UPDATED.name, "")
        }

        fun sendAppsyncDeviceOnlineRequest(context: Context, ablyClient: AblyRealtime, household: Household) {
            publishToAbly(context, ablyClient, household, AppSyncEvent.DEVICES_ONLINE_PING.name, "")
        }

        fun sendAppsyncDeviceOnlinePingReply(
            context: Context,
            ablyClient: AblyRealtime,
            household: Household,
            connectionData: ConnectionData
        ) {
            val json = Gson().toJson(connectionData)
            publishToAbly(context, ablyClient, household, AppSyncEvent.DEVICES_ONLINE_PING_REPLY.name, json)
        }

        fun sendAppsyncDeviceMotionDetectionStarted(
            context: Context,
            ablyClient: AblyRealtime,
            household: Household,
            device: Device
        ) {
            publishToAbly(context, ablyClient, household, AppSyncEvent.MOTION_DETECTION_STARTED.name, device.id!!)
        }

        fun sendAudioStartRequest(context: Context, ablyClient: AblyRealtime, device: Device, household: Household) {
            // When there is no Wi-Fi address (null), nothing is published and the caller is not
            // told.
            val ip = WiFiUtils.getWifiIp(context)
            ip?.let {
                val audioStreamStarted = AudioStreamStarted(ip, device.id!!)
                val json = Gson().toJson(audioStreamStarted)
                publishToAbly(context, ablyClient, household, AppSyncEvent.START_AUDIO_STREAM.name, json)
            }
        }

        fun sendAppsyncDeviceTemperatureChanged(
            context: Context,
            ablyClient: AblyRealtime,
            household: Household,
            device: Device,
            temperature: Double
        ) {
            val deviceTemperatureChanged = DeviceTemperatureChanged(device, temperature)

            val json = Gson().toJson(deviceTemperatureChanged)
            publishToAbly(context, ablyClient, household, AppSyncEvent.TEMPERATURE_CHANGED.name, json)
        }

        fun sendAppsyncDeviceConnectionChanged(
            context: Context,
            ablyClient: AblyRealtime,
            household: Household,
            connectionData: ConnectionData
        ) {
            val json = Gson().toJson(connectionData)
            publishToAbly(context, ablyClient, household, AppSyncEvent.DEVICE_CONNECTION_CHANGED.name, json)
        }

        fun sendAppsyncDeviceGPSPing(context: Context, ablyClient: AblyRealtime, household: Household) {
            publishToAbly(context, ablyClient, household, AppSyncEvent.GPS_COMMAND_PING.name, "")
        }

        fun sendAppsyncGpsLocationRequest(context: Context, ablyClient: AblyRealtime, device: Device, household: Household) {
            // Uses toString instead of !!, so a null id is sent as the text "null" rather than
            // throwing.
            publishToAbly(context, ablyClient, household, AppSyncEvent.START_GPS.name, device.id.toString())
        }

        fun publishToAbly(
            context: Context,
            ablyClient: AblyRealtime,
            household: Household,
            name: String,
            body: String
        ) {
            // The same id the message listener filters this phone's own messages by; made here if none is stored yet.
            val settings = SettingsManager(Config.getSharedPreferences(context))
            val handHeldUUID = settings.handheldUUID ?: java.util.UUID.randomUUID().also { settings.setHandheldStartupInfoReported(it) }
            // Example: the name DEVICES_ONLINE_PING with an empty body gives a model holding this
            // UUID, that name and an empty body. The model is then serialized into one JSON
            // string, which becomes the message data.
            val ablyDataModel = AblyDataModel(handHeldUUID.toString(), name, body)
            val data = Gson().toJson(ablyDataModel)
            // The channel and the message name are both the household id, which matches what the
            // subscription listens for.
            val ably = ablyClient.channels.get(household.id)
            // Delivery failures arrive later in onError and are only logged. The try block only
            // catches exceptions thrown while the message is handed to the client, so a failed
            // send never reaches the caller.
            try {
                ably.publish(household.id, data, object : CompletionListener {
                    override fun onSuccess() {
                        Log.d(tag, "Succesfuly publishing ${ablyDataModel.name}" )
                    }

                    override fun onError(reason: ErrorInfo) {
                        Log.d(tag, "Error publishing data: ${ablyDataModel.name} for reason : ${reason.message}" )
                    }
                })
            } catch (e: Exception) {
                Log.e(tag, "Publish of ably message failed:" + ablyDataModel.name + ", exception: " + e.message, e)
            }
        }
    }
}
