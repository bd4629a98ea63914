/*
 * Re-runs Upsource discovery whenever the Ring projects change. At application start, the listener
 * registers itself on the Ring project DAO. After that, every added, removed or updated project
 * event calls discoverAsync on the injected UpsourceDiscoveryService without waiting for the
 * result.
 */
package jetbrains.youtrack.integration.upsource

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.dao.api.Listener
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter
import jetbrains.youtrack.api.ring.RingAPI
import jetbrains.youtrack.config.getRingConfig
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.upsource.impl.UpsourceDiscoveryService

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
open class UpsourceLifecycleListener : AppLifecycleListenerAdapter(), Listener<Project> {
    @Autowired
    lateinit var upsourceDiscoveryService: UpsourceDiscoveryService

    /**
     * Looked up on every access rather than injected.
     */
    private val ringAPI: RingAPI get() = ServiceLocator.getBean("ringApi") as RingAPI

    override fun start() {
        transactional {
            // Registers only when Ring is enabled, the instance is not hosted and Hub is not
            // embedded; in any other setup no project event ever triggers discovery. The
            // configuration checks and registration run inside transactional.
            if (getRingConfig().isEnabled && !ConfigurationUtil.isYoutrackHosted() && !getRingConfig().hasEmbeddedHub()) {
                ringAPI.projectDAO.addListener(this@UpsourceLifecycleListener)
            }
        }
    }

    override fun added(event: Event) {
        triggerDiscovery()
    }

    override fun removed(event: Event) {
        triggerDiscovery()
    }

    override fun updated(event: Event) {
        triggerDiscovery()
    }

    private fun triggerDiscovery() {
        upsourceDiscoveryService.discoverAsync()
    }
}
