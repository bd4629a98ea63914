// Stand-in for the host's resource of one stored entity.
package jetbrains.youtrack.gaprest

import jetbrains.exodus.database.TransientEntity
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlin.reflect.KClass

abstract class YouTrackSingletonResource<T : DatabaseEntity>(private val type: KClass<T>) {
    abstract val value: TransientEntity

    fun get(): T = XodusDatabase.wrap(type.java, value)

    fun update(that: Entity): T = get().also { it.updateFrom(that) }
}
