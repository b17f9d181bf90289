// Stand-in for the host server's schedule entity: access on the days given (e.g. "MON-FRI"), from
// startTime to endTime ("HH:mm").
package z9.om.sched

import javax.persistence.Entity
import z9.om.Obj

@Entity
class Sched : Obj() {
    var days: String? = null
    var startTime: String? = null
    var endTime: String? = null
}
