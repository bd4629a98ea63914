// Stand-in for the host's root resource of a list of stored entities: listing and updating with its access checks.
package jetbrains.youtrack.gaprest.db.resource

import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.mapping.SimpleTypeMapping

abstract class XodusRootEntitySequenceResource(@Suppress("UNUSED_PARAMETER") storeProvider: Any, val typeMapping: SimpleTypeMapping<*>) {
    abstract val all: Sequence<DatabaseEntity>

    open fun assertAccess() {}

    open fun assertUpdateAccess() {}

    fun list(): List<DatabaseEntity> {
        assertAccess()
        return all.toList()
    }

    fun update(id: String, that: Entity): DatabaseEntity {
        assertUpdateAccess()
        return all.first { it.id == id }.also { it.updateFrom(that) }
    }
}
