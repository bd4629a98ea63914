/*
 * Exposes the single stored Upsource trigger settings entity at a REST path, handing its
 * underlying transient entity to the singleton resource.
 */
package jetbrains.youtrack.upsource.rest

import javax.ws.rs.Path

import jetbrains.exodus.database.TransientEntity
import jetbrains.youtrack.gaprest.YouTrackSingletonResource
import jetbrains.youtrack.upsource.persistence.XdUpsourceTriggerSettings

@Path("admin/integrations/upsourceTrigger")
class UpsourceTriggerResource : YouTrackSingletonResource<UpsourceTriggerSettings>(UpsourceTriggerSettings::class) {
    override fun getValue(): TransientEntity {
        return XdUpsourceTriggerSettings.get().entity as TransientEntity
    }
}
