// Stand-in for the host server's door entity. strikeTime and extendedStrikeTime are in seconds.
package z9.om.dev.types

import javax.persistence.Entity
import javax.persistence.ManyToOne
import z9.om.dev.Dev
import z9.om.dev.DevType
import z9.om.site.Site

@Entity
class Door : Dev() {
    @ManyToOne
    var site: Site? = null
    var name: String? = null
    var timeZone: String? = null
    var strikeTime: Int? = null
    var extendedStrikeTime: Int? = null

    init {
        devType = DevType.DOOR
    }
}
