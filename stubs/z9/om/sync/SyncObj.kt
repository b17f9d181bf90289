// Stand-in for the host server's sync object types, each with the entity it syncs.
package z9.om.sync

import z9.om.cred.Cred
import z9.om.cred.priv.Priv
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.sched.Sched

enum class SyncObjType(val entityClass: Class<*>) {
    CRED(Cred::class.java),
    CRED_HOLDER(CredHolder::class.java),
    DEV(Dev::class.java),
    PRIV(Priv::class.java),
    SCHED(Sched::class.java)
}

enum class SyncObjSubType { CRED_DOOR, PRIV_DOOR, DATA_FORMAT_BINARY, DATA_LAYOUT_BASIC, DEV_DOOR }
