// Stand-in for the host's bean registry over its Spring context, and the host's own beans.
package jetbrains.springframework.configuration.runtime

import jetbrains.youtrack.api.ring.HubAuthenticationClient
import jetbrains.youtrack.api.ring.RingAPI
import jetbrains.youtrack.api.ring.RingServiceDiscovery
import jetbrains.youtrack.integration.service.misc.RestClientCache
import jetbrains.youtrack.persistent.listeners.LocalXdListener
import kotlinx.dnq.XdStore
import org.springframework.context.ApplicationContext
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

object ServiceLocator {
    lateinit var context: ApplicationContext

    fun getBean(name: String): Any = context.getBean(name)

    fun <T> getBeansOfType(type: Class<T>): Collection<T> = context.getBeansOfType(type).values

    /** The host's context: its own beans and the plug-in's package; entity updates reach the listener beans. */
    fun start(vararg packages: String): AnnotationConfigApplicationContext {
        val context = AnnotationConfigApplicationContext()
        context.register(HostBeans::class.java)
        context.scan(*packages)
        this.context = context
        XdStore.updateListener = { old, current -> getBeansOfType(LocalXdListener::class.java).forEach { it.notifyUpdated(old, current) } }
        context.refresh()
        return context
    }
}

@Configuration(proxyBeanMethods = false)
open class HostBeans {
    @Bean("ringApi")
    open fun ringApi() = RingAPI()

    @Bean
    open fun ringServiceDiscovery(ringApi: RingAPI) = RingServiceDiscovery(ringApi)

    @Bean("hubAuthenticationClient")
    open fun hubAuthenticationClient(ringApi: RingAPI) = HubAuthenticationClient(ringApi)

    @Bean("restClientCache")
    open fun restClientCache() = RestClientCache()
}
