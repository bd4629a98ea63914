/*
 * Top-level accessors that fetch Upsource integration services from ServiceLocator by bean name
 * and cast them to their types. Each call performs a fresh lookup, so code outside injection, such
 * as UpsourceChangesProcessor.updateFrom, can reach these services.
 */
package jetbrains.youtrack.integration.upsource

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.HubAuthenticationClient
import jetbrains.youtrack.api.ring.RingAPI
import jetbrains.youtrack.integration.service.misc.RestClientCache
import jetbrains.youtrack.integration.upsource.impl.UpsourceAux
import jetbrains.youtrack.integration.upsource.impl.UpsourceService

fun getUpsourceService(): UpsourceService {
    // If the bean under this name has another type, the cast throws ClassCastException at call
    // time.
    return ServiceLocator.getBean("upsourceService") as UpsourceService
}

fun getRestClientCache(): RestClientCache {
    return ServiceLocator.getBean("restClientCache") as RestClientCache
}

fun getHubAuthenticationClient(): HubAuthenticationClient {
    return ServiceLocator.getBean("hubAuthenticationClient") as HubAuthenticationClient
}

fun getUpsourceAux(): UpsourceAux {
    return ServiceLocator.getBean("upsourceAux") as UpsourceAux
}

fun getRingAPI(): RingAPI {
    return ServiceLocator.getBean("ringApi") as RingAPI
}
