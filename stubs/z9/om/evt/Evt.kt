// Stand-in for the host server's event entity; time is in epoch milliseconds.
package z9.om.evt

import javax.persistence.Entity
import javax.persistence.ManyToOne
import z9.om.Obj
import z9.om.dev.Dev

@Entity
class Evt : Obj() {
    @ManyToOne
    var dev: Dev? = null
    var evtCode: EvtCode? = null
    var time: Long? = null
}

enum class EvtCode { DOOR_ONLINE, DOOR_OFFLINE }
