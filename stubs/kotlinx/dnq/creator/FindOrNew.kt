// Stand-in for the entity store's find-or-create helper.
package kotlinx.dnq.creator

import kotlinx.dnq.StoredEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdStore
import kotlinx.dnq.query.asSequence

/** The first entity of the type whose values equal all those the template sets, else a new one made with it. */
fun <T : XdEntity> XdEntityType<T>.findOrNew(template: T.() -> Unit): T {
    val probe = wrap(XdStore.detached(entityType))
    probe.template()
    val values = (probe.entity as StoredEntity).detached!!
    return all().asSequence().firstOrNull { found -> values.all { (name, value) -> found.entity.getProperty(name) == value } } ?: new(template)
}
