package jetbrains.youtrack.integration.upsource.impl

import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.service.pulling.PullAction
import jetbrains.youtrack.integration.service.vcsLogger
import jetbrains.youtrack.integration.upsource.impl.api.UpsourceChange
import jetbrains.youtrack.integration.upsource.persistence.UpsourceChangeDTO
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceChangesProcessor

interface UpsourcePullAction : PullAction {

    fun tryPrepare(): Boolean = true

    /**
     * Returns either a user or a reason, never both. Ids starting with "~" are skipped, and a null
     * or unresolved id gives HUB_NULL_USER.
     */
    fun resolveUser(userId: String?): Pair<XdUser?, XdNoUserReason?> =
        if (userId != null && userId.startsWith("~")) {
            // we ignore Upsource users in such format (for example, ~guest)
            Pair(null, XdNoUserReason.UPSOURCE_NO_USER)
        } else try {
            if (userId != null) {
                // try to resolve user with Hub
                // Hub may sync a user from a remote VCS if incoming VCS user can't be resolved with Hub
                hubUuidResolver.resolveUser(userId)?.let { Pair(it, null) } ?: Pair(null, XdNoUserReason.HUB_NULL_USER)
            } else Pair(null, XdNoUserReason.HUB_NULL_USER)
        } catch (e: Exception) {
            // A resolver failure is logged and becomes HUB_ERROR_FORCE_SYNC instead of
            // propagating, so one bad author does not fail the whole pull.
            vcsLogger.warn(e) { "Error while forcibly syncing a user [$userId]" }
            Pair(null, XdNoUserReason.HUB_ERROR_FORCE_SYNC)
        }

    fun toDto(changesProcessor: XdUpsourceChangesProcessor, commit: UpsourceChange): UpsourceChangeDTO {
        val resolvedUser = resolveUser(commit.authorId)
        return UpsourceChangeDTO(
                null,
                resolvedUser.first,
                resolvedUser.second,
                commit,
                changesProcessor
        )
    }
}
