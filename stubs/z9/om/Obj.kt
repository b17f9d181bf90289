// Stand-in for the host server's object model (z9.om): the plain root of its entities and the property
// names that its criteria use. Not the host's own code.
package z9.om

import javax.persistence.Id
import javax.persistence.MappedSuperclass

@MappedSuperclass
abstract class Obj {
    @Id
    var unid: Int? = null
}

object ObjPropertyAuto {
    enum class DataLayout {
        priority, unid;

        val propertyName: String get() = name
    }
}
