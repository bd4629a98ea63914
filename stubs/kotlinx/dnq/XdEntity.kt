// Stand-in for the typed entity layer over the in-memory store: entities, entity types and their properties.
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class XdEntity(val entity: Entity) {
    /** Runs once when the entity is made through its type's new. */
    open fun constructor() {}

    val isNew: Boolean get() = XdStore.isNew(entity)

    open fun delete() = XdStore.delete(entity)

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity

    override fun hashCode() = entity.hashCode()
}

abstract class XdEntityType<out T : XdEntity>(val entityType: String) {
    @Suppress("UNCHECKED_CAST")
    val entityClass: Class<out T> get() = javaClass.enclosingClass as Class<out T>

    init {
        XdStore.register(this)
    }

    fun wrap(entity: Entity): T = entityClass.getConstructor(Entity::class.java).newInstance(entity)

    fun all(): XdQuery<T> = XdQuery { XdStore.all(entityClass) }

    fun new(init: T.() -> Unit = {}): T {
        val entity = wrap(XdStore.create(entityType))
        entity.constructor()
        entity.init()
        return entity
    }
}

open class XdNaturalEntityType<out T : XdEntity>(entityType: String, @Suppress("UNUSED_PARAMETER") storeContainer: Any? = null) : XdEntityType<T>(entityType)

class XdProperty<V>(private val default: V) : ReadWriteProperty<XdEntity, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): V = (thisRef.entity.getProperty(property.name) ?: default) as V

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: V) = thisRef.entity.setProperty(property.name, value)
}

fun xdStringProp() = XdProperty<String?>(null)

/**
 * An unset value reads here as an empty string and nothing checks it at flush, whereas the library
 * rejects a required property left unset.
 */
fun xdRequiredStringProp() = XdProperty("")

fun xdBooleanProp() = XdProperty(false)

fun xdLongProp() = XdProperty(0L)

class XdLink<V : XdEntity?> : ReadWriteProperty<XdEntity, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): V =
        (thisRef.entity.getProperty(property.name) as Entity?)?.takeIf { XdStore.exists(it) }?.let { XdStore.wrap(it) } as V

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: V) = thisRef.entity.setProperty(property.name, value?.entity)
}

@Suppress("UNUSED_PARAMETER")
fun <T : XdEntity> xdLink0_1(type: XdEntityType<T>) = XdLink<T?>()

/**
 * An unset link reads as null here despite the non-null type and nothing checks it at flush,
 * whereas the library rejects a required link left unset.
 */
@Suppress("UNUSED_PARAMETER")
fun <T : XdEntity> xdLink1(type: XdEntityType<T>) = XdLink<T>()

@Suppress("UNUSED_PARAMETER")
fun <T : XdEntity> xdLink0_N(type: XdEntityType<T>) = ReadOnlyProperty<XdEntity, XdMutableQuery<T>> { thisRef, property ->
    XdMutableQuery(thisRef.entity, property.name)
}
