/*
 * Relays four plain action names to service-facing broadcasts: each recognised action X is re-sent
 * as X_SRVC from the receiving context. STOP_SLEEP carries its "Child" serializable extra along,
 * and START_AUDIO carries its "DeviceId" string extra. DISCONNECT and STOP_AUDIO are forwarded
 * with no extras. Actions are matched without a package prefix.
 */
package garlatec.parvel2app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class SleepSessionBroadcastReceiver : BroadcastReceiver(){
    val tag: String = "SleepSessBrdRec"
    enum class Events{
        STOP_SLEEP, DISCONNECT, START_AUDIO, STOP_AUDIO
    }
    override fun onReceive(sleepSessionServiceContext: Context?, intent: Intent?) {
        Log.d(tag,"Received intent, sleepSessionService:" + sleepSessionServiceContext +", intent:" + intent)
        // A null context or null intent ends the call with nothing forwarded.
        if(sleepSessionServiceContext != null && intent != null){
            if(intent!!.getAction() == Events.STOP_SLEEP.name){
                val forwardIntent = Intent(Events.STOP_SLEEP.name + "_SRVC")
                forwardIntent.putExtra("Child", intent.getSerializableExtra("Child"))
                sleepSessionServiceContext.sendBroadcast(forwardIntent)
            }
            else if(intent!!.getAction() == Events.DISCONNECT.name){
                // This local intent shadows the received one, so only the new action is sent and
                // any extras on the original are dropped.
                val intent = Intent(Events.DISCONNECT.name + "_SRVC")
                sleepSessionServiceContext.sendBroadcast(intent)
            }
            else if(intent!!.action == Events.START_AUDIO.name){
                val forwardIntent = Intent(Events.START_AUDIO.name+"_SRVC")
                forwardIntent.putExtra("DeviceId", intent.getStringExtra("DeviceId"))
                sleepSessionServiceContext.sendBroadcast(forwardIntent)
            }
            else if(intent!!.getAction() == Events.STOP_AUDIO.name){
                val intent = Intent(Events.STOP_AUDIO.name + "_SRVC")
                sleepSessionServiceContext.sendBroadcast(intent)
            }
            else {
                Log.e(tag,"Received unknown broadcast.")
            }
        }
    }
}
