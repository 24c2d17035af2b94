/*
 * Reports a started capture through an access string and a local-streaming flag.
 */
package appsync.objects

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class MediaCaptureStarted : Serializable {
    @SerializedName("isBackground")
    var iosRunningInBackground: Boolean ? = null

    @SerializedName("AccessString")
    var accessString: String? = null

    @SerializedName("IsLocalStreaming")
    var isLocalStreaming: Boolean? = null

    constructor() {}
    /**
     * Leaves iosRunningInBackground null; only the JSON key isBackground or a later assignment
     * sets it.
     */
    constructor(accessString: String, isLocalStreaming: Boolean) {
        this.accessString = accessString
        this.isLocalStreaming = isLocalStreaming
    }

}
