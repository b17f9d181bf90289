/*
 * Drives Yonomi-backed doors by borrowing the API client, cache and domain mapper of each door's
 * parent controller from the integration driver, then syncing domain objects to the lock. On
 * connect it reports the last stored online/offline event. On connect sync it reads the device's
 * trait names, settings, status and credentials-and-schedules document, writes them into the
 * shared YonomiApiCache and the door's aspect state, and may push the time zone. Sync tasks run in
 * two steps: domain2ApiUpdate or domain2ApiDelete turns a domain object into an API value, then
 * executeSyncTaskElement applies it. Credentials are uploaded as one whole JSON document. Cred
 * holders, schedules and privileges only rewind credential versions so the affected credentials go
 * through the credential path again, and device changes are pushed setting by setting. doConnect
 * must run first because it installs api, cache, domain2api and ext, and every read or write of
 * the cache holds its monitor.
 */
package z9.drivers.allegion.yonomi

import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.hibernate.criterion.DetachedCriteria
import org.hibernate.criterion.Order

import z9.db.DbFacade
import z9.db.SessionHolder
import z9.db.devstatedelta.ActivityStateDelta
import z9.db.devstatedelta.BatteryStateDelta
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DataDelta
import z9.drivers.CommOfflineReasonException
import z9.drivers.ControllerOfflineException
import z9.drivers.DriverBase
import z9.drivers.allegion.yonomi.api.ActionStatus
import z9.drivers.allegion.yonomi.api.BleCredentialSettings
import z9.drivers.allegion.yonomi.api.CombinedSettings
import z9.drivers.allegion.yonomi.api.CombinedStatus
import z9.drivers.allegion.yonomi.api.CredentialsSettings
import z9.drivers.allegion.yonomi.api.DeviceInfoSummary
import z9.drivers.allegion.yonomi.api.DoorPositionEventSettings
import z9.drivers.allegion.yonomi.api.LockEventSettings
import z9.drivers.allegion.yonomi.api.LockStatus
import z9.drivers.allegion.yonomi.api.ReaderSettings
import z9.drivers.allegion.yonomi.api.TimeZoneSettings
import z9.drivers.allegion.yonomi.api.UploadUrlWithExpiration
import z9.drivers.allegion.yonomi.api.YonomiApi
import z9.drivers.allegion.yonomi.api.equivalentTo
import z9.drivers.allegion.yonomi.api.om.data.CredentialWithSchedules
import z9.drivers.allegion.yonomi.api.om.data.CredentialsAndSchedules
import z9.drivers.allegion.yonomi.graphql.type.BatteryV1Level
import z9.drivers.allegion.yonomi.graphql.type.BeeperSettingsV1BeeperSetting
import z9.drivers.allegion.yonomi.graphql.type.ConnectivityEventSettingsV1ReceiveWifiConnectionEvents
import z9.drivers.allegion.yonomi.graphql.type.LockV1DeadboltState
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.DoorApiSyncDriverBase
import z9.drivers.apisync.DoorDeletedException
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.drivers.apisync.UnusedApiSyncPollEvtsIterator
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.meta.ObjectModel
import z9.om.ObjPropertyAuto
import z9.om.cred.Cred
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivType
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.state.ActivityState
import z9.om.dev.state.BatteryState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.sched.Sched
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.util.Logging
import z9.util.NullSafe
import z9.xml.CredHolderRef
import z9.xml.CredRef
import z9.xml.DevRef
import z9.xml.DoorAccessPrivRef
import z9.xml.DoorRef
import z9.xml.SchedRef

/**
 * File-level logger shared by every method here and handed to the base class constructor.
 */
private val logger: Logger = LogManager.getLogger(YonomiDoorDriver::class.java)

/**
 * Yonomi door driver.
 */
class YonomiDoorDriver(
    private val integrationDriver: YonomiIntegrationDriver,
)  : DoorApiSyncDriverBase<
    YonomiApi,
    YonomiApiCache,
    Domain2Yonomi,
    UnusedApiSyncSelectiveDeleteIterator,
    UnusedApiSyncPollEvtsIterator,
    YonomiDoorStateExtension
