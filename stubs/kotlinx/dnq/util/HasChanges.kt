// Stand-in for the entity store's change tracking: which properties the current transaction changed.
package kotlinx.dnq.util

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdStore
import kotlin.reflect.KProperty1

fun <T : XdEntity> T.hasChanges(property: KProperty1<T, *>): Boolean = property.name in XdStore.changes(entity)
