// Stand-in for the host server's API-sync types.
package z9.drivers.apisync

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import org.apache.logging.log4j.Logger
import z9.om.sync.SyncObjType

// One object to sync: the driver fills apiUpdate or apiDelete and then executes it.
class ApiSyncTaskElement(val syncObjType: SyncObjType, val obj: Any?, val objUnid: Int, val syncUpdateSpec: String) {
    var apiUpdate: Any? = null
    var apiDelete: Any? = null
}

class DoorDeletedException(message: String) : Exception(message)

class DriverManagedStateDistributor

class UnusedApiSyncSelectiveDeleteIterator

class UnusedApiSyncPollEvtsIterator

class DriverExecutor(numThreads: Int, private val logger: Logger) {
    private val executorService: ExecutorService = Executors.newFixedThreadPool(numThreads)

    fun submit(unid: Int?, logPrefix: String, task: Runnable): Future<*> {
        logger.info(logPrefix + "executor: task for unid=" + unid)
        return executorService.submit(task)
    }

    // Runs the tasks already submitted and takes no more.
    fun shutdownAndAwait(timeoutSeconds: Long) {
        executorService.shutdown()
        executorService.awaitTermination(timeoutSeconds, TimeUnit.SECONDS)
    }
}
