/*
 * Upsource trigger settings entity that adds no fields to XdTriggerSettings and is registered
 * under the type name UpsourceTriggerSettings.
 */
package jetbrains.youtrack.integration.upsource.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.integration.persistence.XdTriggerSettings
import jetbrains.youtrack.integration.persistence.XdTriggerSettingsType

class XdUpsourceTriggerSettings(entity: Entity) : XdTriggerSettings(entity) {
    companion object : XdTriggerSettingsType<XdUpsourceTriggerSettings>("UpsourceTriggerSettings")
}
