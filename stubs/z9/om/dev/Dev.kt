// Stand-in for the host server's device entity and its enums, with only what the driver names.
package z9.om.dev

import javax.persistence.Entity
import javax.persistence.ManyToOne
import org.hibernate.annotations.Proxy
import z9.om.Obj

@Entity
@Proxy(lazy = false)
open class Dev : Obj() {
    var devType: DevType? = null
    var devPlatform: DevPlatform? = null
    var externalId: String? = null
    var account: String? = null
    @ManyToOne
    var physicalParent: Dev? = null
}

enum class DevType { DOOR }

enum class DevPlatform { ALLEGION_YONOMI }

enum class DevMod { DOOR_ALLEGION_YONOMI }
