/*
 * Exposes top-level properties that look up named beans through ServiceLocator on every read and
 * cast them to their declared types, giving non-injected code access to the Upsource service, REST
 * client cache, Hub authentication client, auxiliary service and Ring API.
 */
package jetbrains.youtrack.upsource

import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.ring.HubAuthenticationClient
import jetbrains.youtrack.api.ring.RingAPI
import jetbrains.youtrack.integration.misc.RestClientCache
import jetbrains.youtrack.upsource.service.UpsourceAux
import jetbrains.youtrack.upsource.service.UpsourceService

val upsourceService: UpsourceService
    get() = ServiceLocator.getBean("upsourceService") as UpsourceService

val restClientCache: RestClientCache
    get() = ServiceLocator.getBean("restClientCache") as RestClientCache

val hubAuthenticationClient: HubAuthenticationClient
    get() = ServiceLocator.getBean("hubAuthenticationClient") as HubAuthenticationClient

val upsourceAux: UpsourceAux
    get() = ServiceLocator.getBean("upsourceAux") as UpsourceAux

/**
 * The bean name is "ringApi", which differs in case from the property name. A bean of another type
 * makes the `as` cast throw ClassCastException at the call site.
 */
val ringAPI: RingAPI
    get() = ServiceLocator.getBean("ringApi") as RingAPI
