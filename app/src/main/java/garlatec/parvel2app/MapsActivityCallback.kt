/*
 * Callback interface that receives GPSData in reply to a GPS request.
 */
package garlatec.parvel2app

import appsync.objects.GPSData

interface MapsActivityCallback {
    fun onGPSRequestReply(data: GPSData)
}
