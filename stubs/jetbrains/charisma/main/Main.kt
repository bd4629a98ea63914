// Stand-in for the host's configuration switches and the resource layer's entity helpers.
package jetbrains.charisma.main

import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.gap.resource.SecurityFilter
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdStore
import kotlin.properties.ReadOnlyProperty

object ConfigurationUtil {
    var hosted = false
    var testMode = false

    fun isYoutrackHosted() = hosted

    fun isTestMode() = testMode
}

object GapStoreProvider

val gapStoreProvider = GapStoreProvider

/** The typed entity of the stored entity a resource entity is bound to. */
@Suppress("UNCHECKED_CAST")
fun <T : XdEntity> entityDelegate() = ReadOnlyProperty<DatabaseEntity, T> { thisRef, _ -> XdStore.wrap(thisRef.entity!!) as T }

fun <T> noopSecurityFilter() = SecurityFilter<T> { _, _ -> true }
