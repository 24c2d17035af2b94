/*
 * Builds an Amazon SNS client on a background task and publishes alert messages to per-child
 * endpoint ARNs. createClient reads the JSON config, and AsyncSNSClientCreator builds the client
 * off the main thread from AWSMobileClient credentials and the configured region. It then hands
 * the client, or the caught exception, to the callback. getSNSListenersFromMeasureSession rebuilds
 * one child's listener entries from a measure session. The send methods format a message and
 * publish it on a new thread, logging any failure instead of rethrowing it.
 */
package garlatec.parvel2app.utils.aws

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.regions.Region
import com.amazonaws.services.sns.AmazonSNSClient
import com.amazonaws.services.sns.model.PublishRequest
import kotlin.concurrent.thread
import org.json.JSONObject
import garlatec.parvel2app.dataobjects.Child
import garlatec.parvel2app.dataobjects.MeasureSession
import garlatec.parvel2app.model.SNSListner

class AWSSNSUtil{
    companion object {

        internal val tag = "AWSSNSUtil"

        private val CONFIG_SNS_REGION_KEY = "SNSRegion"

        fun createClient(context: Context, onCompletedCallbackAWS: AWSDynamoDBAsyncFetchCallback<AmazonSNSClient>){
            AsyncSNSClientCreator(onCompletedCallbackAWS).execute(AWSConfigUtil.getJSONConfig(context))
        }

        fun getSNSListenersFromMeasureSession(measureSession: MeasureSession, existingListeners: List<SNSListner>): List<SNSListner>{
            // Removes every listener already stored for this session's child, so the session's
            // subscribers replace that child's entries rather than adding to them.
            val filteredListeners = ArrayList(existingListeners.filter { it.childId!=measureSession.childId!! })


            // Subscribers with a null or empty endpoint are skipped. For each kept one, a flag is
            // true only if an enabled setting of that type exists, so a TEMPERATURE setting that
            // is disabled gives false for temperature.
            val newListerns = measureSession.snsNotificationSubscribers.filter { it.snsArnEndpoint!=null && it.snsArnEndpoint!=""}
                    .map { SNSListner(measureSession.childId!!, it.snsArnEndpoint!!, it.notificationSettings.any{ setting -> setting.notificationType=="MOTION" && setting.notificationEnabled},
                    it.notificationSettings.any{ setting -> setting.notificationType=="TEMPERATURE" && setting.notificationEnabled}) }

          filteredListeners.addAll(newListerns)

            return filteredListeners



        }

        fun sendTemperatureNotification(client: AmazonSNSClient, snsListner: SNSListner, temperature: Long, child:Child){
            sendMessage(client,"Temperature alert at ${temperature}\u00ba for ${child.name}",snsListner.snsARN)
        }

        fun sendMovementNotification(client: AmazonSNSClient, snsListner: SNSListner, child:Child){
            sendMessage(client,"Motion alert for ${child.name}",snsListner.snsARN)
        }
        /**
         * Returns before the publish runs, because each call starts its own thread; errors are
         * only logged, so the caller never learns whether delivery failed.
         */
        fun sendMessage(client: AmazonSNSClient,message:String, targetARN: String ){
            var request = PublishRequest()
            request.setMessage(message)
            request.setSubject("Test")
            request.setTargetArn(targetARN)
            thread {
                try {
                    client.publish(request)
                } catch (e: Exception)
                {
                    Log.e(tag, "Publish SNS Exception: ${e.message}")
                }
            }
        }



        private class AsyncSNSClientCreator(val onCompletedCallbackAWS: AWSDynamoDBAsyncFetchCallback<AmazonSNSClient>) : AsyncTask<JSONObject, Void, AmazonSNSClient?>()  {
            private val tag = "AsyncDataFetcher"

            /**
             * Set in doInBackground and read in onPostExecute to choose between onFailure and
             * onSuccessful, because on failure the result alone is just null.
             */
            private var caughtException : Exception? = null;

            override fun doInBackground(vararg params: JSONObject): AmazonSNSClient? {
                try {
                    // The region name comes from the SNSRegion key of the first config object; a
                    // missing key throws and takes the failure path.
                    val region = Region.getRegion(params.first().getString(CONFIG_SNS_REGION_KEY))
                    var sNSClient : AmazonSNSClient = AmazonSNSClient(AWSMobileClient.getInstance()!!.awsCredentials)
                    sNSClient.setRegion(region)

                    return sNSClient

                }
                catch (e:Exception){
                    this.caughtException = e
                    Log.e(tag,"Could create SNSClient.",e)
                    return null
                }
            }

            override fun onPostExecute(result: AmazonSNSClient?) {
                super.onPostExecute(result)

                if(this.caughtException == null){
                    onCompletedCallbackAWS.onSuccessful(result!!)
                }
                else {
                    onCompletedCallbackAWS.onFailure(this.caughtException!!)
                }
            }


        }
    }
}
