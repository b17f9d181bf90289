// Stand-in for the host server's cred entity: its card data is numBits bits, written as hex, that the
// data layouts decode.
package z9.om.cred

import javax.persistence.Entity
import javax.persistence.ManyToMany
import javax.persistence.ManyToOne
import z9.om.Obj
import z9.om.cred.priv.Priv
import z9.om.credholder.CredHolder

@Entity
class Cred : Obj() {
    @ManyToOne
    var holder: CredHolder? = null
    var data: String? = null
    var numBits: Int? = null
    @ManyToMany
    var privs: MutableList<Priv> = mutableListOf()
}
