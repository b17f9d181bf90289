/*
 * Runs the door driver end to end against a local YonomiCloudServer loaded from example/locks.json
 * and an in-memory H2 database filled from example/scenario.json. It drives the driver through
 * Host and Steps, as the example does. Assertions read back the server's record for lock-1, the
 * driver's YonomiApiCache and the states stored by DbFacade. JUnit builds a fresh instance for
 * each test, so each test gets its own server on a free port and its own randomly named database,
 * and init sets yonomi.apiUrl before any step connects the controller.
 */
package z9.drivers.allegion.yonomi

import java.io.File
import java.io.IOException
import java.util.UUID
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import yonomi.cloud.YonomiCloudServer
import z9.db.DbFacade
import z9.drivers.CommOfflineReasonException
import z9.drivers.allegion.yonomi.api.YonomiApi
import z9.drivers.apisync.ApiSyncTaskElement
import z9.example.Host
import z9.example.Step
import z9.example.loadScenario
import z9.om.cred.Cred
import z9.om.cred.priv.Priv
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.state.ActivityState
import z9.om.dev.state.BatteryState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Door
import z9.om.sched.Sched
import z9.om.sync.SyncObjType

// The jobs, run as the example runs them: the sample rows and locks, the Yonomi stand-in on a free port.
class YonomiDoorDriverTest {
    /**
     * Port 0 lets the server pick a free port, which is read back as server.port.
     */
    private val server = YonomiCloudServer(File("example/locks.json").readText(), 0).apply { start() }
    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections, so separate
     * transactions see the same rows.
     */
    private val host = Host(DbFacade("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1"))
    private val driver = host.doorDriver
    private val domain2Yonomi = Domain2Yonomi()

    /**
     * Property initializers above run first, so server.port is already known here.
     */
    init {
        System.setProperty("yonomi.apiUrl", "http://localhost:" + server.port + "/graphql")
        host.store(loadScenario(File("example/scenario.json")))
    }

    @AfterEach
    fun stop() {
        server.stop()
        // System properties last for the whole JVM, so clearing z9.readOnly keeps it from leaking
        // into the next test.
        System.clearProperty("z9.readOnly")
    }

    private fun door(unid: Int): Door = host.dbFacade.inTransaction { it.get(Door::class.java, unid) }

    /**
     * Connects controller 10, which door 11 needs before claim or connectDoor succeed.
     */
    private fun connectController() = host.play(Step("connectController", null, 10))

    private fun connect(doorUnid: Int = 11): YonomiApiCache {
        connectController()
        // Both the connect result and its cache must be non-null, so a failed connect fails the
        // test here.
        return driver.connectDoor(doorUnid)!!.cache!!
    }

    private fun <T : Any> change(cls: Class<T>, unid: Int, change: (T) -> Unit) =
        host.dbFacade.inTransaction { change(it.get(cls, unid)) }

    // The lock's time zone already, so that connecting sends no creds.
    private fun connectWithLockTimeZone() = change(Door::class.java, 11) { it.timeZone = "Etc/UTC" }.let { connect() }

    private fun states(doorUnid: Int) = host.dbFacade.getDevAspectStates(doorUnid)

    /**
     * Reads one field of lock-1's settings as the server currently holds them.
     */
    private fun lockSetting(name: String) = server.lock("lock-1").getAsJsonObject("settings")[name]

    private fun lockCredentialIds() = server.lock("lock-1").getAsJsonObject("credentialsAndSchedules")
        .getAsJsonArray("credentials").map { it.asJsonObject["id"].asString }.toSet()

    /**
     * The expected lock contents are the synthetic ids of the given creds plus the credential the
     * lock already held, which the driver keeps.
     */
    private fun credIds(vararg credUnids: Int) = credUnids.map { domain2Yonomi.toSyntheticUuid_Cred(it) }.toSet() + "added-at-the-lock"

