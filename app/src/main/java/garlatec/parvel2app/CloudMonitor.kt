package garlatec.parvel2app

import java.util.Date

/**
 * A monitor of a device that is followed through the cloud instead of a local connection. The
 * start time is the earliest start among the sleep sessions using it; sensor data is fetched from
 * latestSensorDataFetchTime, or from the start time when that is null.
 */
interface CloudMonitor : DeviceMonitor {
    var sleepSessionStartTime: Date?
    var latestSensorDataFetchTime: String?
}
