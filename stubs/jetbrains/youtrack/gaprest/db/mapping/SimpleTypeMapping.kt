// Stand-in for the host's mapping of an entity type to its resource entity class.
package jetbrains.youtrack.gaprest.db.mapping

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntityType

class SimpleTypeMapping<T : DatabaseEntity>(@Suppress("UNUSED_PARAMETER") entityType: XdEntityType<*>, private val type: Class<T>) {
    fun wrap(entity: Entity): DatabaseEntity = XodusDatabase.wrap(type, entity)
}
