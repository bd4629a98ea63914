// Stand-in for the host's VCS integration services: the pooling service base, URL providers, common helpers.
package jetbrains.youtrack.integration.service

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsServer
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import kotlinx.dnq.XdEntityType
import mu.KLogging
import mu.KotlinLogging

val vcsLogger = KotlinLogging.logger("vcs")

abstract class AbstractVcsService {
    companion object : KLogging()
}

abstract class AbstractVcsUrlProvider<P : XdVcsChangeProcessor> {
    abstract fun relativeVcsURL(processor: P, vcsItem: XdVcsChange): String

    abstract fun relativePullRequestURL(processor: P, vcsItem: XdPullRequest): String
}

abstract class VcsPoolingService<S : XdVcsServer, P : XdVcsChangeProcessor> : AbstractVcsService() {
    abstract val entityType: XdEntityType<P>
    abstract val urlProvider: AbstractVcsUrlProvider<P>

    /** Whether the integration's cron jobs run. */
    var isEnabled = true

    abstract fun tryFindChange(processor: P, hash: String): CommonChangeDTO?
    abstract fun mapChange(change: XdVcsChange): CommonChangeDTO
    abstract fun asyncPull(server: S, processors: Collection<P>)
    abstract fun asyncPull(server: S, processor: P)
    abstract fun pull(server: S)
    abstract fun pull(server: S, processor: P)

    /** Runs one processor's pull on behalf of the given user; a failure is logged on the processor. */
    fun executeProcessing(processor: P, @Suppress("UNUSED_PARAMETER") user: Any, rethrow: Boolean, action: () -> Unit) {
        try {
            action()
        } catch (e: Exception) {
            transactional { processor.logException(e, "Processing failed", true, true) }
            if (rethrow) throw e
        }
    }

    /** Fills a DTO from a stored change. */
    fun tweakChangeDto(change: XdVcsChange, dto: CommonChangeDTO) {
        dto.id = change.changeId
        dto.version = change.version
        dto.date = change.date
        dto.comment = change.text
        dto.files = change.files.toInt()
        dto.userName = change.userName
        dto.user = change.user
        dto.noUserReason = change.noUserReason?.let { XdNoUserReason.valueOf(it) }
    }
}

fun XdVcsChangeProcessor.setStateMessage(message: String?) {
    stateMessage = message
}

object VcsCommonService {
    fun setSynchronizedAt(processor: XdVcsChangeProcessor) {
        processor.synchronizedAt = System.currentTimeMillis()
    }
}

val vcsCommonService = VcsCommonService
