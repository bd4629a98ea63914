// Stand-in for the host's resource property declarations: a property read from and written to the stored entity by name.
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.SecurityFilter
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ValueProperty<V> : ReadWriteProperty<Entity, V?> {
    private var filter: SecurityFilter<V?> = SecurityFilter { _, _ -> true }

    fun filter(filter: SecurityFilter<V?>) = apply { this.filter = filter }

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Entity, property: KProperty<*>): V? {
        val value = (thisRef as DatabaseEntity).read(property.name) as V?
        return if (filter.accept(thisRef, value)) value else null
    }

    override fun setValue(thisRef: Entity, property: KProperty<*>, value: V?) = (thisRef as DatabaseEntity).write(property.name, value)
}

fun string() = ValueProperty<String>()

fun boolean() = ValueProperty<Boolean>()
