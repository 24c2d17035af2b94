/*
 * Callback for an S3 put, receiving a result that may be null.
 */
package garlatec.parvel2app.utils.aws

import com.amazonaws.services.s3.model.PutObjectResult

interface AWSS3Callback {
    fun onPutCompleted(result: PutObjectResult?)
}
