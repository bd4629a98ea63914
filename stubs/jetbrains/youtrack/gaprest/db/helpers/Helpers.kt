// Stand-in for the host's resource link declarations: a link of the stored entity, as a resource entity.
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.SecurityFilter
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

class DirectedLink<T : DatabaseEntity>(private val type: KClass<T>) : ReadOnlyProperty<DatabaseEntity, T?> {
    private var filter: SecurityFilter<T> = SecurityFilter { _, _ -> true }

    fun filter(filter: SecurityFilter<T>) = apply { this.filter = filter }

    override fun getValue(thisRef: DatabaseEntity, property: KProperty<*>): T? =
        (thisRef.read(property.name) as Entity?)?.let { XodusDatabase.wrap(type.java, it) }?.takeIf { filter.accept(thisRef, it) }
}

fun <T : DatabaseEntity> directed(type: KClass<T>) = DirectedLink(type)
