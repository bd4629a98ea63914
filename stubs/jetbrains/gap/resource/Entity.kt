// Stand-in for the host's resource entities: bound to a stored entity, or holding the values a client sent.
package jetbrains.gap.resource

import kotlin.reflect.KMutableProperty1

fun interface SecurityFilter<in V> {
    fun accept(owner: Entity, value: V): Boolean
}

abstract class Entity {
    /** The values of an entity that is not bound to a stored one: those a client sent. */
    internal val sent = HashMap<String, Any?>()

    val securityFilter = SecurityFilter<Any?> { _, _ -> true }

    open fun updateFrom(that: Entity) {}

    open fun canUpdate(): Boolean = true

    fun isSent(name: String) = name in sent
}

/** Copies a property from the sent entity when the client sent it. */
@Suppress("UNCHECKED_CAST")
fun <E : Entity, V> E.apply(that: Entity, property: KMutableProperty1<in E, V>) {
    if (that.isSent(property.name)) property.set(this, property.get(that as E))
}
