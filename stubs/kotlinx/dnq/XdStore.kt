// Stand-in for the entity store: a small in-memory store with per-thread transactions, written from the plug-in's calls.
package kotlinx.dnq

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * An entity handle. A handle of the store reads and writes through the thread's transaction; a
 * detached one (a template or an old-values snapshot) keeps its own values.
 */
class StoredEntity internal constructor(val id: Long, override val type: String,
                                        internal val detached: MutableMap<String, Any?>? = null,
                                        internal val detachedChanges: Set<String> = emptySet()) : TransientEntity {
    override fun getProperty(name: String): Any? = detached?.get(name) ?: XdStore.read(this, name)

    override fun setProperty(name: String, value: Any?) {
        if (detached != null) detached[name] = value else XdStore.write(this, name, value)
    }

    override fun equals(other: Any?) = other is StoredEntity && other.id == id && other.detached == null && detached == null

    override fun hashCode() = id.hashCode()

    override fun toString() = "$type[$id]"
}

object XdStore {
    private class Stored(val type: String, val values: Map<String, Any?>, val version: Long = 0)

    /** Another transaction committed a change of an entity this one changed; the transaction is run again. */
    private class ConflictException : RuntimeException()

    private class Transaction {
        val values = HashMap<Long, MutableMap<String, Any?>>()
        val changed = LinkedHashMap<Long, MutableSet<String>>()
        val created = LinkedHashMap<Long, String>()
        val deleted = LinkedHashSet<Long>()

        /** The committed version of each entity when this transaction first touched it. */
        val seen = HashMap<Long, Long?>()
    }

    private const val MAX_TRIES = 10
    private val nextId = AtomicLong()
    private val committed = ConcurrentHashMap<Long, Stored>()
    private val current = ThreadLocal<Transaction?>()
    private val types = ConcurrentHashMap<String, XdEntityType<*>>()

    /** Called at the end of a transaction (and at flush) for each updated entity, with its old and current values. */
    @Volatile
    var updateListener: ((old: XdEntity, current: XdEntity) -> Unit)? = null

    internal fun register(type: XdEntityType<*>) {
        types[type.entityType] = type
    }

    fun wrap(entity: Entity): XdEntity = types.getValue(entity.type).wrap(entity)

    fun <T> transactional(block: () -> T): T {
        if (current.get() != null) return block()
        repeat(MAX_TRIES - 1) {
            try {
                return run(block)
            } catch (e: ConflictException) {
                // run again over the committed values
            }
        }
        return run(block)
    }

    private fun <T> run(block: () -> T): T {
        val txn = Transaction()
        current.set(txn)
        try {
            val result = block()
            commit(txn)
            return result
        } finally {
            current.remove()
        }
    }

    fun flush() {
        current.get()?.let { commit(it) }
    }

    private fun txn() = current.get() ?: throw IllegalStateException("No transaction on this thread")

    internal fun read(entity: StoredEntity, name: String): Any? {
        current.get()?.seen?.computeIfAbsent(entity.id) { committed[it]?.version }
        val own = current.get()?.values?.get(entity.id)
        if (own != null && own.containsKey(name)) return own[name]
        return committed[entity.id]?.values?.get(name)
    }

    internal fun write(entity: StoredEntity, name: String, value: Any?) {
        val txn = txn()
        txn.seen.computeIfAbsent(entity.id) { committed[it]?.version }
        txn.values.getOrPut(entity.id) { HashMap() }[name] = value
        txn.changed.getOrPut(entity.id) { LinkedHashSet() } += name
    }

    internal fun create(type: String): StoredEntity {
        val entity = StoredEntity(nextId.incrementAndGet(), type)
        txn().created[entity.id] = type
        return entity
    }

    internal fun delete(entity: Entity) {
        txn().deleted += (entity as StoredEntity).id
    }

    fun exists(entity: Entity): Boolean {
        val id = (entity as StoredEntity).id
        val txn = current.get()
        return txn?.deleted?.contains(id) != true && (committed.containsKey(id) || txn?.created?.containsKey(id) == true)
    }

    internal fun isNew(entity: Entity) = current.get()?.created?.containsKey((entity as StoredEntity).id) == true

    internal fun changes(entity: Entity): Set<String> = (entity as StoredEntity).let {
        if (it.detached != null) it.detachedChanges else current.get()?.changed?.get(it.id) ?: emptySet()
    }

    /** Every entity, committed or made in this thread's transaction, whose type is the given class or a subclass. */
    internal fun all(entityClass: Class<*>): Sequence<Entity> {
        val txn = current.get()
        val ids = committed.keys.toSortedSet()
        txn?.created?.keys?.let { ids += it }
        return ids.asSequence().filter { txn?.deleted?.contains(it) != true }.mapNotNull { id ->
            val type = committed[id]?.type ?: txn?.created?.get(id)
            if (type != null && types[type]?.let { entityClass.isAssignableFrom(it.entityClass) } == true) StoredEntity(id, type) else null
        }
    }

    private fun commit(txn: Transaction) {
        val listener = updateListener
        if (listener != null) {
            for ((id, names) in txn.changed) {
                val stored = committed[id] ?: continue
                if (id in txn.deleted || names.isEmpty()) continue
                val old = StoredEntity(id, stored.type, HashMap(stored.values), HashSet(names))
                listener(wrap(old), wrap(StoredEntity(id, stored.type)))
            }
        }
        // Only the check and the write of a commit hold this; transactions themselves run side by side.
        synchronized(committed) {
            if (txn.changed.keys.any { it !in txn.created && committed[it]?.version != txn.seen[it] }) throw ConflictException()
            apply(txn)
        }
    }

    private fun apply(txn: Transaction) {
        for ((id, type) in txn.created) {
            if (id !in txn.deleted) committed[id] = Stored(type, txn.values[id] ?: emptyMap())
        }
        for ((id, names) in txn.changed) {
            if (id in txn.created || id in txn.deleted) continue
            val values = txn.values.getValue(id)
            committed.computeIfPresent(id) { _, stored -> Stored(stored.type, stored.values + names.associateWith { values[it] }, stored.version + 1) }
        }
        txn.deleted.forEach { committed.remove(it) }
        txn.values.clear()
        txn.changed.clear()
        txn.created.clear()
        txn.deleted.clear()
        txn.seen.clear()
    }

    /** Forgets every stored entity, as a host starting on an empty database. */
    fun clear() = committed.clear()

    internal fun detached(type: String) = StoredEntity(0, type, HashMap())
}
