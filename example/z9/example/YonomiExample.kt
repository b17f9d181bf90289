// The host's part, played from a scenario file: it stores the scenario's rows, creates the integration
// driver and the door driver, plays the steps in order and prints each door's reported states.
package z9.example

import com.google.gson.Gson
import java.io.File
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.drivers.allegion.yonomi.YonomiDoorDriver
import z9.drivers.allegion.yonomi.YonomiIntegrationDriver
import z9.om.cred.Cred
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.sched.Sched
import z9.om.site.Site
import z9.om.sync.SyncObjType

private val logger: Logger = LogManager.getLogger(Host::class.java)

// op: connectController, connectDoor, update, delete (type and unid), unlock or resync (a door's unid).
class Step(val op: String, val type: SyncObjType?, val unid: Int)

// Rows refer to each other by unid, as {"unid": 1}.
class Scenario(
    val sites: List<Site>?,
    val devs: List<Dev>?,
    val doors: List<Door>?,
    val dataLayouts: List<DataLayout>?,
    val credHolders: List<CredHolder>?,
    val scheds: List<Sched>?,
    val privs: List<DoorAccessPriv>?,
    val creds: List<Cred>?,
    val evts: List<Evt>?,
    val steps: List<Step>?
)

class Host(val dbFacade: DbFacade) {
    val integrationDriver = YonomiIntegrationDriver()
    val doorDriver = YonomiDoorDriver(integrationDriver).also { it.dbFacade = dbFacade }

    fun store(scenario: Scenario) = dbFacade.inTransaction { session ->
        with(scenario) { listOf(sites, devs, doors, dataLayouts, credHolders, scheds, privs, creds, evts) }
            .forEach { rows -> rows?.forEach { session.merge(it) } }
    }

    fun play(step: Step) {
        logger.info("Host: step " + step.op + " " + (step.type ?: "") + " " + step.unid)
        when (step.op) {
            "connectController" ->
                integrationDriver.connectController(dbFacade.inTransaction { it.get(Dev::class.java, step.unid) })
            "connectDoor" -> doorDriver.connectDoor(step.unid)
            "update" -> doorDriver.syncObjUpdate(step.type!!, step.unid)
            "delete" -> doorDriver.syncObjDelete(step.type!!, step.unid)
            "unlock", "resync" -> dbFacade.inTransaction { session ->
                val door = session.get(Door::class.java, step.unid)
                if (step.op == "unlock") doorDriver.doDoorMomentaryUnlock_singleDev(SessionHolder(session), door, null)
                else doorDriver.doDoorResync_singleDev(SessionHolder(session), door)
            }
            else -> throw IllegalArgumentException("Unknown step: " + step.op)
        }
    }
}

fun loadScenario(file: File): Scenario = Gson().fromJson(file.readText(), Scenario::class.java)

// Arguments: the scenario file. The Yonomi API URL is the setting yonomi.apiUrl.
fun main(args: Array<String>) {
    val scenario = loadScenario(File(args[0]))
    val host = Host(DbFacade())
    host.store(scenario)
    scenario.steps.orEmpty().forEach { host.play(it) }
    host.doorDriver.executor.shutdownAndAwait(60)
    // Each setting the driver changes is polled in the background until resolved, about a second.
    Thread.sleep(3000)
    scenario.doors.orEmpty().forEach { println("Door " + it.unid + " reported: " + host.dbFacade.getDevAspectStates(it.unid!!)) }
}
