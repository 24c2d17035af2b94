/*
 * Holds an exception's message, stack trace, tag and extra info; all start null.
 */
package garlatec.parvel2app.qos

class ExceptionEvent {

    var handheldDeviceId: String? = null
    var message:String? = null
    var stackTrace:String? = null
    var tag:String? = null
    var userDefinedInfo:String? = null
}
