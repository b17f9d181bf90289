/*
 * Keeps one ControllerState per connected controller unid, bundling a YonomiApi, a YonomiApiCache
 * and a Domain2Yonomi that door code then looks up by the parent controller's unid.
 * connectController builds the bundle from the configured apiUrl. Until it has run for a
 * controller, getOnlineControllerStateByUnid throws ControllerOfflineException and
 * findControllerStateByUnid returns null.
 */
package z9.drivers.allegion.yonomi

import java.util.concurrent.ConcurrentHashMap
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import z9.drivers.ControllerOfflineException
import z9.drivers.DriverBase
import z9.drivers.allegion.yonomi.api.YonomiApi
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.om.dev.Dev

private val logger: Logger = LogManager.getLogger(YonomiIntegrationDriver::class.java)

/**
 * Yonomi integration driver: keeps the api, cache and domain2api of each connected controller, which
 * the doors under it share.
 */
class YonomiIntegrationDriver : DriverBase() {

    class ControllerState(val api: YonomiApi?, val cache: YonomiApiCache?, val domain2api: Domain2Yonomi?)

    val driverManagedStateDistributor = DriverManagedStateDistributor()

    private val controllerStatesByUnid = ConcurrentHashMap<Int, ControllerState>()

    fun connectController(controller: Dev) {
        val apiUrl = daemonGlobals.daemonConfig.yonomiDriverConfig.apiUrl
        logger.info(logPrefix(controller) + "connectController: apiUrl=" + apiUrl)
        /**
         * Reconnecting replaces the whole state, so the controller starts again with a new, empty
         * cache. controller.unid must be set, or the !! throws.
         */
        controllerStatesByUnid[controller.unid!!] = ControllerState(YonomiApi(apiUrl), YonomiApiCache(), Domain2Yonomi())
    }

    fun findControllerStateByUnid(unid: Int): ControllerState? = controllerStatesByUnid[unid]

    fun getOnlineControllerStateByUnid(unid: Int): ControllerState =
        controllerStatesByUnid[unid] ?: throw ControllerOfflineException("Controller not connected: unid=$unid")
}