>(
    DevPlatform.ALLEGION_YONOMI,
    "Yonomi Door Driver",
    DevMod.DOOR_ALLEGION_YONOMI,
    arrayOf<SyncObjType>(
        SyncObjType.CRED,
        SyncObjType.CRED_HOLDER,
        SyncObjType.DEV,
        SyncObjType.PRIV,
        SyncObjType.SCHED
    ),
    setOf<SyncObjSubType>(
        SyncObjSubType.CRED_DOOR,
        SyncObjSubType.PRIV_DOOR,
        SyncObjSubType.DATA_FORMAT_BINARY,
        SyncObjSubType.DATA_LAYOUT_BASIC,
        SyncObjSubType.DEV_DOOR
    ),
    mapOf<SyncObjType,Int>(
        SyncObjType.DEV to 100,
        SyncObjType.CRED to 100,
        SyncObjType.CRED_HOLDER to 100
    ),
    DevPlatform.ALLEGION_YONOMI,
    objUpdateBaseDelayMillis = 5000,
    objUpdateJitterDelayMillis = 5000,
    DOOR_DISABLE_ENCRYPTION_DEFAULT, // doorDisableEncryptionDefault
    logger
) {

    // Holds the value passed to the base constructor in its doorDisableEncryptionDefault slot.
    companion object {
        /**
         * False is the default handed to the base; per door, doConnect reads
         * doorState.doorDisableEncryption to choose between ENCRYPTED and UNENCRYPTED.
         */
        val DOOR_DISABLE_ENCRYPTION_DEFAULT: Boolean = false
    }

    // Number of executor threads. 1 is the default.
    override val numExecutorThreads: Int
        get() = daemonGlobals.daemonConfig.yonomiDriverConfig.numExecutorThreads ?: 1

    // Taken from the integration driver, so doors and their controllers use the same distributor
    // instance.
    override val driverManagedStateDistributorToUse: DriverManagedStateDistributor
        get() = integrationDriver.driverManagedStateDistributor

    // A door is claimed only when its physical parent is a controller the integration driver
    // knows. A door with no physical parent is refused with a warning, and the controller does not
    // need to be online to be claimed.
    override fun claim(door: Door, operation: String): Boolean {
        // The unid is read null-safely because a door may not yet be linked to a controller.
        val controllerUnid = door.physicalParent?.unid
        if (controllerUnid == null) {
            logger.warn(logPrefix(door) + "claim: door.physicalParent is null")
            return false
        }
        // findControllerStateByUnid returns null for an unknown controller, which turns into a
        // false claim.
        val controllerState = integrationDriver.findControllerStateByUnid(controllerUnid)
        return controllerState != null
    }

    // Applies the same parent-controller lookup as claim, but reads the parent reference stored in
    // the DoorState rather than the Door entity.
    override fun renew(doorState: DoorState, operation: String): Boolean {
        val controllerUnid = doorState.doorPhysicalParentRef?.unid
        if (controllerUnid == null) {
            logger.warn(doorState.logPrefix + "claim: doorState.doorPhysicalParentRef is null")
            return false
        }
        val controllerState = integrationDriver.findControllerStateByUnid(controllerUnid)
        return controllerState != null
    }

    // Nothing is held per door, so releasing a DoorState always succeeds.
    override fun release(doorState: DoorState, operation: String): Boolean {
        return true
    }

    // The Door overload of release also has nothing to free and returns true.
    override fun release(door: Door, operation: String): Boolean {
        return true
    }

    // Reports to the base that this driver keeps no door claims of its own, in line with both
    // release overloads doing nothing.
    override fun holdsDoorClaims(): Boolean {
        return false
    }

    // Binds the door to its controller's connection objects and then reports comm state from
    // stored events. It must complete before doConnectSync and the execute methods, because they
    // cast doorState.api, cache, domain2api and ext without null checks.
    @Throws(CommOfflineReasonException::class)
    override fun doConnect(doorState: DoorState) {
        // A door with no parent reference cannot be bound to a controller, so this is treated as
        // an illegal state rather than a comm failure.
        val doorPhysicalParentRef = doorState.doorPhysicalParentRef
            ?: throw IllegalStateException("doorState.doorPhysicalParentRef is null")

        // An offline controller is rethrown as CommOfflineReasonException with reason GENERIC, so
        // the base class sees an ordinary comm-offline condition for the door.
        val controllerState = try {
            integrationDriver.getOnlineControllerStateByUnid(doorPhysicalParentRef.unid!!)
        } catch (ex: ControllerOfflineException) {
            throw CommOfflineReasonException(CommOfflineReason.GENERIC, ex)
        }

        // The door takes the controller's own api, cache and mapper objects, so every door under
        // one controller shares a single YonomiApiCache; that sharing is why each access elsewhere
        // is wrapped in synchronized(cache).
        doorState.api = controllerState.api!!
        doorState.cache = controllerState.cache!!
        doorState.domain2api = controllerState.domain2api!!

        // ext is created only once and is kept across reconnects, so traitNames stored in it by
        // doConnectSync are not fetched again.
        if (doorState.ext == null) {
            doorState.ext = YonomiDoorStateExtension()
        }

        logger.info(doorState.logPrefix + "doConnect: parent=" + doorPhysicalParentRef + " is online")

        // A session of its own is opened here because this method runs outside any sync task's
        // session; the finally block always closes it.
        val session = dbFacade.openSession()
        try {
            // Report the comm state from the most recent door online/offline event.
            val onlineOfflineEvt: Evt? = DbFacade.getMostRecentDoorOnlineOfflineEvt(
                session,
                doorState.doorUnid!!
            )
            // When no online or offline event exists, no comm state is written, and the door keeps
            // whatever state is already stored.
            if (onlineOfflineEvt == null) {
                logger.info(doorState.logPrefix + "getMostRecentDoorOnlineOfflineEvt: no Evt")
            } else {
                // Only DOOR_ONLINE counts as online, and any other event code returned is reported
                // as OFFLINE.
                val online = onlineOfflineEvt.evtCode == EvtCode.DOOR_ONLINE
                val commState: CommState = if (online) CommState.ONLINE else CommState.OFFLINE
                logger.info(doorState.logPrefix + "getMostRecentDoorOnlineOfflineEvt: " +
                        Logging.evtToString(onlineOfflineEvt) + ", reporting state as " + commState)
                // Comm state and encryption state change in one call. For example, a latest
                // DOOR_ONLINE event with doorDisableEncryption false writes ONLINE and ENCRYPTED.
                dbFacade.changeDevAspectState(
                    doorState.logPrefix,
                    session,
                    doorState.doorUnid!!,
                    CommStateDelta(commState),
                    CommEncryptionStateDelta(
                        if (commState == CommState.OFFLINE) {
                            // An offline door gets a null encryption state instead of a stale
                            // ENCRYPTED or UNENCRYPTED.
                            null
                        } else {
                            // While online, the per-door flag alone picks UNENCRYPTED or
                            // ENCRYPTED.
                            if (doorState.doorDisableEncryption) CommEncryptionState.UNENCRYPTED
                            else CommEncryptionState.ENCRYPTED
                        }
                    )
                )
            }
            // Commits the state change only when a transaction is active; on the no-event path
            // there may be nothing to flush.
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            // Always runs, even when the event query or state change throws.
            dbFacade.closeSession(session)
        }
    }

    // Comm state is reported by doConnect from stored events, so the base's online hook has
    // nothing to add.
    override fun reportOnline(
        doorState: DoorState
    ) {
        // no-op
    }

    // Offline is likewise left to the stored events; the reason, which may be null, is ignored.
    override fun reportOffline(
        doorState: DoorState,
        commOfflineReason: CommOfflineReason?  // nullable
    ) {
        // no-op
    }

    // Reads the lock's current data into the shared cache and the door's aspect state, which are
    // the baselines later sync tasks diff against. Each block is gated by a trait name. Any API
    // failure propagates to the caller.
    @Throws(Exception::class)
    override fun doConnectSync(doorState: DoorState) {
        // These casts assume doConnect has already installed the controller's objects.
        val api = doorState.api as YonomiApi
        val cache = doorState.cache as YonomiApiCache
        val domain2Yonomi = doorState.domain2api as Domain2Yonomi
        // The device id comes from the door's externalId and the installation id from the site's,
        // and both are required for every API call below.
        val deviceId = doorState.doorRef.externalId!!
        val installationId = doorState.siteRef!!.externalId!!

        val ext = doorState.ext as YonomiDoorStateExtension

        // Trait names are fetched once per extension. An empty list is cached too, so a lock with
        // no traits is not asked again until ext is recreated.
        if (ext.traitNames == null) {
            val traitNames: List<String> = api.getDeviceTraitNames(deviceId, installationId)
            if (traitNames.isEmpty()) {
                logger.info(doorState.logPrefix + "doConnectSync: no traits found.")
            } else {
                logger.info(doorState.logPrefix + "doConnectSync: traits:")
                traitNames.forEach { logger.info(doorState.logPrefix + "doConnectSync:  " + it) }
            }
            ext.traitNames = traitNames
        }

        // Non-null here because the block above always sets it.
        val traitNames: List<String> = ext.traitNames!!

        // Settings are fetched on every connect sync and replace cache.settings. This object is
        // the baseline for domain2ApiUpdate on DEV, executeSyncTaskElement_DEV and syncTimeZone.
        val settings: CombinedSettings = api.getCombinedSettings(deviceId, installationId)
        logger.info(doorState.logPrefix + "doConnectSync: settings: " + settings)
        synchronized(cache) {
            cache.settings = settings
        }

        // These stay null unless the DeviceInfoV1 trait is present, and null deltas are passed as
        // they are to changeDevAspectState.
        var serialNumberDelta: DataDelta? = null
        var softwareVersionDelta: DataDelta? = null
        var external0Delta: DataDelta? = null
        var external1Delta: DataDelta? = null
        // With the trait present, serial number, firmware, model and revision go to SERIAL_NUMBER,
        // SOFTWARE_VERSION, EXTERNAL_0 and EXTERNAL_1. A missing infoSummary still yields deltas,
        // each holding null.
        if (traitNames.contains("DeviceInfoV1")) {
            val infoSummary = settings.infoSummary
            logger.info(doorState.logPrefix + "doConnectSync: " + infoSummary)
            serialNumberDelta = DataDelta(DevAspect.SERIAL_NUMBER, infoSummary?.serialNumber)
            softwareVersionDelta = DataDelta(DevAspect.SOFTWARE_VERSION, infoSummary?.firmwareVersion)
            external0Delta = DataDelta(DevAspect.EXTERNAL_0, infoSummary?.model)
            external1Delta = DataDelta(DevAspect.EXTERNAL_1, infoSummary?.revision)
        }

        // Status is requested only if at least one of the door position, battery or lock traits
        // exists; otherwise an empty CombinedStatus makes every status delta below carry null.
        val combinedStatus =
            if (
                traitNames.contains("DoorPositionV1") ||
                traitNames.contains("BatteryV1") ||
                traitNames.contains("LockV1")
            ) {
                api.getCombinedStatus(deviceId, installationId).also {
                    // This line logs without the door's log prefix.
                    logger.info("     Combined status: " + it)
                }
            } else {
                CombinedStatus(null, null, null)
            }

        // A lock that reports no battery level gives a null BatteryState, not an error.
        val batteryLevel = combinedStatus.batteryLevel
        logger.info(doorState.logPrefix + "doConnectSync: Battery level: " + (batteryLevel ?: "(not reported)"))
        // Maps NORMAL, LOW and CRITICAL to BATTERY_OK, BATTERY_LOW and BATTERY_CRITICAL; any other
        // level is logged and treated as unknown (null).
        val batteryState: BatteryState? = when (batteryLevel) {
            null -> null
            BatteryV1Level.NORMAL -> BatteryState.BATTERY_OK
            BatteryV1Level.LOW -> BatteryState.BATTERY_LOW
            BatteryV1Level.CRITICAL -> BatteryState.BATTERY_CRITICAL
            else -> {
                logger.warn(doorState.logPrefix + "doConnectSync: Unknown battery level: " + batteryLevel)
                null
            }
        }
        // Always built, even when batteryState is null.
        val batteryStateDelta = BatteryStateDelta(batteryState)

        // A null lockStatus flows through as null lockState and deadboltState.
        val lockStatus: LockStatus? = combinedStatus.lockStatus
        logger.info(doorState.logPrefix + "doConnectSync: Lock status: " + lockStatus)
        // The unlocked/locked mapping is left to Domain2Yonomi, which receives the raw lockState
        // or null.
        val doorUnlockedDelta = ActivityStateDelta(
            DevAspect.DOOR_UNLOCKED,
            domain2Yonomi.toActivityState_DOOR_UNLOCKED(lockStatus?.lockState)
        )

        // One deadbolt reading drives two aspects, DEADBOLT and DOOR_JAMMED.
        val deadboltState: LockV1DeadboltState? = lockStatus?.deadboltState
        // LOCKED means the deadbolt is ACTIVE and UNLOCKED means INACTIVE. JAMMED and UNKNOWN give
        // null, because the bolt position is not known.
        val deadboltActivity: ActivityState? = when (deadboltState) {
            null -> null
            LockV1DeadboltState.LOCKED -> ActivityState.ACTIVE
            LockV1DeadboltState.UNLOCKED -> ActivityState.INACTIVE
            LockV1DeadboltState.JAMMED -> null
            LockV1DeadboltState.UNKNOWN -> null
            else -> {
                logger.warn(doorState.logPrefix + "doConnectSync: Unknown deadbolt state: " + lockStatus?.deadboltState)
                null
            }
        }
        val deadboltDelta = ActivityStateDelta(
            DevAspect.DEADBOLT,
            deadboltActivity
        )

        // The jammed aspect is ACTIVE only for JAMMED, and INACTIVE for LOCKED or UNLOCKED. For
        // example, JAMMED yields DEADBOLT null and DOOR_JAMMED ACTIVE, and UNKNOWN yields null for
        // both.
        val jammedActivity: ActivityState? = when (deadboltState) {
            null -> null
            LockV1DeadboltState.LOCKED -> ActivityState.INACTIVE
            LockV1DeadboltState.UNLOCKED -> ActivityState.INACTIVE
            LockV1DeadboltState.JAMMED -> ActivityState.ACTIVE
            LockV1DeadboltState.UNKNOWN -> null
            else -> {
                logger.warn(doorState.logPrefix + "doConnectSync: Unknown deadbolt state: " + lockStatus?.deadboltState)
                null
            }
        }
        val jammedDelta = ActivityStateDelta(DevAspect.DOOR_JAMMED, jammedActivity)

        // All eight deltas are written in one call; this overload takes no session of its own.
        dbFacade.changeDevAspectState(
            doorState.logPrefix,
            doorState.doorUnid!!,
            serialNumberDelta,
            softwareVersionDelta,
            external0Delta,
            external1Delta,
            batteryStateDelta,
            doorUnlockedDelta,
            deadboltDelta,
            jammedDelta
        )

        // The credentials-and-schedules document on the lock is downloaded and cached per device
        // id, and executeSyncTaskElement_CRED later merges changes into it and compares against
        // it.
        if (traitNames.contains("CredentialsAndSchedulesV1")) {
            val url: String? = api.getCredentialsAndSchedulesDownloadUrl(
                deviceId = deviceId,
                installationId = installationId
            )?.downloadUrl
            logger.info(doorState.logPrefix + "doConnectSync: Credentials and schedules URL: " + url)
            // Without a download URL, any previously cached document for this device stays as it
            // is.
            if (url != null) {
                val jsonString: String = api.downloadJsonFromUrl(url)
                logger.info(doorState.logPrefix + "doConnectSync: Credentials and schedules download JSON:\n" + jsonString)
                // A Gson parse failure propagates out of doConnectSync, and the cache is not
                // touched in that case.
                val gson = Gson()
                val credentialsAndSchedules: CredentialsAndSchedules =
                    gson.fromJson(jsonString, CredentialsAndSchedules::class.java)
                logger.info(doorState.logPrefix + "doConnectSync: credentialsAndSchedules: " + credentialsAndSchedules)
                // Keyed by device id because several doors share this cache.
                synchronized(cache) {
                    cache.credentialsAndSchedulesByDeviceId.put(deviceId, credentialsAndSchedules)
                }
            }
        }

        // The time zone is handled last, so it compares against the settings just stored in the
        // cache.
        if (traitNames.contains("TimeZoneSettingsV1")) {
            // Push the door's time zone to the lock if it differs, then re-send credentials and schedules.
            this.syncTimeZone(doorState, settings)
        }
    }

    // Pushes the door's time zone to the lock when it differs from what the lock reports, then
    // resets sync state so every credential is sent again. Any failure to set the time zone is
    // logged and left for the next connect.
    private fun syncTimeZone(doorState: DoorState, settings: CombinedSettings) {
        // Opens its own session to load the Door entity, and the finally block always closes it.
        val session = this.dbFacade.openSession()
        try {
            // A door deleted from the database aborts the sync with DoorDeletedException.
            val door: Door = session.get(Door::class.java, doorState.doorUnid!!)
                ?: throw DoorDeletedException(doorState.logPrefix + "Door does not exist with unid=" + doorState.doorUnid)
            // When the mapper yields no time zone settings for this door, nothing is pushed.
            val desired: TimeZoneSettings = (doorState.domain2api as Domain2Yonomi).toTimeZoneSettings(door) ?: return

            // Uses equivalentTo rather than equality, so settings that differ only in ways that
            // function ignores count as in sync.
            if (equivalentTo(desired, settings.timeZoneSettings)) {
                return // already in sync
            }

            // With READ_ONLY set, the difference is only logged.
            if (!READ_ONLY) {
                logger.info(
                    doorState.logPrefix + "syncTimeZone: lock time zone " + settings.timeZoneSettings +
                            " -> " + desired + " (effective " + DbFacade.getValidTimeZone(door) + "), " +
                            "then re-sending credential schedules"
                )
                // On failure the method returns before the cache update and before resetSyncState,
                // so the cached time zone stays different from the desired one and the push is
                // retried on the next connect sync.
                try {
                    (doorState.api as YonomiApi).setTimeZoneSettings(
                        deviceId = doorState.doorRef.externalId!!,
                        installationId = doorState.siteRef!!.externalId!!,
                        timeZoneSettings = desired
                    )
                } catch (ex: Exception) {
                    // Retried on the next connect.
                    logger.error(
                        doorState.logPrefix + "syncTimeZone: setting the lock time zone failed, retried on the next connect: " + ex, ex
                    )
                    return
                }
                // Reflect the new time zone in the cache only after the lock actually took it.
                synchronized(doorState.cache!!) {
                    // settings is the same object doConnectSync just stored as cache.settings, so
                    // changing it here updates the cache; resetSyncState then runs with the
                    // session opened above.
                    settings.timeZoneSettings = desired
                }
                // Force a full resync of all credentials.
                resetSyncState(doorState, session)
            } else {
                // In READ_ONLY mode the cached settings are left as the lock reported them.
                logger.warn(
                    doorState.logPrefix + "syncTimeZone: READ_ONLY, not updating lock time zone " +
                            settings.timeZoneSettings + " -> " + desired
                )
            }
        } finally {
            // Runs on every path, including the early returns.
            this.dbFacade.closeSession(session)
        }
    }

    // Turns a task's domain object into the API value that executeSyncTaskElement expects. CRED
    // gives CredentialWithSchedules. CRED_HOLDER, SCHED and PRIV give a Set of credential unids,
    // or null when the set is empty. DEV gives CombinedSettings, and null means nothing is done.
    override fun domain2ApiUpdate(
        doorState: DoorState,
        taskElement: ApiSyncTaskElement,
        session: Session
    ) {
        val domain2Yonomi = doorState.domain2api as Domain2Yonomi
        val cache = doorState.cache as YonomiApiCache

        taskElement.apiUpdate = when (taskElement.syncObjType) {
            SyncObjType.CRED -> {
                val cred = taskElement.obj as Cred
                // The door is reloaded in the task's session because the credential mapping needs
                // it alongside the account's data layouts.
                val door: Door? = session.get(Door::class.java, doorState.doorUnid!!)
                if (door == null) throw DoorDeletedException(doorState.logPrefix + "Door does not exist with unid=" + doorState.doorUnid)
                // All DataLayouts for the door's account, sorted by priority and then by unid, so
                // layouts with equal priority still come in the same order each time.
                val criteria: DetachedCriteria = DetachedCriteria.forClass(DataLayout::class.java)
                DbFacade.addAccountCriteria(door, criteria)
                criteria.addOrder(Order.asc(ObjPropertyAuto.DataLayout.priority.propertyName))
                criteria.addOrder(Order.asc(ObjPropertyAuto.DataLayout.unid.propertyName))
                @Suppress("UNCHECKED_CAST") val dataLayouts = DbFacade.getExecutableCriteria(criteria, session)
                    .list() as List<DataLayout>
                // Yields the credential plus the schedules it needs, which
                // executeSyncTaskElement_CRED merges into the cached document.
                domain2Yonomi.toCredentialWithSchedules(cred, door, dataLayouts)
            }
            SyncObjType.CRED_HOLDER -> {
                val credHolder = taskElement.obj as CredHolder
                // A cred holder is never sent to the lock itself; only the unids of the
                // credentials it references are kept, so those credentials can be resent.
                val credUnids: Set<Int> = credUnidsReferencedByCredHolder(credHolder)
                logger.info(doorState.logPrefix + "domain2ApiUpdate: " + CredHolderRef(credHolder) + " -> credUnids.size: " + credUnids.size)
                // An empty set becomes null, so executeSyncTaskElement skips the task instead of
                // rewinding nothing.
                if (credUnids.isEmpty()) null else credUnids
            }
            SyncObjType.SCHED -> {
                val sched = taskElement.obj as Sched
                // A schedule change matters only through the credentials that reference it.
                val credUnids: Set<Int> = credUnidsReferencedBySched(sched)
                logger.info(doorState.logPrefix + "domain2ApiUpdate: " + SchedRef(sched) + " -> credUnids.size: " + credUnids.size)
                if (credUnids.isEmpty()) null else credUnids
            }
            SyncObjType.PRIV -> {
                val priv = taskElement.obj as Priv
                // Only door access privileges are mapped; any other privType gives null.
                if (priv.privType == PrivType.DOOR) {
                    // proxySafeCast is used because the entity may be a Hibernate proxy of the
                    // subclass; the cast is expected to succeed once privType is DOOR.
                    val doorAccessPriv = ObjectModel.proxySafeCast(priv, DoorAccessPriv::class.java)!!
                    val credUnids: Set<Int> = credUnidsReferencedByPriv(doorAccessPriv)
                    logger.info(doorState.logPrefix + "domain2ApiUpdate: " + DoorAccessPrivRef(doorAccessPriv) + " -> credUnids.size: " + credUnids.size)
                    if (credUnids.isEmpty()) null else credUnids
                } else {
                    null
                }
            }
            SyncObjType.DEV -> {
                val dev = taskElement.obj as Dev
                // Only this exact door is mapped: it must be a Yonomi door and its unid must match
                // the DoorState's.
                if (dev.devType == DevType.DOOR && dev.devPlatform == DevPlatform.ALLEGION_YONOMI && dev.unid == doorState.doorUnid) {
                    val door = ObjectModel.proxySafeCast(dev, Door::class.java)
                    // The cached settings are read under the lock and may be null if no connect
                    // sync has stored them yet.
                    val cachedSettings: CombinedSettings? = synchronized(cache) { cache.settings }
                    // A fresh object is filled, so the cached settings are only read, not changed,
                    // here.
                    val settings = CombinedSettings()
                    domain2Yonomi.toCombinedSettings(door!!, settings, cachedSettings)
                    logger.info(doorState.logPrefix + "domain2ApiUpdate: " + DoorRef(door) + " -> combinedSettings: " + settings)
                    settings
                } else {
                    logger.info(doorState.logPrefix + "domain2ApiUpdate: " + DevRef(dev) + ": not door managed by this driver, ignoring")
                    null
                }
            }
            else -> {
                logger.info(doorState.logPrefix + "domain2ApiUpdate: " + taskElement.syncObjType + ": no apiUpdate")
                null
            }
        }
        if (taskElement.apiUpdate == null) {
            logger.info(doorState.logPrefix + "domain2ApiUpdate: " + taskElement.syncObjType + ": no apiUpdate")
        } else {
            logger.info(doorState.logPrefix + "domain2ApiUpdate: " + taskElement.syncObjType + ": " + taskElement.apiUpdate)
        }
    }

    // Only credential deletes reach the lock, and they are identified by unid through a CredRef.
    // Deletes of other object types give null, and executeSyncTaskElement then skips them.
    override fun domain2ApiDelete(
        doorState: DoorState,
        taskElement: ApiSyncTaskElement,
        session: Session
    ) {
        taskElement.apiDelete = when (taskElement.syncObjType) {
            // Only the unid is set, because executeSyncTaskElement_CRED needs nothing else to find
            // the credential.
            SyncObjType.CRED -> CredRef().also { it.setUnid(taskElement.objUnid) }
            else -> null
        }
        if (taskElement.apiDelete == null) {
            logger.info(doorState.logPrefix + "domain2ApiDelete: apiDelete is null for " + taskElement.syncObjType)
        }
    }

    // Routes a prepared task to the handler for its object type. A task whose update and delete
    // are both null returns after logging.
    override fun executeSyncTaskElement(
        doorState: DoorState,
        taskElement: ApiSyncTaskElement
    ) {
        // An update takes precedence over a delete when logging.
        if (taskElement.apiUpdate != null) {
            logger.info(doorState.logPrefix + "executeSyncTaskElement: syncObjType=" + taskElement.syncObjType +
                    ", apiUpdate: " + taskElement.apiUpdate +
                    ", syncUpdateSpec=" + taskElement.syncUpdateSpec)
        } else if (taskElement.apiDelete != null) {
            logger.info(doorState.logPrefix + "executeSyncTaskElement: syncObjType=" + taskElement.syncObjType +
                    ", apiDelete: " + taskElement.apiDelete)
        } else {
            logger.info(doorState.logPrefix + "executeSyncTaskElement: syncObjType=" + taskElement.syncObjType +
                    ", apiUpdate and apiDelete both null")
            return
        }

        // Object types with no handler are silently ignored.
        when (taskElement.syncObjType) {
            SyncObjType.CRED -> this.executeSyncTaskElement_CRED(doorState, taskElement)
            SyncObjType.CRED_HOLDER -> this.executeSyncTaskElement_CRED_HOLDER(doorState, taskElement)
            SyncObjType.SCHED -> this.executeSyncTaskElement_SCHED(doorState, taskElement)
            SyncObjType.PRIV -> this.executeSyncTaskElement_PRIV(doorState, taskElement)
            SyncObjType.DEV -> this.executeSyncTaskElement_DEV(doorState, taskElement)
            else -> {}
        }
    }

    // Merges one credential change into the cached credentials-and-schedules document and uploads
    // the whole document when it differs. Upload follows a fixed order: request an upload URL with
    // an actionId, poll until the action is awaiting data, then send the JSON.
    private fun executeSyncTaskElement_CRED(
        doorState: DoorState,
        taskElement: ApiSyncTaskElement
    ) {
        // Exactly one of these is expected to be set; executeSyncTaskElement has already returned
        // if both are null.
        val credentialWithSchedulesUpdate = taskElement.apiUpdate as CredentialWithSchedules?
        val credDelete = taskElement.apiDelete as CredRef?
        val domain2Yonomi = doorState.domain2api as Domain2Yonomi
        val api = doorState.api as YonomiApi
        val cache = doorState.cache as YonomiApiCache

        val deviceId = doorState.doorRef.externalId
        val installationId = doorState.siteRef!!.externalId
        // The cached document is read under the lock and merged outside it.
        val cached = synchronized(cache) { cache.credentialsAndSchedulesByDeviceId.get(deviceId) }

        // With a cached document, an update adds or replaces the credential and then each of its
        // schedules in turn, while a delete removes the credential by the synthetic UUID derived
        // from the cred unid.
        val credentialsAndSchedules = if (cached != null) {
            if (credentialWithSchedulesUpdate != null) {
                var result = cached.addOrUpdateCredential(credentialWithSchedulesUpdate.credential)
                credentialWithSchedulesUpdate.schedules.forEach { result = result.addOrUpdateSchedule(it) }
                result
            } else if (credDelete != null) {
                // The synthetic UUID must match the one Domain2Yonomi put on the credential when
                // it was added, or the delete will not find it.
                cached.deleteCredential(domain2Yonomi.toSyntheticUuid_Cred(credDelete.unid!!))
            } else {
                cached
            }
        } else {
            // With no cached document, the new one holds only this credential and its schedules;
            // for a delete it is empty.
            if (credentialWithSchedulesUpdate != null) {
                CredentialsAndSchedules(
                    listOf(credentialWithSchedulesUpdate.credential),
                    credentialWithSchedulesUpdate.schedules
                )
            } else {
                // An empty document differs from anything on the lock and is uploaded as it is.
                CredentialsAndSchedules(emptyList(), emptyList())
            }
        }

        // The upload is skipped only when a cached document exists and the merged one is
        // equivalent to it; with no cache, it always uploads.
        if (cached != null && credentialsAndSchedules.equivalentTo(cached)) {
            logger.info(doorState.logPrefix + "executeSyncTaskElement_CRED: No change" +
                    " in credentials=" + credentialsAndSchedules.credentials.size +
                    " and schedules=" + credentialsAndSchedules.schedules.size +
                    ", not uploading."
            )
        } else {
            logger.info(doorState.logPrefix + "executeSyncTaskElement_CRED: will be uploading" +
                    " credentials=" + credentialsAndSchedules.credentials.size +
                    " and schedules=" + credentialsAndSchedules.schedules.size + "."
            )
            val gson = Gson()
            val jsonString = gson.toJson(credentialsAndSchedules)
            if (!READ_ONLY) {
                logger.info(doorState.logPrefix + "executeSyncTaskElement_CRED: will be uploading JSON: " + jsonString)
                val uploadUrl: UploadUrlWithExpiration? =
                    api.getCredentialsAndSchedulesUploadUrl(deviceId!!, installationId!!)
                logger.info(doorState.logPrefix + "executeSyncTaskElement_CRED: credentials and schedules upload URL: " +
                        uploadUrl?.uploadUrl)
                // Without an actionId there is no way to tell when the lock accepts data, so the
                // task fails.
                val actionId = uploadUrl!!.actionId
                    ?: throw IllegalStateException("no actionId returned from getCredentialsAndSchedulesUploadUrl")

                // Polls up to 15 times, sleeping one second before each check, so about 15 seconds
                // pass before giving up. The sleep blocks the executor thread.
                var ready = false
                var numAttempts = 15
                while (numAttempts > 0) {
                    Thread.sleep(1000)
                    val actionStatus = api.getUploadActionStatus(deviceId, installationId, actionId)
                    logger.info(doorState.logPrefix + "executeSyncTaskElement_CRED: Status of " + actionId + ": " + actionStatus)
                    // Status is compared as a string against the GraphQL enum's AWAITING_DATA
                    // name.
                    if (
                        actionStatus != null &&
                        actionStatus.status == z9.drivers.allegion.yonomi.graphql.type.ActionStatus.AWAITING_DATA.toString()
                    ) {
                        logger.info(doorState.logPrefix + "executeSyncTaskElement_CRED: Action " + actionId + " awaiting data.")
                        ready = true
                        break
                    }
                    numAttempts--
                }

                // Throwing here leaves the cache untouched, so the next attempt still sees a
                // difference and uploads again.
                if (!ready) {
                    logger.warn(doorState.logPrefix + "executeSyncTaskElement_CRED: Action " + actionId + " not awaiting data.")
                    throw IllegalStateException(doorState.logPrefix + "executeSyncTaskElement_CRED: Action " + actionId + " not awaiting data.")
                }

                // uploadUrl is non-null here because the actionId read above already dereferenced
                // it.
                api.uploadJsonToUrl(uploadUrl.uploadUrl!!, jsonString)
            } else {
                logger.warn(doorState.logPrefix + "executeSyncTaskElement_CRED: READ_ONLY: skipping uploading of JSON: " + jsonString)
            }
            // The cache is updated in READ_ONLY mode too, so repeated tasks compare against what
            // would have been sent.
            synchronized(cache) {
                cache.credentialsAndSchedulesByDeviceId.put(deviceId, credentialsAndSchedules)
            }
        }
    }

    // A cred holder change is applied by rewinding the version of each referenced credential,
    // which makes the base resync those credentials through executeSyncTaskElement_CRED.
    private fun executeSyncTaskElement_CRED_HOLDER(
        doorState: DoorState,
        taskElement: ApiSyncTaskElement
    ) {
        // The cast holds because domain2ApiUpdate produces a non-empty Set of cred unids for this
        // type, and null updates never reach here.
        val credUnids = taskElement.apiUpdate as Set<Int>
        logger.info(doorState.logPrefix + "executeSyncTaskElement_CRED_HOLDER credUnids.size=" + credUnids.size)
        this.rewindObjVersionToForceSync(doorState, SyncObjType.CRED, credUnids)
    }

    // Schedules reach the lock only inside credential uploads, so their referenced credentials are
    // rewound for resync.
    private fun executeSyncTaskElement_SCHED(
        doorState: DoorState,
        taskElement: ApiSyncTaskElement
    ) {
        val credUnids = taskElement.apiUpdate as Set<Int>
        logger.info(doorState.logPrefix + "executeSyncTaskElement_SCHED credUnids.size=" + credUnids.size)
        this.rewindObjVersionToForceSync(doorState, SyncObjType.CRED, credUnids)
    }

    // A door privilege change also forces its referenced credentials to be resent.
    private fun executeSyncTaskElement_PRIV(
        doorState: DoorState,
        taskElement: ApiSyncTaskElement
    ) {
        val credUnids = taskElement.apiUpdate as Set<Int>
        logger.info(doorState.logPrefix + "executeSyncTaskElement_PRIV credUnids.size=" + credUnids.size)
        this.rewindObjVersionToForceSync(doorState, SyncObjType.CRED, credUnids)
    }

    // Pushes each changed setting to the lock, comparing the target settings built by
    // domain2ApiUpdate with the cached settings from the last connect sync. Each setting runs as
    // its own coroutine on a new scope, and the method returns without waiting for those jobs.
    private fun executeSyncTaskElement_DEV(doorState: DoorState, taskElement: ApiSyncTaskElement) {
        val cache = doorState.cache as YonomiApiCache
        val combinedSettings: CombinedSettings = taskElement.apiUpdate as CombinedSettings
        logger.info(doorState.logPrefix + "executeSyncTaskElement_DEV: combinedSettings: " + combinedSettings)
        // Read once under the lock; the coroutines below compare against this snapshot.
        val cachedCombinedSettings = synchronized(cache) { cache.settings }

        // For each setting, compare the saved settings from z9 with the settings on the
        // device. If they are different, set the device's setting to the z9 one.
        CoroutineScope(Dispatchers.Default).let { scope ->
            if (cachedCombinedSettings == null) {
                // Without a baseline nothing can be compared, so no setting is pushed until a
                // connect sync has cached settings.
                logger.info(doorState.logPrefix + "executeSyncTaskElement_DEV: No cached settings")
            } else {
                // A null target means the setting is not managed and is left alone. For example,
                // cached 30 and target 60 pushes 60, while target null pushes nothing.
                syncOneSetting(
                    scope = scope,
                    doorState = doorState,
                    name = "autoRelockDelaySeconds",
                    cachedValue = cachedCombinedSettings.autoRelockDelaySeconds,
                    targetValue = combinedSettings.autoRelockDelaySeconds,
                    isChanged = { cached, target -> target != null && cached != target },
                    setter = { autoRelockDelaySeconds: Int? ->
                        val api = doorState.api as YonomiApi
                        val deviceId = doorState.doorRef.externalId!!
                        api.setAutoRelockDelaySeconds(deviceId, autoRelockDelaySeconds!!)
                    },
                    cacheUpdate = { cache -> cache.autoRelockDelaySeconds = combinedSettings.autoRelockDelaySeconds!! }
                )
                // Same rule as the plain relock delay, applied to the extended delay.
                syncOneSetting(
                    scope = scope,
                    doorState = doorState,
                    name = "extendedAutoRelockDelaySeconds",
                    cachedValue = cachedCombinedSettings.extendedAutoRelockDelaySeconds,
                    targetValue = combinedSettings.extendedAutoRelockDelaySeconds,
                    isChanged = { cached, target -> target != null && cached != target },
                    setter = { seconds: Int? ->
                        val api = doorState.api as YonomiApi
                        val deviceId = doorState.doorRef.externalId!!
                        api.setExtendedAutoRelockDelaySeconds(deviceId, seconds!!)
                    },
                    cacheUpdate = {
                        cache ->
                        cache.extendedAutoRelockDelaySeconds = combinedSettings.extendedAutoRelockDelaySeconds!!
                    }
                )
                // This setter passes the value as nullable, unlike the others, which assert
                // non-null.
                syncOneSetting(
                    scope = scope,
                    doorState = doorState,
                    name = "beeperSetting",
                    cachedValue = cachedCombinedSettings.beeperSetting,
                    targetValue = combinedSettings.beeperSetting,
                    isChanged = { cached, target -> target != null && cached != target },
                    setter = { beeperSetting: BeeperSettingsV1BeeperSetting? ->
                        val api = doorState.api as YonomiApi
                        val deviceId = doorState.doorRef.externalId!!
                        api.setBeeperSetting(deviceId, beeperSetting)
                    },
                    cacheUpdate = { cache -> cache.beeperSetting = combinedSettings.beeperSetting!! }
                )
                // Only the Wi-Fi connection events flag is compared and pushed here.
                syncOneSetting(
                    scope = scope,
                    doorState = doorState,
                    name = "connectivityEventSetting",
                    cachedValue = cachedCombinedSettings.connectivityEventSetting,
                    targetValue = combinedSettings.connectivityEventSetting,
                    isChanged = { cached, target -> target != null && cached != target },
                    setter = { setting: ConnectivityEventSettingsV1ReceiveWifiConnectionEvents? ->
                        (doorState.api as YonomiApi).setConnectivityEventSetting(
                            deviceId = doorState.doorRef.externalId!!,
                            receiveWifiConnectionEvents = setting
                        )
                    },
                    cacheUpdate = {
                        cache ->
                        cache.connectivityEventSetting = combinedSettings.connectivityEventSetting!!
                    }
                )
                // Compared with !=, so the change check relies on the settings type's own equals.
                syncOneSetting(
                    scope = scope,
                    doorState = doorState,
                    name = "bleCredentialSettings",
                    cachedValue = cachedCombinedSettings.bleCredentialSettings,
                    targetValue = combinedSettings.bleCredentialSettings,
                    isChanged = { cached, target -> target != null && cached != target },
                    setter = { bleCredentialSettings: BleCredentialSettings? ->
                        (doorState.api as YonomiApi).setBleCredentialSettings(
                            deviceId = doorState.doorRef.externalId!!,
                            bleCredentialSettings = bleCredentialSettings!!
                        )
                    },
                    cacheUpdate = { cache -> cache.bleCredentialSettings = combinedSettings.bleCredentialSettings!! }
                )
                // Credentials settings follow the same compare, push and cache pattern.
                syncOneSetting(
                    scope = scope,
                    doorState = doorState,
                    name = "credentialsSettings",
                    cachedValue = cachedCombinedSettings.credentialsSettings,
                    targetValue = combinedSettings.credentialsSettings,
                    isChanged = { cached, target -> target != null && cached != target },
                    setter = { credentialsSettings: CredentialsSettings? ->
                        (doorState.api as YonomiApi).setCredentialsSettings(
                            deviceId = doorState.doorRef.externalId!!,
                            credentialsSettings = credentialsSettings!!
                        )
                    },
                    cacheUpdate = { cache -> cache.credentialsSettings = combinedSettings.credentialsSettings!! }
                )
                // Door position event settings are pushed whole when they differ.
                syncOneSetting(
                    scope = scope,
                    doorState = doorState,
                    name = "doorPositionEventSettings",
                    cachedValue = cachedCombinedSettings.doorPositionEventSettings,
                    targetValue = combinedSettings.doorPositionEventSettings,
                    isChanged = { cached, target -> target != null && cached != target },
                    setter = { doorPositionEventSettings: DoorPositionEventSettings? ->
                        (doorState.api as YonomiApi).setDoorPositionEventSettings(
                            deviceId = doorState.doorRef.externalId!!,
                            doorPositionEventSettings = doorPositionEventSettings!!
                        )
                    },
                    cacheUpdate = {
                        cache ->
                        cache.doorPositionEventSettings = combinedSettings.doorPositionEventSettings!!
                    }
                )
                // Reader settings are pushed whole when they differ.
                syncOneSetting(
                    scope = scope,
                    doorState = doorState,
                    name = "readerSettings",
                    cachedValue = cachedCombinedSettings.readerSettings,
                    targetValue = combinedSettings.readerSettings,
                    isChanged = { cached, target -> target != null && cached != target },
                    setter = { readerSettings: ReaderSettings? ->
                        (doorState.api as YonomiApi).setReaderSettings(
                            deviceId = doorState.doorRef.externalId!!,
                            readerSettings = readerSettings!!
                        )
                    },
                    cacheUpdate = { cache -> cache.readerSettings = combinedSettings.readerSettings!! }
                )
                // Lock event settings are pushed whole when they differ.
                syncOneSetting(
                    scope = scope,
                    doorState = doorState,
                    name = "lockEventSettings",
                    cachedValue = cachedCombinedSettings.lockEventSettings,
                    targetValue = combinedSettings.lockEventSettings,
                    isChanged = { cached, target -> target != null && cached != target },
                    setter = { lockEventSettings: LockEventSettings? ->
                        (doorState.api as YonomiApi).setLockEventSettings(
                            deviceId = doorState.doorRef.externalId!!,
                            lockEventSettings = lockEventSettings!!
                        )
                    },
                    cacheUpdate = { cache -> cache.lockEventSettings = combinedSettings.lockEventSettings!! }
                )
                // Time zone uses equivalentTo instead of != so it agrees with syncTimeZone on what
                // counts as a difference. It is the only setter here that also needs the
                // installation id.
                syncOneSetting(
                    scope = scope,
                    doorState = doorState,
                    name = "timeZoneSettings",
                    cachedValue = cachedCombinedSettings.timeZoneSettings,
                    targetValue = combinedSettings.timeZoneSettings,
                    isChanged = { cached, target -> target != null && !equivalentTo(target, cached) },
                    setter = { timeZoneSettings: TimeZoneSettings? ->
                        (doorState.api as YonomiApi).setTimeZoneSettings(
                            deviceId = doorState.doorRef.externalId!!,
                            installationId = doorState.siteRef!!.externalId!!,
                            timeZoneSettings = timeZoneSettings!!
                        )
                    },
                    cacheUpdate = { cache -> cache.timeZoneSettings = combinedSettings.timeZoneSettings!! }
                )
                // Names are compared after trimming both sides, so cached " Front " and target
                // "Front" count as unchanged.
                syncOneSetting(
                    scope = scope,
                    doorState = doorState,
                    name = "displayName",
                    cachedValue = cachedCombinedSettings.infoSummary?.displayName,
                    targetValue = combinedSettings.infoSummary?.displayName,
                    isChanged = { cached, target -> target != null && cached?.trim() != target.trim() },
                    setter = { displayName: String? ->
                        (doorState.api as YonomiApi).setDisplayName(
                            deviceId = doorState.doorRef.externalId!!,
                            displayName = displayName!!
                        )
                    },
                    cacheUpdate = {
                        cache ->
                        cache.infoSummary = DeviceInfoSummary(
                            displayName = combinedSettings.infoSummary!!.displayName!!,
                            model = cachedCombinedSettings.infoSummary!!.model,
                            serialNumber = cachedCombinedSettings.infoSummary!!.serialNumber,
                            revision = cachedCombinedSettings.infoSummary!!.revision,
                            firmwareVersion = cachedCombinedSettings.infoSummary!!.firmwareVersion,
                        )
                    }
                )
            }
        }
    }

    // Launches one coroutine that pushes a single setting when isChanged says so and a cached
    // value exists, then updates the matching field in the cache. A setter result that is a String
    // is treated as an action id and polled in a child coroutine. The cache update runs right
    // after the setter returns, without waiting for that poll.
    private fun <T> syncOneSetting(
        scope: CoroutineScope, // do not use this object in the async block!
        doorState: DoorState,
        name: String,
        cachedValue: T,
        targetValue: T,
        isChanged: (cached: T, target: T) -> Boolean,
        setter: suspend (T) -> String?,
        cacheUpdate: (cache: CombinedSettings) -> Unit,
    ): Job = scope.launch(Dispatchers.Default) {
        // isChanged receives the snapshot values captured at launch, not the live cache.
        if (!isChanged(cachedValue, targetValue)) {
            logger.info(doorState.logPrefix + "syncOneSetting(" + name + "): No change in " + name)
        } else {
            // A changed target with no cached value is logged and not pushed.
            if (cachedValue == null) {
                logger.error(doorState.logPrefix + "syncOneSetting(" + name + "): No cached value")
            } else {
                if (!READ_ONLY) {
                    logger.info(doorState.logPrefix + "syncOneSetting(" + name + "): Changing from: " + cachedValue)
                    logger.info(doorState.logPrefix + "syncOneSetting(" + name + "): Changing to: " + targetValue)
                    // Any exception from the setter ends this coroutine and is not seen by
                    // executeSyncTaskElement_DEV.
                    val actionId = setter(targetValue)
                    logger.info(doorState.logPrefix + "syncOneSetting(" + name + "): actionId: " + actionId)
                    // A null result skips polling but still updates the cache.
                    if (actionId is String) {
                        // Launched on this coroutine's own scope, so it runs as a child job.
                        waitForResolvedAsync(this, doorState, actionId, "syncOneSetting(" + name + ")")
                    } else {
                        logger.info(
                            doorState.logPrefix + "syncOneSetting(" + name + "): actionId is" +
                                    " not a string, will not poll the current action status"
                        )
                    }
                    val cache = doorState.cache as YonomiApiCache
                    // The update is applied to whatever settings object is in the cache now, which
                    // may have been replaced by a later connect sync, and is skipped if there is
                    // none.
                    synchronized(cache) { cache.settings?.let { cacheUpdate(it) } }
                } else {
                    logger.warn(doorState.logPrefix + "syncOneSetting(" + name + "): READ_ONLY, not updating " + name)
                }
            }
        }
    }

    // Launches an IO coroutine that checks an action's status until it is COMPLETELY_RESOLVED,
    // waiting before each check. With the defaults that is 60 checks one second apart. If it never
    // resolves, it logs a warning and throws nothing.
    private fun waitForResolvedAsync(
        scope: CoroutineScope, // do not use this object in the async block!
        doorState: DoorState,
        actionId: String,
        actionDescription: String,
        maxAttempts: Int = 60,
        intervalMillis: Long = 1000
    ): Job = scope.launch(Dispatchers.IO) {
        val api = doorState.api as YonomiApi
        val deviceId = doorState.doorRef.externalId!!
        val installationId = doorState.siteRef!!.externalId!!
        for (i in 0 until maxAttempts) {
            delay(intervalMillis)
            logger.info(
                doorState.logPrefix + actionDescription +
                        " (attempt " + (i + 1) + "/" + maxAttempts + "): Checking status of " + actionId
            )
            // A null status counts as not resolved and polling continues.
            val actionStatus: ActionStatus? = api.getActionStatus(deviceId, installationId, actionId)
            logger.info(doorState.logPrefix + actionDescription + ": Status of " + actionId + ": " + actionStatus)
            // Compared by name against the GraphQL enum's COMPLETELY_RESOLVED.
            if (
                actionStatus != null &&
                actionStatus.status == z9.drivers.allegion.yonomi.graphql.type.ActionStatus.COMPLETELY_RESOLVED.toString()
            ) {
                logger.info(doorState.logPrefix + actionDescription + ": Action " + actionId + " completely resolved.")
                // Ends this coroutine only; the caller does not wait for it.
                return@launch
            }
        }
        // Reached only after every attempt has run out.
        logger.warn(doorState.logPrefix + actionDescription + ": Action " + actionId + " not completely resolved.")
    }

    // Public entry point that forwards to the base class's single-door resync.
    fun doDoorResync_singleDev(sessionHolder: SessionHolder, door: Door) {
        doorResync_singleDev(sessionHolder, door)
    }

    // Checks that the door belongs to this driver and has an externalId, then queues a momentary
    // unlock on the executor. The params argument is not used.
    fun doDoorMomentaryUnlock_singleDev(
        sessionHolder: SessionHolder,
        door: Door,
        doorMomentaryUnlockDevActionParams: DoorMomentaryUnlockDevActionParams?
    ) {
        // Rejects doors of other drivers before any work is queued.
        if (!this.doorServicedByThisDriver(door)) {
            throw IllegalArgumentException("Door not serviced by this driver: " + DoorRef(door))
        }
        // The device id used by the API call is the door's externalId, so a blank one is refused
        // up front.
        if (NullSafe.isNullOrBlank(door.externalId)) {
            throw Exception("No externalId: " + DoorRef(door))
        }
        // Submitted with the door's unid and the parent controller's log prefix; the task looks up
        // the door state when it runs, not now.
        this.executor.submit(
            door.unid,
            DriverBase.logPrefix(door.physicalParent),
            DoorMomentaryUnlockTask(DoorRef(door))
        )
    }

    // Runnable that sends one momentary unlock for the referenced door once it is online.
    inner class DoorMomentaryUnlockTask(private val doorRef: DoorRef) : Runnable {

        override fun run() {
            // Stays empty until the door state is found, so a failure in that lookup is logged
            // without a door prefix.
            var logPrefix = ""
            try {
                // Throws if the door is not online, and that failure is caught below.
                val doorState = this@YonomiDoorDriver.getOnlineDoorStateByUnid(doorRef.unid!!)
                logPrefix = doorState.logPrefix
                val api = doorState.api as YonomiApi
                val deviceId = doorState.doorRef.externalId!!
                val installationId = doorState.siteRef!!.externalId!!

                logger.info(doorState.logPrefix + "DoorMomentaryUnlockTask: doorRef=" + doorRef + ": unlocking")
                // The returned action id is only logged; its status is not polled.
                val actionId: String? = api.momentaryUnlock(deviceId, installationId)
                logger.info(doorState.logPrefix + "DoorMomentaryUnlockTask: Momentary unlock, actionId: " + actionId)
            } catch (ex: Exception) {
                // All failures are logged as warnings and not rethrown, so the caller never sees
                // an unlock error.
                logger.warn(logPrefix + "DoorMomentaryUnlockTask: doorRef=" + doorRef + ": " + ex, ex)
            }
        }
    }
}
