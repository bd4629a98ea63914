// Stand-in for the host's resource entities over the entity store.
package jetbrains.youtrack.gaprest.db

import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.Entity as GapEntity
import kotlinx.dnq.StoredEntity

open class DatabaseEntity : GapEntity() {
    /** The stored entity this one is bound to; null for values a client sent. */
    var entity: Entity? = null

    val id: String? get() = (entity as StoredEntity?)?.id?.toString()

    fun read(name: String): Any? = entity?.getProperty(name) ?: sent[name]

    fun write(name: String, value: Any?) {
        entity?.setProperty(name, value) ?: sent.put(name, value)
    }
}

object XodusDatabase {
    fun <T : DatabaseEntity> wrap(type: Class<T>, entity: Entity): T = type.getDeclaredConstructor().newInstance().also { it.entity = entity }
}
