/*
 * Pulls changes from review servers on a schedule. The cron expression is read from the stored
 * trigger settings, and each run calls process() on every server whose enabled and
 * nextFetchAllowed flags are both true.
 */
package jetbrains.youtrack.integration.upsource.scheduling

import jetbrains.youtrack.api.webr.LocalScoped
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.scheduling.LocalCronScheduling
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceServer
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceTriggerSettings
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Service

@Service
@LocalScoped
class UpsourcePullChangesScheduling : LocalCronScheduling() {

    /**
     * The settings are read inside a transaction of the transient store, because the expression is
     * held by a persistent entity.
     */
    override fun getCron(): String = DnqUtils.getTransientStore().transactional {
        XdUpsourceTriggerSettings.get().cronExpression
    }

    override fun execute() {
        // The sequence is lazy, so each server is checked just before it would be processed, and a
        // server that fails either check is skipped in this run.
        XdUpsourceServer.all().asSequence().filter { it.enabled && it.nextFetchAllowed }.forEach { it.process() }
    }
}
