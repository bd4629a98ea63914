/*
 * Stores a VCS change processor bound to an Upsource project, with its Hub resource key and id,
 * project name, hash and orphan flag. It builds change links from the resource key. It decides
 * visibility through Hub permissions: the user needs the read-revisions permission in the Ring
 * project of this processor's project or in the global project.
 */
package jetbrains.youtrack.upsource.persistence

import java.net.URLEncoder
import jetbrains.exodus.entitystore.Entity
import jetbrains.charisma.ring.ringDataStore
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.upsource.ringAPI
import jetbrains.youtrack.upsource.upsourceService
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import mu.KLogger
import mu.KLoggable

@Suppress("unused")
class XdUpsourceChangesProcessor(entity: Entity) : XdVcsChangeProcessor(entity) {

    /**
     * New processors start enabled.
     */
    override fun constructor() {
        enabled = true
    }

    companion object : XdNaturalEntityType<XdUpsourceChangesProcessor>("UpsourceChangesProcessor", LegacyStoreContainer),
            KLoggable {
        override val logger: KLogger = logger()
    }

    var orphan: Boolean by xdBooleanProp()
    var hash: String? by xdStringProp()
    var upsourceHubResourceKey by xdRequiredStringProp()
    var upsourceHubResourceId by xdStringProp()
    var upsourceProjectName by xdStringProp()

    /**
     * The change version is URL-encoded as UTF-8 and appended after "/revision/" to the stored
     * resource key. For example, "a b" becomes "a+b".
     */
    override fun getChangeUrl(changeDto: CommonChangeDTO): String {
        return "$upsourceHubResourceKey/revision/${URLEncoder.encode(changeDto.version, "UTF-8")}"
    }

    /**
     * Seeing changes uses exactly the same permission check as access.
     */
    override fun canSeeChanges(user: XdUser) = this.isAccessible(user)

    override fun isAccessible(user: XdUser): Boolean {
        // The server must be an XdUpsourceServer, or the cast throws. When no permission id is
        // found, an error is logged and access is denied.
        val permissionId = upsourceService.getReadRevisionsPermissionId(this.server as XdUpsourceServer) ?: run {
            logError("Failed to find id of a permission that defines if a user has access to an Upsource project")
            return false
        }

        // Users without a Ring id are denied, with a warning naming their login.
        val userRingId = ringDataStore.getUserRingId(user.entity) ?: run {
            logger.warn { "ring id is not specified for ${user.login}" }
            return false
        }

        val userPermissionsCache = ringAPI.permissionCache.user(userRingId, true)
        val accessibleProjectIds =
                userPermissionsCache.withPermission(permissionId).accessibleProjects
        val globalProjectId = ringAPI.projectDAO.global.id
        val ringProjectId = ringDataStore.getProjectRingId(project.entity)
        // Access is granted when the accessible project ids contain either this project's Ring id
        // or the global project id. Permission granted globally therefore covers every project.
        return accessibleProjectIds.contains(ringProjectId) || accessibleProjectIds.contains(globalProjectId)
    }
}
