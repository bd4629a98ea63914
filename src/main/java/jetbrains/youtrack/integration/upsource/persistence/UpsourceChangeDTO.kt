/*
 * Converts an UpsourceChange into the common VCS change record. It strips a leading "~" from the
 * author id and uses the text after the last hyphen of the change id as the shown id, while
 * keeping the full id as version. It then puts that shown id in place of any "${revision}"
 * placeholder in the commit comment.
 */
package jetbrains.youtrack.integration.upsource.persistence

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.upsource.impl.api.UpsourceChange

class UpsourceChangeDTO : CommonChangeDTO {

    companion object {
        /**
         * A null or blank author id is replaced by a fixed placeholder string, so the superclass
         * always receives a non-null author id.
         */
        private fun getTrimmedAuthorId(change: UpsourceChange): String {
            return change.authorId.let {
                when {
                    !it.isNullOrBlank() -> it.removePrefix("~")
                    else -> "\$dummy irrelevant stuff\$"
                }
            }
        }

        /**
         * Example: "repo-abc123" gives "abc123", and an id with no hyphen is returned unchanged.
         */
        fun removeMountPath(version: String): String {
            val index = version.lastIndexOf("-")
            return if (index >= 0) version.substring(index + 1) else version
        }
    }

    constructor() : super()

    constructor(issue: XdIssue?, user: XdUser?, noUserFoundReason: XdNoUserReason?,
                change: UpsourceChange, processor: XdUpsourceChangesProcessor) : super(issue, processor, user, noUserFoundReason, getTrimmedAuthorId(change)) {
        val actualId = removeMountPath(change.id)
        id = actualId
        version = change.id
        date = change.date
        files = -1
        // A null or blank comment becomes an empty string, so comment is never null.
        comment = change.comment.let {
            when {
                !it.isNullOrBlank() -> it.replace("\${revision}", actualId)
                else -> ""
            }
        }
    }
}
