// Stand-in for the host's store of hub ids of tracker users and projects.
package jetbrains.charisma.ring

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser

object RingDataStore {
    fun getUserRingId(user: XdUser): String? = user.ringId

    fun getProjectRingId(project: XdProject): String? = project.ringId
}

val ringDataStore = RingDataStore
