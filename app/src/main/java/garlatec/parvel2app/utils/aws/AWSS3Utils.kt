/*
 * Uploads a file to an S3 bucket off the main thread and reports success through a callback.
 * uploadFile reads the bucket name and optional endpoint from the JSON config, takes credentials
 * from the mobile client, and hands a credentials and request pair to an AsyncTask. The task
 * builds an S3 client, puts the object and, on success, calls onPutCompleted on the UI thread; a
 * client failure yields null and no callback.
 */
package garlatec.parvel2app.utils.aws

import android.content.Context
import android.os.AsyncTask
import com.amazonaws.AmazonClientException
import com.amazonaws.auth.AWSCredentials
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.amazonaws.mobile.client.AWSMobileClient
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.model.PutObjectRequest
import com.amazonaws.services.s3.model.PutObjectResult
import java.io.File
import garlatec.parvel2app.Config
import garlatec.parvel2app.utils.WiFiUtils

class AWSS3Utils{
    companion object {

        private val CONFIG_QOS_BUCKET_KEY = "S3QoSBucketName"

        fun uploadFile(context: Context, awsS3Callback: AWSS3Callback,handheldId: String, file: File){
            // Without an internet connection nothing is uploaded and the callback is never called.
            if(WiFiUtils.isConnectedToInternet(context)){
                val bucket = AWSConfigUtil.getJSONConfig(context).getString(CONFIG_QOS_BUCKET_KEY)

                // The !! throws a NullPointerException if getInstance returns null; credentials
                // are fetched on the calling thread.
                val awsCredentials = AWSMobileClient.getInstance()!!.awsCredentials
                // The key joins handheldId, the current UTC time string and the file name with
                // underscores, so repeat uploads of one file get separate keys.
                val por = PutObjectRequest(bucket, handheldId + "_"+ Config.getStandardTimeUTCString() + "_" + file.name, file)

                // A null endpoint, from a missing key, leaves the client's default endpoint in
                // place.
                AsyncS3FilePutHandler(awsS3Callback, AWSConfigUtil.getJSONConfig(context).optString("S3Endpoint", null)).execute(Pair(awsCredentials,por))
            }
        }

        private class AsyncS3FilePutHandler(val onCompletedCallbackAWS: AWSS3Callback, val endpoint: String?) : AsyncTask<Pair<AWSCredentials,PutObjectRequest>, Void, PutObjectResult?>() {

            /**
             * Only the first pair in params is used; exceptions other than AmazonClientException
             * propagate.
             */
            override fun doInBackground(vararg params: Pair<AWSCredentials,PutObjectRequest>): PutObjectResult? {
                try {
                    val s3 = AmazonS3Client(params.first().first).apply { this@AsyncS3FilePutHandler.endpoint?.let { setEndpoint(it) } } // the config may name the endpoint
                    return s3.putObject(params.first().second)
                } catch (e: AmazonClientException) {
                    return null
                }
            }

            override fun onPostExecute(result: PutObjectResult?) {
                super.onPostExecute(result)

                // A null result means failure, so the caller is not told about failed uploads.
                if(result != null){
                        ThreadUtils.runOnUiThread { onCompletedCallbackAWS.onPutCompleted(result) }
                }
            }


        }
    }
}
