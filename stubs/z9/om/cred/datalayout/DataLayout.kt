// Stand-in for the host server's data layout entity: it fits card data of numBits bits, whose card number
// is the cardNumberNumBits bits from cardNumberStartBit, counted from the first bit.
package z9.om.cred.datalayout

import javax.persistence.Entity
import z9.om.Obj

@Entity
class DataLayout : Obj() {
    var priority: Int = 0
    var account: String? = null
    var numBits: Int = 0
    var cardNumberStartBit: Int = 0
    var cardNumberNumBits: Int = 0
}
