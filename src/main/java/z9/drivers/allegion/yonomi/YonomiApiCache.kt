package z9.drivers.allegion.yonomi

import z9.drivers.allegion.yonomi.api.CombinedSettings
import z9.drivers.allegion.yonomi.api.om.data.CredentialsAndSchedules

/**
 * What the driver last read from or sent to the locks of one controller. Guarded by its own lock.
 */
class YonomiApiCache {
    var settings: CombinedSettings? = null
    val credentialsAndSchedulesByDeviceId: MutableMap<String?, CredentialsAndSchedules> = HashMap()
}
