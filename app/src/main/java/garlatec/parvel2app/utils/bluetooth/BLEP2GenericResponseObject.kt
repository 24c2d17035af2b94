/*
 * Holds the BODY, STATUS, METHOD and ARGS fields of a generic P2 response, each starting as null.
 */
package garlatec.parvel2app.utils.bluetooth

class BLEP2GenericResponseObject {
    var BODY: String?
    var STATUS: String?
    var METHOD: String?
    val ARGS: Array<String>?

    init {
        this.BODY = null
        this.STATUS = null
        this.ARGS = null
        this.METHOD = null
    }
}
