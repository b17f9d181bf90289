// Stand-in for the host server's cred holder entity.
package z9.om.credholder

import javax.persistence.Entity
import z9.om.Obj

@Entity
class CredHolder : Obj()
