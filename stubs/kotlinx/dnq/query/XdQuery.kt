// Stand-in for the entity store's queries: lazily evaluated sequences of typed entities.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdStore

open class XdQuery<out T : XdEntity>(private val source: () -> Sequence<Entity>) {
    val entityIterable: Iterable<Entity> get() = source().toList()
}

/** A to-many link of one entity, kept as a set of entities in one of its properties. */
class XdMutableQuery<T : XdEntity>(private val owner: Entity, private val name: String) : XdQuery<T>({ links(owner, name).asSequence().filter { XdStore.exists(it) } }) {
    fun add(entity: T) = owner.setProperty(name, links(owner, name) + entity.entity)

    fun clear() = owner.setProperty(name, emptySet<Entity>())
}

@Suppress("UNCHECKED_CAST")
private fun links(owner: Entity, name: String) = owner.getProperty(name) as Set<Entity>? ?: emptySet()

object FilteringContext {
    infix fun <V> V?.eq(value: V?): Boolean = this == value

    infix fun <T : XdEntity> XdQuery<T>.contains(entity: T): Boolean = entity.entity in entityIterable
}

@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entityIterable.asSequence().map { XdStore.wrap(it) as T }

/**
 * The clause runs here as a plain Kotlin predicate on each entity in memory, whereas the library
 * turns the clause's property checks, such as eq, into a store query.
 */
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> Boolean): XdQuery<T> =
    XdQuery { asSequence().filter { FilteringContext.clause(it) }.map { it.entity } }

fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> Boolean): XdQuery<T> = all().filter(clause)

fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()

fun <T : XdEntity> XdQuery<T>.first(): T = asSequence().first()

fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = asSequence().firstOrNull()

fun <T : XdEntity> XdQuery<T>.size(): Int = entityIterable.count()

val <T : XdEntity> XdQuery<T>.isNotEmpty: Boolean get() = entityIterable.any()
