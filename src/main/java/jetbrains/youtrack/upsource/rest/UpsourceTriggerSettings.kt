/*
 * REST representation of trigger settings that converts its backing entity into the
 * Upsource-specific trigger settings type.
 */
package jetbrains.youtrack.upsource.rest

import jetbrains.youtrack.integration.gaprest.TriggerSettings
import jetbrains.youtrack.upsource.persistence.XdUpsourceTriggerSettings

import kotlinx.dnq.toXd

open class UpsourceTriggerSettings() : TriggerSettings() {
    override fun getXdEntity(): XdUpsourceTriggerSettings = entity.toXd<XdUpsourceTriggerSettings>()
}
