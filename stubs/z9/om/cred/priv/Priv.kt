// Stand-in for the host server's privilege entities. A plain Priv is a privilege of another kind.
package z9.om.cred.priv

import javax.persistence.Entity
import javax.persistence.ManyToOne
import org.hibernate.annotations.Proxy
import z9.om.Obj
import z9.om.dev.types.Door
import z9.om.sched.Sched

@Entity
@Proxy(lazy = false)
open class Priv : Obj() {
    open val privType: PrivType?
        get() = null
}

@Entity
class DoorAccessPriv : Priv() {
    override val privType: PrivType
        get() = PrivType.DOOR
    @ManyToOne
    var door: Door? = null
    @ManyToOne
    var sched: Sched? = null
}

enum class PrivType { DOOR }
