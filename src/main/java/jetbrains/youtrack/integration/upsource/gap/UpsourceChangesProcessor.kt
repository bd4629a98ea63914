/*
 * Wraps a stored XdUpsourceChangesProcessor as a REST entity that exposes its server and Upsource
 * Hub identifiers. updateFrom copies the enabled flag and related projects from an incoming
 * entity, then starts an asynchronous pull from the server through the Upsource service.
 */
package jetbrains.youtrack.integration.upsource.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.charisma.persistent.getLoggedInUser
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.integration.gap.ChangesProcessor
import jetbrains.youtrack.integration.upsource.getUpsourceService
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceChangesProcessor
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceServer

open class UpsourceChangesProcessor : ChangesProcessor() {

    override val xdEntity: XdUpsourceChangesProcessor by entityDelegate<XdUpsourceChangesProcessor>()

    /**
     * The server link bypasses security filtering; the Hub resource id and project name below pass
     * through securityFilter, while upsourceHubResourceKey does not.
     */
    override val server: UpsourceServer? by directed(UpsourceServer::class).filter(noopSecurityFilter<UpsourceServer>())

    val upsourceHubResourceKey: String? by string()

    val upsourceHubResourceId: String? by string().filter(securityFilter)

    val upsourceProjectName: String? by string().filter(securityFilter)

    override fun updateFrom(that: Entity) {
        apply(that, ChangesProcessor::enabled)
        updateRelatedProjects(that)
        updateProgress(that) {
            // The stored server is cast to XdUpsourceServer, so a server of any other type makes
            // this throw.
            getUpsourceService().asyncPull(xdEntity.server as XdUpsourceServer, xdEntity)
        }
    }

    /**
     * Only users holding ADMIN_UPDATE_APP may update.
     */
    override fun canUpdate(): Boolean = getLoggedInUser().hasPermission(Permission.ADMIN_UPDATE_APP)
}
