/*
 * Plays the find-me sound on a P1 beacon over a one-shot Bluetooth connection and shows progress
 * on an ImageButton. playFindMeSound disables the button and connects with a password. onConnected
 * then sends the sound command, and its success starts an RSSI read. That reading, like a write or
 * authentication error, ends in destroy. onDisconnected clears the connection and restores the
 * button, and disconnectIsUserInitiated decides whether the drop is logged as a QoS error.
 */
package garlatec.parvel2app.wizards

import android.app.Activity
import android.content.res.ColorStateList
import android.util.Log
import android.widget.ImageButton
import androidx.core.widget.ImageViewCompat
import beaconmanager.Beacon
import beaconmanager.connection.BeaconConnection
import beaconmanager.connection.ConnectionCallback
import beaconmanager.connection.RemoteRSSICallback
import beaconmanager.connection.WriteCallback
import garlatec.parvel2app.R
import garlatec.parvel2app.qos.QoSLogger
import garlatec.parvel2app.utils.PlaySoundConfigureWifiConnection

class ConfigureDevicePlayP1SoundConnection(val activity: Activity, val beacon: Beacon): ConnectionCallback, PlaySoundConfigureWifiConnection {
    private var connection: BeaconConnection? = null;
    /**
     * Set before every deliberate teardown so onDisconnected can tell an expected close from an
     * unexpected drop that must be reported.
     */
    private var disconnectIsUserInitiated = false;
    private var playSoundBtn: ImageButton? = null;
    private val tag = "cfgDeviceP1PlaySndConn";
    /**
     * The RSSI value is only logged; receiving it marks the end of the exchange, so the connection
     * is closed here.
     */
    private val remoteRSSIReadCallback: RemoteRSSICallback = object : RemoteRSSICallback {
        override fun onReceivedReadRemoteRSSI(rssi: Int) {
            Log.d(tag, "Received RSSI from: "+beacon.macAddress+", RSSI: "+rssi+", closing connection..");
            disconnectIsUserInitiated = true;
            destroy();

        }
    };
    private val playSoundCallback = object : WriteCallback {
        override fun onSuccess() {
            Log.d(tag, "Received Callback (play sound) OK from: "+beacon.macAddress+", begining reading RSSI..");
            // After the sound command succeeds, an RSSI read is requested, and
            // remoteRSSIReadCallback then closes the connection.
            connection!!.BeginReadRemoteRSSI();
        }


        override fun onError() {
            Log.e(tag, "Received Callback (play sound) error from "+beacon.macAddress)
            QoSLogger.logError(activity, tag, "Received callback (play sound failed) error from P1.")
            disconnectIsUserInitiated = true;
            destroy();
        }

    }
    override fun enableADB(debugBtn: ImageButton) {
    }

    override fun playFindMeSound(playButton: ImageButton) {
        connectAndPlaySound(playButton);

    }

    private fun connectAndPlaySound(playButton: ImageButton) {
        // Stored because the disconnect and destroy paths restore this button later with !!, so it
        // must be set before a connection exists.
        playSoundBtn = playButton;
        activity.runOnUiThread (object: Runnable {
            override fun run() {
                ImageViewCompat.setImageTintList(playSoundBtn!!, ColorStateList.valueOf(activity.getColor(R.color.colorWhite)));
                playSoundBtn!!.setImageResource(R.drawable.ic_sound_waves);
                playSoundBtn!!.isEnabled = false;
            }
        });

        // A new connection is created on each press, with this object receiving its events and
        // remoteRSSIReadCallback ending it.
        connection = BeaconConnection(activity.applicationContext, beacon, this, remoteRSSIReadCallback);
        Log.d(tag, "Connecting to P1 device with secret password " + beacon.macAddress)
        connection!!.connectBeaconWithPassword("166666");

    }

    override fun onAuthenticated() {
        Log.d(tag, "Received onAuthenticated event from "+beacon.macAddress);
    }

    override fun onAuthenticationError() {
        Log.e(tag, "Received AuthenticationError from "+beacon.macAddress);
        disconnectIsUserInitiated = true;

        QoSLogger.logError(activity, tag, "Received AuthenticationError from P1 when trying to play sound.")

        destroy();
    }

    override fun onDisconnected(reason: String?) {
        // Only drops not preceded by an error or a finished RSSI read are logged as QoS errors.
        if (!disconnectIsUserInitiated) {
            QoSLogger.logError(activity, tag, "P1 disconnected when tyring to play buzzer, reason:"+reason)
        }
        Log.d(tag, "Received disconnected event from "+beacon.macAddress);

        // Clearing the reference makes later destroy calls do nothing.
        connection = null;
        activity.runOnUiThread (object: Runnable {
            override fun run() {
                ImageViewCompat.setImageTintList(playSoundBtn!!, ColorStateList.valueOf(activity.getColor(R.color.colorWhite)));
                playSoundBtn!!.setImageResource(R.drawable.ic_speaker);
                playSoundBtn!!.isEnabled = true;
            }
        });
    }
    override fun onConnected() {
        Log.d(tag, "Received connected event from "+beacon.macAddress);

        // The sound is requested only once the link is up; playSoundCallback continues the
        // sequence.
        connection!!.CallBeacon(playSoundCallback);
    }

    override fun onGetMotionNotification() {
        Log.d(tag, "Received motion notification from "+beacon.macAddress);
    }

    override fun onGetButtonNotification(state: Int) {
        Log.d(tag, "Received button notification from "+beacon.macAddress);
    }

    override fun onTemperatureSHTReadFinished() {
        Log.d(tag, "Received temparature read finished from "+beacon.macAddress);
    }

    override fun destroy() {
        // With no connection, whether never started or already dropped, nothing is done.
        if (connection != null) {
            if (connection!!.isConnected) {
                connection!!.disconnect();
            }
            // The button is re-enabled here without waiting for onDisconnected.
            activity.runOnUiThread(object : Runnable {
                override fun run() {
                    playSoundBtn!!.setImageResource(R.drawable.ic_speaker);
                    playSoundBtn!!.isEnabled = true;
                }
            });
        }
    }
}
