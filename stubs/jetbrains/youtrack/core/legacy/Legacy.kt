// Stand-in for the host's transaction helpers over the in-memory entity store.
package jetbrains.youtrack.core.legacy

import kotlinx.dnq.XdStore

object LegacyStoreContainer

/** Joins the thread's transaction or opens one; a throw rolls the new one back. */
fun <T> transactional(block: () -> T): T = XdStore.transactional(block)

/** Writes the transaction's changes so far to the store and keeps the transaction open. */
fun flush() = XdStore.flush()

object QueryCancellingPolicyProvider {
    val queryCancellingPolicy: Any? = null
}

val queryCancellingPolicyProvider: QueryCancellingPolicyProvider? = QueryCancellingPolicyProvider
