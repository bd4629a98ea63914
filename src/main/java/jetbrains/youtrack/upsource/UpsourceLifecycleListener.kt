/*
 * Subscribes to Hub project changes at application start and starts asynchronous Upsource
 * discovery on every project add, remove or update event. start registers this object as a project
 * DAO listener only when Ring is enabled, the instance is not hosted and the Hub is not embedded.
 * Otherwise no events arrive, and this class never triggers discovery.
 */
package jetbrains.youtrack.upsource

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.dao.api.Listener
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter
import jetbrains.youtrack.api.ring.RingAPI
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.upsource.service.UpsourceDiscoveryService
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
class UpsourceLifecycleListener : AppLifecycleListenerAdapter(), Listener<Project> {

    @Autowired
    lateinit var upsourceDiscoveryService: UpsourceDiscoveryService

    override fun start() {
        val transientStore = DnqUtils.getTransientStore()
        // The configuration checks run inside a transient-store transaction. It uses the query
        // cancelling policy when a provider exists and null otherwise.
        transientStore.transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
            if (ringConfig.isEnabled &&
                    !ConfigurationUtil.isYoutrackHosted() &&
                    !ringConfig.hasEmbeddedHub()) {
                ringAPI.getProjectDAO().addListener(this)
            }
        }
    }

    override fun added(event: Event) = triggerDiscovery()
    override fun removed(event: Event) = triggerDiscovery()
    override fun updated(event: Event) = triggerDiscovery()

    /**
     * Each event calls discoverAsync without waiting for its result, so a burst of project events
     * starts one discovery per event.
     */
    private fun triggerDiscovery() {
        upsourceDiscoveryService.discoverAsync()
    }

    /**
     * This private lookup shadows the top-level ringAPI getter and uses the same bean name.
     */
    private val ringAPI: RingAPI
        get() = ServiceLocator.getBean("ringApi") as RingAPI
}
