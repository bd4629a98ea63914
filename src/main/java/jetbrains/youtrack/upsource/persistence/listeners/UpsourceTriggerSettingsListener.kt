/*
 * Runs synchronously when Upsource trigger settings are updated. If the cron expression really
 * changed, it writes to the security log and the ordinary log. It then reschedules the
 * service-discovery job and the change-pulling job, in that order. Both schedulers are injected by
 * Spring.
 */
package jetbrains.youtrack.upsource.persistence.listeners

import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.KSecurityLogging
import jetbrains.youtrack.persistent.listeners.LocalXdListener
import jetbrains.youtrack.upsource.persistence.XdUpsourceTriggerSettings
import jetbrains.youtrack.upsource.scheduling.UpsourceDiscoverServicesScheduling
import jetbrains.youtrack.upsource.scheduling.UpsourcePullChangesScheduling
import kotlinx.dnq.util.hasChanges
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@LocalScoped
class UpsourceTriggerSettingsListener : LocalXdListener<XdUpsourceTriggerSettings>() {
    companion object : KSecurityLogging()

    @Autowired
    lateinit var upsourceDiscoverServicesScheduling: UpsourceDiscoverServicesScheduling

    @Autowired
    lateinit var upsourcePullChangesScheduling: UpsourcePullChangesScheduling

    override fun updatedSync(old: XdUpsourceTriggerSettings, current: XdUpsourceTriggerSettings) {
        if (old.hasChanges(XdUpsourceTriggerSettings::cronExpression)) {
            val oldValue = old.cronExpression
            val newValue = current.cronExpression
            // Values are compared after trimming, so changing "0 0 * * * ?" to " 0 0 * * * ? "
            // logs nothing and keeps both current schedules.
            if (oldValue.trim() != newValue.trim()) {
                securityLogger.info { "Upsource cron expression changed to: $newValue" }
                logger.info { "[Settings] Upsource cron expression changed to:  $newValue" }
                upsourceDiscoverServicesScheduling.reschedule()
                upsourcePullChangesScheduling.reschedule()
            }
        }
    }
}
