// Stand-in for the host server's driver base, its globals and its settings. Settings are system
// properties: z9.readOnly (true: nothing is written to devices), yonomi.numExecutorThreads and
// yonomi.apiUrl (the Yonomi GraphQL endpoint).
package z9.drivers

import z9.om.dev.Dev
import z9.om.dev.state.CommOfflineReason

open class DriverBase {
    val daemonGlobals: DaemonGlobals
        get() = DaemonGlobals

    companion object {
        fun logPrefix(dev: Dev?): String = "[" + dev?.javaClass?.simpleName + " " + dev?.unid + "] "
    }
}

object DaemonGlobals {
    val daemonConfig = DaemonConfig()
}

class DaemonConfig {
    val readOnly: Boolean
        get() = System.getProperty("z9.readOnly") == "true"
    val yonomiDriverConfig = YonomiDriverConfig()
}

class YonomiDriverConfig {
    val numExecutorThreads: Int?
        get() = System.getProperty("yonomi.numExecutorThreads")?.toInt()
    val apiUrl: String
        get() = System.getProperty("yonomi.apiUrl", "http://localhost:8480/graphql")
}

class ControllerOfflineException(message: String) : Exception(message)

class CommOfflineReasonException(val reason: CommOfflineReason, cause: Throwable?) :
    Exception("Comm offline: $reason", cause)
