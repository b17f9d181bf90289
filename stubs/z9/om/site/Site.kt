// Stand-in for the host server's site entity. externalId is the site's Yonomi installation id.
package z9.om.site

import javax.persistence.Entity
import z9.om.Obj

@Entity
class Site : Obj() {
    var externalId: String? = null
    var timeZone: String? = null
}
