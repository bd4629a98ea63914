// Stand-in for the host's access to the transient store: its transactions over the in-memory entity store.
package jetbrains.teamsys.dnq.runtime.util

import kotlinx.dnq.XdStore

object DnqUtils {
    fun getTransientStore() = TransientStore
}

object TransientStore {
    fun <T> transactional(@Suppress("UNUSED_PARAMETER") queryCancellingPolicy: Any? = null, block: () -> T): T = XdStore.transactional(block)
}
