/*
 * Serves the single Upsource trigger settings record as a singleton REST resource typed as
 * UpsourceTriggerSettings.
 */
package jetbrains.youtrack.integration.upsource.gap

import javax.ws.rs.Path

import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.gaprest.YouTrackSingletonResource
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceTriggerSettings

@Path("admin/integrations/upsourceTrigger")
class UpsourceTriggerResource : YouTrackSingletonResource<UpsourceTriggerSettings>(UpsourceTriggerSettings::class) {
    /**
     * The entity is looked up again on each access, and the cast throws if it is not a
     * TransientEntity.
     */
    override val value: TransientEntity
        get() = XdUpsourceTriggerSettings.get().entity as TransientEntity
}
