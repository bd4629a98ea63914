/*
 * Converts an Upsource change into the common VCS change DTO, tied to an issue, a processor and an
 * optional user or a reason why no user was found.
 */
package jetbrains.youtrack.upsource.persistence

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.upsource.rest.UpsourceChange

class UpsourceChangeDTO : CommonChangeDTO {

    @Suppress("unused")
    constructor()

    /**
     * id is the revision with its mount path stripped, while version keeps the full change id.
     * files is set to -1.
     */
    constructor(
            issue: XdIssue?,
            user: XdUser?,
            noUserFoundReason: XdNoUserReason?,
            change: UpsourceChange,
            processor: XdUpsourceChangesProcessor): super(
            issue,
            processor,
            user,
            noUserFoundReason,
            getTrimmedAuthorId(change)) {

        val actualId = removeMountPath(change.id)
        id = actualId
        version = change.id
        date = change.date
        files = -1
        // A null or blank comment becomes an empty string. Otherwise every literal ${revision} is
        // replaced with the stripped id.
        comment = change.comment?.let {
            if (it.isBlank()) ""
            else {
                it.replace("\${revision}", actualId)
            }
        } ?: ""
    }

    companion object {

        /**
         * A null or blank author id yields one fixed literal. Otherwise one leading tilde is
         * removed, so "~jdoe" becomes "jdoe".
         */
        private fun getTrimmedAuthorId(change: UpsourceChange) =
                change.authorId?.let {
                    if (it.isBlank()) "\$dummy irrelevant stuff\$"
                    else it.removePrefix("~")
                } ?: "\$dummy irrelevant stuff\$"

        /**
         * Keeps only the text after the last dash. For example, "repo-abc123" gives "abc123", and
         * "a-b-c" gives "c". Input with no dash is returned unchanged, and input with a trailing
         * dash gives an empty string.
         */
        fun removeMountPath(version: String): String {
            val mountPointSeparator = "-"
            val lastDashIndex = version.lastIndexOf(mountPointSeparator)
            return if (lastDashIndex >= 0) {
                version.substring(lastDashIndex + 1, version.length)
            } else version
        }
    }
}
