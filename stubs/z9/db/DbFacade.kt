// Stand-in for the host server's database facade: Hibernate 5 over H2 (by default in memory; the setting
// z9.db.url names another JDBC URL). A dev's reported aspect states are kept in memory.
package z9.db

import java.time.ZoneId
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.hibernate.Criteria
import org.hibernate.Session
import org.hibernate.SessionFactory
import org.hibernate.cfg.Configuration
import org.hibernate.criterion.DetachedCriteria
import org.hibernate.criterion.Restrictions
import z9.db.devstatedelta.DevAspectStateDelta
import z9.om.cred.Cred
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.Priv
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.sched.Sched
import z9.om.site.Site

/**
 * Builds a Hibernate session factory for the listed entity classes and creates their schema anew
 * at startup (hbm2ddl "create"). openSession begins a transaction, and closeSession rolls back any
 * transaction still active. So inTransaction commits only when its block returns normally. Aspect
 * states are not written to the database: they go into a map keyed by (devUnid, aspect), and the
 * overload that takes a session never uses it.
 */
private val logger: Logger = LogManager.getLogger(DbFacade::class.java)

class DbFacade(url: String = System.getProperty("z9.db.url", "jdbc:h2:mem:z9;DB_CLOSE_DELAY=-1")) {

    private val sessionFactory: SessionFactory = Configuration()
        .setProperty("hibernate.connection.url", url)
        .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
        .setProperty("hibernate.hbm2ddl.auto", "create")
        .setProperty("hibernate.globally_quoted_identifiers", "true")
        .apply {
            listOf(
                Site::class.java, Dev::class.java, Door::class.java, DataLayout::class.java, CredHolder::class.java,
                Sched::class.java, Priv::class.java, DoorAccessPriv::class.java, Cred::class.java, Evt::class.java
            ).forEach { addAnnotatedClass(it) }
        }
        .buildSessionFactory()

    private val devAspectStates = HashMap<Pair<Int, DevAspect>, Any?>()

    fun openSession(): Session = sessionFactory.openSession().also { it.beginTransaction() }

    fun closeSession(session: Session) {
        if (session.transaction.isActive) {
            session.transaction.rollback()
        }
        session.close()
    }

    fun <T> inTransaction(block: (Session) -> T): T {
        val session = openSession()
        try {
            return block(session).also { flushAndCommitIfTransactionActive(session) }
        } finally {
            closeSession(session)
        }
    }

    fun changeDevAspectState(logPrefix: String, session: Session, devUnid: Int, vararg deltas: DevAspectStateDelta?) {
        changeDevAspectState(logPrefix, devUnid, *deltas)
    }

    fun changeDevAspectState(logPrefix: String, devUnid: Int, vararg deltas: DevAspectStateDelta?) {
        synchronized(devAspectStates) {
            deltas.filterNotNull().forEach {
                logger.info(logPrefix + "changeDevAspectState: " + it.aspect + "=" + it.value)
                devAspectStates[devUnid to it.aspect] = it.value
            }
        }
    }

    // The states reported for the dev; an aspect never reported is absent, one reported as null is null.
    fun getDevAspectStates(devUnid: Int): Map<DevAspect, Any?> = synchronized(devAspectStates) {
        devAspectStates.filterKeys { it.first == devUnid }.mapKeys { it.key.second }
    }

    companion object {
        fun getMostRecentDoorOnlineOfflineEvt(session: Session, doorUnid: Int): Evt? = session
            .createQuery(
                "from Evt e where e.dev.unid = :doorUnid and e.evtCode in (:evtCodes) order by e.time desc, e.unid desc",
                Evt::class.java
            )
            .setParameter("doorUnid", doorUnid)
            .setParameterList("evtCodes", listOf(EvtCode.DOOR_ONLINE, EvtCode.DOOR_OFFLINE))
            .setMaxResults(1)
            .uniqueResult()

        fun flushAndCommitIfTransactionActive(session: Session) {
            if (session.transaction.isActive) {
                session.flush()
                session.transaction.commit()
            }
        }

        // The door's time zone, else its site's; a name that is not a valid zone is passed over.
        fun getValidTimeZone(door: Door): ZoneId? = listOfNotNull(door.timeZone, door.site?.timeZone)
            .firstNotNullOfOrNull { runCatching { ZoneId.of(it) }.getOrNull() }

        fun addAccountCriteria(door: Door, criteria: DetachedCriteria) {
            criteria.add(Restrictions.eqOrIsNull("account", door.account))
        }

        fun getExecutableCriteria(criteria: DetachedCriteria, session: Session): Criteria =
            criteria.getExecutableCriteria(session)
    }
}
