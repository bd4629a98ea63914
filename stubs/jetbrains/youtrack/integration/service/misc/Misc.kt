// Stand-in for the host's REST client cache and its localized error messages.
package jetbrains.youtrack.integration.service.misc

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.integration.persistence.XdVcsServer
import java.util.concurrent.ConcurrentHashMap

/** One client per server, made anew when the server says so. */
class RestClientCache {
    private val clients = ConcurrentHashMap<Entity, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(server: XdVcsServer, create: () -> T): T {
        if (server.shouldResetClient()) clients.remove(server.entity)
        return clients.computeIfAbsent(server.entity) { create() } as T
    }
}

class LocalizationObject(val localizedMessage: String)

fun createLocalizationObject(e: Throwable) = LocalizationObject(e.localizedMessage ?: e.javaClass.simpleName)
