// Stand-in for the host's user resolver, notification settings and project resource type.
package jetbrains.charisma.persistent

import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

/** Finds the tracker user bound to a hub user id. */
open class HubUuidResolver {
    open fun resolveUser(hubUuid: String): XdUser? = XdUser.filter { it.ringId eq hubUuid }.firstOrNull()
}

var hubUuidResolver = HubUuidResolver()

val xdNotificationsConfig = XdNotificationsConfig(System.getProperty("tracker.baseUrl", "http://localhost:8080/"))

/** A tracker project as a resource entity. */
class Project : DatabaseEntity()
