// Stand-in for the host server's object model helpers.
package z9.meta

import org.hibernate.Hibernate

object ObjectModel {
    // Casts an entity that may be a Hibernate proxy to the class of the object behind it.
    fun <T> proxySafeCast(obj: Any?, cls: Class<T>): T? = obj?.let { cls.cast(Hibernate.unproxy(it)) }
}
