/*
 * Reacts to updates of the Upsource trigger settings entity by rescheduling background jobs when
 * the cron expression really changes. If that property is among the entity's pending changes and
 * the old and new values differ after trimming, it writes the new value to the security log and
 * the regular log, then reschedules service discovery and change pulling.
 */
package jetbrains.youtrack.integration.upsource.persistence.listeners

import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.youtrack.core.KSecurityLogging
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceTriggerSettings
import jetbrains.youtrack.integration.upsource.scheduling.UpsourceDiscoverServicesScheduling
import jetbrains.youtrack.integration.upsource.scheduling.UpsourcePullChangesScheduling
import jetbrains.youtrack.persistent.listeners.LocalXdListener
import kotlinx.dnq.util.hasChanges
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
@LocalScoped
class UpsourceTriggerSettingsListener : LocalXdListener<XdUpsourceTriggerSettings>() {

    companion object : KSecurityLogging()

    @Autowired
    lateinit var upsourceDiscoverServicesScheduling : UpsourceDiscoverServicesScheduling

    @Autowired
    lateinit var upsourcePullChangesScheduling : UpsourcePullChangesScheduling

    /**
     * A pure whitespace edit, such as adding a trailing space, passes the first check but fails
     * the trimmed comparison, so nothing is logged or rescheduled.
     */
    override fun updatedSync(old: XdUpsourceTriggerSettings, current: XdUpsourceTriggerSettings) {
        if (old.hasChanges(XdUpsourceTriggerSettings::cronExpression)) {
            val oldValue = old.cronExpression
            val newValue = current.cronExpression
            if (oldValue.trim() != newValue.trim()) {
                securityLogger.info { "Upsource cron expression changed to: $newValue" }
                logger.info { "[Settings] Upsource cron expression changed to:  $newValue" }
                // Discovery is rescheduled before change pulling.
                upsourceDiscoverServicesScheduling.reschedule()
                upsourcePullChangesScheduling.reschedule()
            }
        }
    }
}
