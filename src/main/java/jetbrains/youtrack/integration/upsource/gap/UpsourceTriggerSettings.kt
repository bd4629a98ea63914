/*
 * Ties the shared trigger settings type to the persistent Upsource trigger record, and
 * entityDelegate resolves that record for xdEntity.
 */
package jetbrains.youtrack.integration.upsource.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.youtrack.integration.gap.TriggerSettings
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceTriggerSettings

open class UpsourceTriggerSettings : TriggerSettings() {
    override val xdEntity: XdUpsourceTriggerSettings by entityDelegate()
}
