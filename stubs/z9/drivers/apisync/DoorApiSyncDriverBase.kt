// Stand-in for the host server's base of door drivers that keep a cloud API in step with the host's
// objects. It does the host's part plainly: it connects a door, sends one object's update or delete
// through the driver, forces creds to sync again, and runs queued tasks.
package z9.drivers.apisync

import java.util.concurrent.ConcurrentHashMap
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.drivers.CommOfflineReasonException
import z9.drivers.DriverBase
import z9.om.cred.priv.Priv
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.types.Door
import z9.om.sched.Sched
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.xml.DevRef
import z9.xml.DoorRef
import z9.xml.SiteRef

/**
 * connectDoor loads the door in its own transaction and claims it, then runs doConnect and
 * reportOnline. It registers the door state as online before doConnectSync runs. Any exception in
 * these steps unregisters the door, reports it offline with the exception's CommOfflineReason
 * (null if it carries none), and rethrows. syncObjUpdate and syncObjDelete act only on types in
 * syncObjTypes, and they send the object to every door then online. Each syncObj opens a session,
 * lets the subclass fill the task element, executes it, and closes the session, which rolls back
 * anything left uncommitted. A rewind takes the update path, so the cred must exist. The cred-unid
 * queries each run in their own transaction.
 */
abstract class DoorApiSyncDriverBase<API, CACHE, DOMAIN2API, SELECTIVE_DELETE_ITER, POLL_EVTS_ITER, EXT>(
    private val devPlatform: DevPlatform,
    name: String,
    devMod: DevMod,
    private val syncObjTypes: Array<SyncObjType>,
    syncObjSubTypes: Set<SyncObjSubType>,
    batchSizes: Map<SyncObjType, Int>,
    parentDevPlatform: DevPlatform,
    objUpdateBaseDelayMillis: Long,
    objUpdateJitterDelayMillis: Long,
    private val doorDisableEncryptionDefault: Boolean,
    private val logger: Logger
) : DriverBase() {

    inner class DoorState(door: Door) {
        val doorUnid: Int? = door.unid
        val doorRef = DoorRef(door)
        val siteRef: SiteRef? = door.site?.let { SiteRef(it) }
        val doorPhysicalParentRef: DevRef? = door.physicalParent?.let { DevRef(it) }
        val logPrefix: String = logPrefix(door)
        var doorDisableEncryption: Boolean = doorDisableEncryptionDefault
        var api: API? = null
        var cache: CACHE? = null
        var domain2api: DOMAIN2API? = null
        var ext: EXT? = null
    }

    lateinit var dbFacade: DbFacade

    val READ_ONLY: Boolean
        get() = daemonGlobals.daemonConfig.readOnly

    val executor: DriverExecutor by lazy { DriverExecutor(numExecutorThreads, logger) }

    private val onlineDoorStatesByUnid = ConcurrentHashMap<Int, DoorState>()

    abstract val numExecutorThreads: Int
    abstract val driverManagedStateDistributorToUse: DriverManagedStateDistributor

    abstract fun claim(door: Door, operation: String): Boolean
    abstract fun renew(doorState: DoorState, operation: String): Boolean
    abstract fun release(doorState: DoorState, operation: String): Boolean
    abstract fun release(door: Door, operation: String): Boolean
    abstract fun holdsDoorClaims(): Boolean
    abstract fun doConnect(doorState: DoorState)
    abstract fun reportOnline(doorState: DoorState)
    abstract fun reportOffline(doorState: DoorState, commOfflineReason: CommOfflineReason?)
    abstract fun doConnectSync(doorState: DoorState)
    abstract fun domain2ApiUpdate(doorState: DoorState, taskElement: ApiSyncTaskElement, session: Session)
    abstract fun domain2ApiDelete(doorState: DoorState, taskElement: ApiSyncTaskElement, session: Session)
    abstract fun executeSyncTaskElement(doorState: DoorState, taskElement: ApiSyncTaskElement)

    // Claims the door, connects it and syncs it; null when the claim fails.
    fun connectDoor(doorUnid: Int): DoorState? {
        val door = dbFacade.inTransaction { it.get(Door::class.java, doorUnid) }
            ?: throw DoorDeletedException("Door does not exist with unid=$doorUnid")
        if (!claim(door, "connect")) {
            logger.warn(logPrefix(door) + "connectDoor: not claimed")
            return null
        }
        val doorState = DoorState(door)
        try {
            doConnect(doorState)
            reportOnline(doorState)
            onlineDoorStatesByUnid[doorUnid] = doorState
            doConnectSync(doorState)
        } catch (ex: Exception) {
            logger.warn(doorState.logPrefix + "connectDoor: " + ex, ex)
            onlineDoorStatesByUnid.remove(doorUnid)
            reportOffline(doorState, (ex as? CommOfflineReasonException)?.reason)
            throw ex
        }
        return doorState
    }

    fun getOnlineDoorStateByUnid(doorUnid: Int): DoorState =
        onlineDoorStatesByUnid[doorUnid] ?: throw IllegalStateException("Door not online: unid=$doorUnid")

    fun doorServicedByThisDriver(door: Door): Boolean = door.devPlatform == devPlatform

    // The host's update or delete of one object, sent to every online door when the driver syncs its type.
    fun syncObjUpdate(syncObjType: SyncObjType, unid: Int) {
        if (syncObjType in syncObjTypes) onlineDoorStatesByUnid.values.forEach { syncObj(it, syncObjType, unid, "update") }
    }

    fun syncObjDelete(syncObjType: SyncObjType, unid: Int) {
        if (syncObjType in syncObjTypes) onlineDoorStatesByUnid.values.forEach { syncObj(it, syncObjType, unid, "delete") }
    }

    private fun syncObj(doorState: DoorState, syncObjType: SyncObjType, unid: Int, syncUpdateSpec: String) {
        val session = dbFacade.openSession()
        try {
            val taskElement = if (syncUpdateSpec == "delete") {
                ApiSyncTaskElement(syncObjType, null, unid, syncUpdateSpec).also { domain2ApiDelete(doorState, it, session) }
            } else {
                val obj = session.get(syncObjType.entityClass, unid)
                    ?: throw IllegalArgumentException("No $syncObjType with unid=$unid")
                ApiSyncTaskElement(syncObjType, obj, unid, syncUpdateSpec).also { domain2ApiUpdate(doorState, it, session) }
            }
            executeSyncTaskElement(doorState, taskElement)
        } finally {
            dbFacade.closeSession(session)
        }
    }

    fun rewindObjVersionToForceSync(doorState: DoorState, syncObjType: SyncObjType, unids: Set<Int>) =
        unids.forEach { syncObj(doorState, syncObjType, it, "rewind") }

    fun resetSyncState(doorState: DoorState, session: Session) = rewindObjVersionToForceSync(
        doorState,
        SyncObjType.CRED,
        session.createQuery("select c.unid from Cred c", Int::class.javaObjectType).list().toSet()
    )

    fun doorResync_singleDev(sessionHolder: SessionHolder, door: Door) =
        resetSyncState(getOnlineDoorStateByUnid(door.unid!!), sessionHolder.session)

    fun credUnidsReferencedByCredHolder(credHolder: CredHolder): Set<Int> =
        credUnids("select c.unid from Cred c where c.holder.unid = :unid", credHolder.unid)

    fun credUnidsReferencedBySched(sched: Sched): Set<Int> = credUnids(
        "select c.unid from Cred c join c.privs p where p.unid in " +
                "(select d.unid from DoorAccessPriv d where d.sched.unid = :unid)",
        sched.unid
    )

    fun credUnidsReferencedByPriv(priv: Priv): Set<Int> =
        credUnids("select c.unid from Cred c join c.privs p where p.unid = :unid", priv.unid)

    private fun credUnids(hql: String, unid: Int?): Set<Int> = dbFacade.inTransaction {
        it.createQuery(hql, Int::class.javaObjectType).setParameter("unid", unid).list().toSet()
    }
}
