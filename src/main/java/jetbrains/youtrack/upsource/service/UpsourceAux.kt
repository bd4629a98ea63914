/*
 * Tracks whether a discovery is running with an atomic flag, so concurrent callers cannot both
 * start one. Each successful start must be followed by an end, or the flag stays set.
 */
package jetbrains.youtrack.upsource.service

import java.util.concurrent.atomic.AtomicBoolean

import jetbrains.youtrack.api.webr.LocalScoped

import org.springframework.stereotype.Service

@Service("upsourceAux")
@LocalScoped
class UpsourceAux() {

    private val discovering = AtomicBoolean()

    val isDiscovering: Boolean
        get() = discovering.get()

    // Returns false if a discovery is already in progress
    fun startDiscovery(): Boolean {
        return discovering.compareAndSet(false, true)
    }

    fun endDiscovery() {
        discovering.set(false)
    }
}
