/*
 * A persistent entity that links a project to an Upsource project through a hub resource key, and
 * decides which users may see its changes. isAccessible lets service and system users through. For
 * anyone else it looks up the server's read-revisions permission id and the user's Ring id, then
 * checks whether that permission's accessible projects contain this project's Ring id or the
 * global project. canSeeChanges delegates to isAccessible, and logPrefix tags log lines with the
 * project, the Upsource project name and the resource key.
 */
package jetbrains.youtrack.integration.upsource.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.upsource.getRingAPI
import jetbrains.youtrack.integration.upsource.getUpsourceService
import jetbrains.charisma.ring.ringDataStore

import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

import mu.KLoggable
import mu.KLogger

@ApiDoc("\$ignore")
class XdUpsourceChangesProcessor(entity: Entity) : XdVcsChangeProcessor(entity) {

    /**
     * Newly created processors start out enabled.
     */
    override fun constructor() {
        enabled = true
    }

    companion object : XdNaturalEntityType<XdUpsourceChangesProcessor>("UpsourceChangesProcessor", LegacyStoreContainer), KLoggable {
        override val logger: KLogger = logger()
    }

    override fun canSeeChanges(user: XdUser) = isAccessible(user)

    override val logPrefix: String
        get() = "Upsource Integration [${project.shortName}<-$upsourceProjectName(${upsourceHubResourceKey})]: "

    var orphan by xdBooleanProp()

    var hash: String? by xdStringProp()

    var upsourceHubResourceKey by xdRequiredStringProp()
    var upsourceHubResourceId by xdStringProp()
    var upsourceProjectName: String? by xdStringProp()

    override fun isAccessible(user: XdUser): Boolean {
        if (user.isService || user.isSystem) {
            return true
        }

        // The cast throws unless server is an XdUpsourceServer.
        val server = server as XdUpsourceServer
        val readRevisionsPermissionId = getUpsourceService().getReadRevisionsPermissionId(server)
        // If either the permission id or the user's Ring id cannot be resolved, access is denied
        // instead of an exception being thrown.
        if (readRevisionsPermissionId == null) {
            logError("Failed to find id of a permission that defines if a user has access to an Upsource project")
            return false
        }
        val userRingId = ringDataStore.getUserRingId(user)

        if (userRingId == null) {
            logger.warn { "ring id is not specified for ${user.login}" }
            return false
        }

        val userPermissionsInGlobal = getRingAPI().permissionCache
                .user(userRingId, true)
                .withPermission(readRevisionsPermissionId)
        val projectsUserHasPermissionFor = userPermissionsInGlobal.accessibleProjects
        val globalProjectId = getRingAPI().projectDAO.global.id
        val projectRingId = ringDataStore.getProjectRingId(project)

        // Access is granted if the permission is held either in this project's Ring counterpart or
        // in the global project.
        return projectsUserHasPermissionFor.contains(projectRingId) || projectsUserHasPermissionFor.contains(globalProjectId)
    }
}
