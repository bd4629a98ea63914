// Stand-in for the host's VCS change DTO and the service that stores changes.
package jetbrains.youtrack.integration.service.vcs

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

open class CommonChangeDTO {
    var issue: XdIssue? = null
    var processor: XdVcsChangeProcessor? = null
    var user: XdUser? = null
    var noUserReason: XdNoUserReason? = null

    /** The author as the VCS names it. */
    var userName: String? = null
    var id: String? = null
    var version: String? = null
    var date: Long = 0
    var files: Int = 0
    var comment: String? = null

    constructor()

    constructor(issue: XdIssue?, processor: XdVcsChangeProcessor, user: XdUser?, noUserReason: XdNoUserReason?, userName: String) {
        this.issue = issue
        this.processor = processor
        this.user = user
        this.noUserReason = noUserReason
        this.userName = userName
    }
}

object VcsChangesService {
    /** Stores one change per DTO, linked to the processor; a version stored before is only linked. */
    fun processChanges(processor: XdVcsChangeProcessor, changes: Sequence<CommonChangeDTO>) {
        for (dto in changes) {
            val change = XdVcsChange.filter { it.version eq dto.version }.firstOrNull() ?: XdVcsChange.new {
                changeId = dto.id
                version = dto.version
                date = dto.date
                text = dto.comment
                userName = dto.userName
                user = dto.user
                noUserReason = dto.noUserReason?.name
                files = dto.files.toLong()
            }
            change.processors.add(processor)
        }
    }
}

val vcsChangesService = VcsChangesService
