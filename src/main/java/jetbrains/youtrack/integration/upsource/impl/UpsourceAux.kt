/*
 * Keeps an atomic flag that marks whether a discovery is running, so only one caller at a time can
 * start one.
 */
package jetbrains.youtrack.integration.upsource.impl

import java.util.concurrent.atomic.AtomicBoolean

import jetbrains.youtrack.api.webr.LocalScoped

import org.springframework.stereotype.Service

@Service(value = "upsourceAux")
@LocalScoped
class UpsourceAux {

    private val discovering = AtomicBoolean()

    fun isDiscovering(): Boolean {
        return discovering.get()
    }

    /**
     * Returns true only to the caller that moves the flag from false to true; all others get false
     * until endDiscovery clears it.
     */
    fun startDiscovery(): Boolean {
        return discovering.compareAndSet(false, true)
    }

    fun endDiscovery() {
        discovering.set(false)
    }
}
