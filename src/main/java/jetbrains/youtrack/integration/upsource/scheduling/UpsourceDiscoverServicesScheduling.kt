/*
 * Runs periodic discovery through the local cron framework. The cron expression comes from the
 * stored trigger settings, read inside a transient-store transaction. Each run calls the discovery
 * service. A run is skipped while the Upsource service reports itself disabled. Scheduling happens
 * only on non-hosted installations without an embedded Hub.
 */
package jetbrains.youtrack.integration.upsource.scheduling

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.scheduling.LocalCronScheduling
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceTriggerSettings
import jetbrains.youtrack.integration.upsource.impl.UpsourceDiscoveryService
import jetbrains.youtrack.integration.upsource.impl.UpsourceService

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
@LocalScoped
class UpsourceDiscoverServicesScheduling : LocalCronScheduling() {

    @Autowired
    lateinit var service: UpsourceService

    @Autowired
    lateinit var discoveryService: UpsourceDiscoveryService

    override fun getCron(): String {
        // Reads the expression in its own transaction, passing the query-cancelling policy when a
        // provider exists and null otherwise.
        return DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
            XdUpsourceTriggerSettings.get().cronExpression
        }
    }

    override fun execute() {
        discoveryService.discover()
    }

    override fun shouldExecute(): Boolean {
        return service.isEnabled
    }

    // Discovery runs only on standalone installations without an embedded Hub
    override fun shouldSchedule(): Boolean {
        return !ConfigurationUtil.isYoutrackHosted() && !ringConfig.hasEmbeddedHub()
    }
}
