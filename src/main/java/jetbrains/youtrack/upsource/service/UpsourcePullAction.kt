/*
 * Turns a commit pulled from the remote review service into a change DTO, with its author resolved
 * to a YouTrack user or to a reason why none was found. tryPrepare always returns true, so
 * implementers need no setup step. toDto passes the commit's author id to resolveUser and packs
 * the resulting pair together with the commit and the changes processor.
 */
package jetbrains.youtrack.upsource.service

import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.vcs.PullAction
import jetbrains.youtrack.upsource.persistence.UpsourceChangeDTO
import jetbrains.youtrack.upsource.persistence.XdUpsourceChangesProcessor
import jetbrains.youtrack.upsource.rest.UpsourceChange
import kotlinx.dnq.toXd

internal interface UpsourcePullAction : PullAction {
    override fun tryPrepare(): Boolean = true

    /**
     * Exactly one side of the pair is non-null: the user, or a reason explaining its absence. A
     * failing lookup is logged and reported as HUB_ERROR_FORCE_SYNC rather than thrown.
     */
    fun resolveUser(userId: String?): Pair<XdUser?, XdNoUserReason?> {
        // Author ids starting with "~" have no matching user
        return if (userId?.startsWith("~") == true) Pair(null, XdNoUserReason.UPSOURCE_NO_USER)
        else try {
            // A null result from the hub lookup becomes HUB_NULL_USER.
            hubUuidResolver.resolveUser(userId)?.let {
                Pair(it.toXd<XdUser>(), null)
            } ?: Pair(null, XdNoUserReason.HUB_NULL_USER)
        } catch (e: Exception) {
            UpsourceService.logger.warn(e) { "Error while forcibly syncing a user [$userId]" }
            Pair(null, XdNoUserReason.HUB_ERROR_FORCE_SYNC)
        }
    }

    fun toDto(changesProcessor: XdUpsourceChangesProcessor, commit: UpsourceChange): UpsourceChangeDTO {
        val (user, reason) = resolveUser(commit.authorId)
        // The first constructor argument is always null here.
        return UpsourceChangeDTO(
            null,
            user,
            reason,
            commit,
            changesProcessor
        )
    }
}
