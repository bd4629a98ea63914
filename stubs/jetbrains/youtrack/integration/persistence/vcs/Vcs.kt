// Stand-in for the host's stored VCS changes and pull requests.
package jetbrains.youtrack.integration.persistence.vcs

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

class XdVcsChange(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdVcsChange>("VcsChange")

    var changeId by xdStringProp()
    var version by xdStringProp()
    var date by xdLongProp()
    var text by xdStringProp()
    var userName by xdStringProp()
    var user by xdLink0_1(XdUser)
    var noUserReason by xdStringProp()
    var files by xdLongProp()
    val processors by xdLink0_N(XdVcsChangeProcessor)
}

class XdPullRequest(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPullRequest>("PullRequest")
}
