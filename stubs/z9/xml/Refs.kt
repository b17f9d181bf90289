// Stand-in for the host server's object references (z9.xml), which name an object in the logs.
package z9.xml

import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.types.Door
import z9.om.sched.Sched
import z9.om.site.Site

open class ObjRef(val unid: Int?, val externalId: String?, private val type: String) {
    override fun toString(): String = "$type(unid=$unid, externalId=$externalId)"
}

class DevRef(dev: Dev) : ObjRef(dev.unid, dev.externalId, "Dev")

class DoorRef(door: Door) : ObjRef(door.unid, door.externalId, "Door")

class SiteRef(site: Site) : ObjRef(site.unid, site.externalId, "Site")

class CredHolderRef(credHolder: CredHolder) : ObjRef(credHolder.unid, null, "CredHolder")

class SchedRef(sched: Sched) : ObjRef(sched.unid, null, "Sched")

class DoorAccessPrivRef(priv: DoorAccessPriv) : ObjRef(priv.unid, null, "DoorAccessPriv")

// A Java-style bean: the host sets its unid after creating it.
class CredRef {
    private var unidValue: Int? = null

    val unid: Int?
        get() = unidValue

    fun setUnid(unid: Int?) {
        unidValue = unid
    }

    override fun toString(): String = "Cred(unid=$unid)"
}