    /**
     * Polls every 100 ms for up to ten seconds, for work the driver does in the background. On
     * timeout, check throws IllegalStateException.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(100)
        }
    }

    @Test
    fun claimNeedsTheParentControllerConnected() {
        val door = door(11)
        // Before the parent controller connects, claim and renew both refuse.
        assertFalse(driver.claim(door, "test"))
        assertFalse(driver.renew(driver.DoorState(door), "test"))
        connectController()
        assertTrue(driver.claim(door, "test"))
        assertTrue(driver.renew(driver.DoorState(door), "test"))
        // A bare Door with no unid or parent cannot be claimed, even with the controller up.
        assertFalse(driver.claim(Door(), "test"))
        assertTrue(driver.release(door, "test"))
        assertTrue(driver.release(driver.DoorState(door), "test"))
        assertFalse(driver.holdsDoorClaims())
    }

    @Test
    fun connectReportsCommStateOfTheLatestOnlineOfflineEvt() {
        val offline = driver.DoorState(door(11))
        // With the controller not connected, doConnect throws with reason GENERIC.
        val ex = assertThrows(CommOfflineReasonException::class.java) { driver.doConnect(offline) }
        assertEquals(CommOfflineReason.GENERIC, ex.reason)

        connectController()
        val online = driver.DoorState(door(11))
        driver.doConnect(online)
        // The door uses the controller's very cache object, not a copy of it.
        assertSame(host.integrationDriver.findControllerStateByUnid(10)!!.cache, online.cache)
        assertEquals(CommState.ONLINE, states(11)[DevAspect.COMM])
        assertEquals(CommEncryptionState.ENCRYPTED, states(11)[DevAspect.COMM_ENCRYPTION])
        // doorDisableEncryption changes the reported COMM_ENCRYPTION to UNENCRYPTED on the next
        // connect.
        online.doorDisableEncryption = true
        driver.doConnect(online)
        assertEquals(CommEncryptionState.UNENCRYPTED, states(11)[DevAspect.COMM_ENCRYPTION])

        // Door 12 is reported OFFLINE, and COMM_ENCRYPTION is stored as an explicit null rather
        // than left absent.
        driver.doConnect(driver.DoorState(door(12)))
        assertEquals(CommState.OFFLINE, states(12)[DevAspect.COMM])
        assertTrue(states(12).containsKey(DevAspect.COMM_ENCRYPTION))
        assertNull(states(12)[DevAspect.COMM_ENCRYPTION])

        // Door 13 has only a unid and a parent, and connecting it stores no aspect states at all.
        host.dbFacade.inTransaction { it.save(Door().apply { unid = 13; physicalParent = it.get(Dev::class.java, 10) }) }
        driver.doConnect(driver.DoorState(door(13)))
        assertEquals(emptyMap<DevAspect, Any?>(), states(13))
    }

    @Test
    fun connectReportsTheLockInfoAndStatus() {
        connect(11)
        // These are lock-1's values as the server reports them; the filter ignores any other
        // aspects.
        val expected = mapOf(
            DevAspect.SERIAL_NUMBER to "SN-0001", DevAspect.SOFTWARE_VERSION to "1.2.3", DevAspect.EXTERNAL_0 to "DL-100",
            DevAspect.EXTERNAL_1 to "B", DevAspect.BATTERY to BatteryState.BATTERY_LOW,
            DevAspect.DOOR_UNLOCKED to ActivityState.INACTIVE, DevAspect.DEADBOLT to ActivityState.ACTIVE,
            DevAspect.DOOR_JAMMED to ActivityState.INACTIVE
        )
        assertEquals(expected, states(11).filterKeys { it in expected })

        driver.connectDoor(12)
        val statusAspects = listOf(DevAspect.BATTERY, DevAspect.DOOR_UNLOCKED, DevAspect.DEADBOLT, DevAspect.DOOR_JAMMED)
        // Door 12 gets every status aspect stored as null.
        assertEquals(statusAspects.associateWith { null }, states(12).filterKeys { it in statusAspects })
    }

    @Test
    fun connectSeedsTheCredentialsCacheFromTheLock() {
        val cache = connectWithLockTimeZone()
        // The time zone already matches, so nothing is uploaded, and the cached document is
        // exactly the lock's, holding only its own credential.
        assertEquals(setOf("added-at-the-lock"), cache.credentialsAndSchedulesByDeviceId["lock-1"]!!.credentials.map { it.id }.toSet())
    }

    @Test
    fun connectPushesADifferentTimeZoneAndResendsCreds() {
        // Door 11's America/New_York differs from the lock's zone, so connecting sets it on the
        // lock and uploads creds 60 and 61 beside the lock's own credential.
        val cache = connect()
        assertEquals("America/New_York", lockSetting("timeZoneSettings").asJsonObject["timeZone"].asString)
        assertEquals("America/New_York", cache.settings!!.timeZoneSettings!!.timeZone)
        assertEquals(credIds(60, 61), lockCredentialIds())
    }

    @Test
    fun equivalentTimeZoneOrReadOnlySendsNothing() {
        connectWithLockTimeZone()
        // Etc/UTC and the lock's UTC have equal rules, so the lock keeps its UTC setting and no
        // credential is added.
        assertEquals("UTC", lockSetting("timeZoneSettings").asJsonObject["timeZone"].asString)
        assertEquals(setOf("added-at-the-lock"), lockCredentialIds())

        // With z9.readOnly set, even a truly different zone is not sent.
        System.setProperty("z9.readOnly", "true")
        change(Door::class.java, 11) { it.timeZone = "Europe/Paris" }
        driver.connectDoor(11)
        assertEquals("UTC", lockSetting("timeZoneSettings").asJsonObject["timeZone"].asString)
        assertEquals(setOf("added-at-the-lock"), lockCredentialIds())
    }

    @Test
    fun credUpdateUploadsTheMergedDocument() {
        val cache = connectWithLockTimeZone()
        host.play(Step("update", SyncObjType.CRED, 60))
        val document = server.lock("lock-1").getAsJsonObject("credentialsAndSchedules")
        // Index 1, because the lock's own credential stays first and the new one is appended.
        val credential = document.getAsJsonArray("credentials")[1].asJsonObject
        assertEquals(domain2Yonomi.toSyntheticUuid_Cred(60), credential["id"].asString)
        // Cred 60's data decodes to 3456, as traced in RulesTest.
        assertEquals(3456, credential["cardNumber"].asInt)
        assertEquals(domain2Yonomi.toSyntheticUuid_Sched(40), credential["scheduleIds"].asJsonArray[0].asString)
        assertEquals("MON-FRI", document.getAsJsonArray("schedules")[0].asJsonObject["days"].asString)
        assertEquals(credIds(60), cache.credentialsAndSchedulesByDeviceId["lock-1"]!!.credentials.map { it.id }.toSet())

        // Unchanged, or no data layout fits (cred 62): nothing is uploaded, so the cached document stays as it was.
        val uploaded = cache.credentialsAndSchedulesByDeviceId["lock-1"]
        host.play(Step("update", SyncObjType.CRED, 60))
        host.play(Step("update", SyncObjType.CRED, 62))
        // assertSame rather than assertEquals, because an upload would have put a new instance
        // into the map.
        assertSame(uploaded, cache.credentialsAndSchedulesByDeviceId["lock-1"])
    }

    @Test
    fun credDeleteRemovesTheCredential() {
        connect()
        host.play(Step("delete", SyncObjType.CRED, 61))
        assertEquals(credIds(60), lockCredentialIds())
    }

    @Test
    fun credHolderSchedAndPrivUpdatesResendTheirCreds() {
        connectWithLockTimeZone()
        // Updating cred holder 30 resends its creds, 60 and 61.
        host.play(Step("update", SyncObjType.CRED_HOLDER, 30))
        assertEquals(credIds(60, 61), lockCredentialIds())

        change(Sched::class.java, 40) { it.days = "SAT-SUN" }
        host.play(Step("update", SyncObjType.SCHED, 40))
        val document = server.lock("lock-1").getAsJsonObject("credentialsAndSchedules")
        assertEquals("SAT-SUN", document.getAsJsonArray("schedules")[0].asJsonObject["days"].asString)

        // 0x181B02 >> 1 masked to 16 bits is 0x0D81 = 3457. The update of priv 50 resends cred 60
        // with this new number.
        change(Cred::class.java, 60) { it.data = "181B02" }
        host.play(Step("update", SyncObjType.PRIV, 50))
        val credentials = server.lock("lock-1").getAsJsonObject("credentialsAndSchedules").getAsJsonArray("credentials")
        assertEquals(3457, credentials.first { it.asJsonObject["id"].asString == domain2Yonomi.toSyntheticUuid_Cred(60) }.asJsonObject["cardNumber"].asInt)
    }

    @Test
    fun updatesThatConcernNoCredOrOtherDevGiveNothingToSend() {
        connectWithLockTimeZone()
        val doorState = driver.getOnlineDoorStateByUnid(11)
        // None of these elements concerns a cred at this door or the door's own dev, so
        // domain2ApiUpdate leaves apiUpdate null for each.
        host.dbFacade.inTransaction { session ->
            listOf(
                ApiSyncTaskElement(SyncObjType.CRED_HOLDER, CredHolder().apply { unid = 31 }, 31, "update"),
                ApiSyncTaskElement(SyncObjType.PRIV, Priv().apply { unid = 51 }, 51, "update"),
                ApiSyncTaskElement(SyncObjType.DEV, session.get(Dev::class.java, 10), 10, "update"),
                ApiSyncTaskElement(SyncObjType.DEV, session.get(Door::class.java, 12), 12, "update")
            ).forEach {
                driver.domain2ApiUpdate(doorState, it, session)
                assertNull(it.apiUpdate, it.syncObjType.name + " " + it.objUnid)
            }
        }
    }

    @Test
    fun devUpdatePushesChangedSettings() {
        val cache = connect()
        change(Door::class.java, 11) { it.timeZone = "Europe/Paris" }
        host.play(Step("update", SyncObjType.DEV, 11))
        // Settings are sent in the background, so the test polls the cache first and then the
        // server.
        waitFor { cache.settings!!.infoSummary!!.displayName == "Front Door" }
        waitFor { lockSetting("timeZoneSettings").asJsonObject["timeZone"].asString == "Europe/Paris" }
        assertEquals("Front Door", lockSetting("infoSummary").asJsonObject["displayName"].asString)
        // The relock delays come from door 11's strike times, while beeperSetting keeps the value
        // cached from the lock.
        assertEquals(5, lockSetting("autoRelockDelaySeconds").asInt)
        assertEquals(30, lockSetting("extendedAutoRelockDelaySeconds").asInt)
        assertEquals("ENABLED", lockSetting("beeperSetting").asString)
        assertEquals(30, cache.settings!!.extendedAutoRelockDelaySeconds)
        Thread.sleep(1500) // the driver polls each action a second after setting it, before the server stops
    }

    @Test
    fun readOnlySendsNoSettings() {
        connect()
        System.setProperty("z9.readOnly", "true")
        host.play(Step("update", SyncObjType.DEV, 11))
        // With nothing to poll for, the test waits past the driver's polling delay, then checks
        // the lock still has its own name and delay.
        Thread.sleep(2000)
        assertEquals("Lock 1", lockSetting("infoSummary").asJsonObject["displayName"].asString)
        assertEquals(3, lockSetting("autoRelockDelaySeconds").asInt)
    }

    @Test
    fun resyncSendsEveryCred() {
        connectWithLockTimeZone()
        // resync sends every cred of the door, giving 60 and 61 beside the lock's own credential.
        host.play(Step("resync", null, 11))
        assertEquals(credIds(60, 61), lockCredentialIds())
    }

    @Test
    fun momentaryUnlockCallsTheLock() {
        connect()
        host.play(Step("unlock", null, 11))
        // The unlock runs on the executor; shutdownAndAwait lets it finish before the counter is
        // read.
        driver.executor.shutdownAndAwait(10)
        assertEquals(1, server.lock("lock-1")["momentaryUnlocks"].asInt)
    }

    @Test
    fun unlockOfAForeignDoorOrOneWithoutExternalIdIsRefused() {
        connect()
        // With devPlatform cleared, play is expected to throw IllegalArgumentException for door
        // 12.
        change(Door::class.java, 12) { it.devPlatform = null }
        assertThrows(IllegalArgumentException::class.java) { host.play(Step("unlock", null, 12)) }
        // A blank externalId is refused with a message starting "No externalId".
        change(Door::class.java, 11) { it.externalId = " " }
        val ex = assertThrows(Exception::class.java) { host.play(Step("unlock", null, 11)) }
        assertTrue(ex.message!!.startsWith("No externalId"))
        driver.executor.shutdownAndAwait(10)
        // Neither refused unlock reached the lock, so its counter was never created.
        assertNull(server.lock("lock-1")["momentaryUnlocks"])
    }

    @Test
    fun apiErrorsThrowWithTheMessage() {
        val api = YonomiApi("http://localhost:" + server.port + "/graphql")
        // An unknown device comes back as a GraphQL error, raised as an IOException with the
        // server's message.
        val unknownDevice = assertThrows(IOException::class.java) { api.getCombinedSettings("lock-9", "inst-1") }
        assertTrue(unknownDevice.message!!.contains("Unknown device: lock-9"))
        val notFound = assertThrows(IOException::class.java) {
            // A missing document path gives HTTP 404, which send turns into an IOException.
            api.downloadJsonFromUrl("http://localhost:" + server.port + "/files/lock-9/credentials-and-schedules")
        }
        assertTrue(notFound.message!!.startsWith("HTTP 404"))
    }
}
