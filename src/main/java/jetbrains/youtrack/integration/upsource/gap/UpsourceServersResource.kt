/*
 * Exposes the stored Upsource server records as a REST collection, each wrapped by the
 * SimpleTypeMapping into an UpsourceServer. Reading needs app admin read or project update
 * permission, while changes need app admin update permission.
 */
package jetbrains.youtrack.integration.upsource.gap

import javax.ws.rs.Path

import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.mapping.SimpleTypeMapping
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceServer

@Path("admin/integrations/upsourceServers")
class UpsourceServersResource : XodusRootEntitySequenceResource(gapStoreProvider, SimpleTypeMapping(XdUpsourceServer, UpsourceServer::class.java)) {
    /**
     * Builds a lazy sequence over every stored server and wraps each one through the base class's
     * mapping, so callers get mapped entities rather than raw store records.
     */
    override val all: Sequence<DatabaseEntity>
        get() = XdUpsourceServer.all().entityIterable.asSequence().map { typeMapping.wrap(it) }

    override fun assertUpdateAccess() {
        loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP).assertAccess()
    }

    /**
     * Either permission is enough to read, so a user who can update a project can list servers
     * without app admin read rights.
     */
    override fun assertAccess() {
        (loggedInUser.hasPermission(Permission.ADMIN_READ_APP) || loggedInUser.hasPermission(Permission.UPDATE_PROJECT)).assertAccess()
    }
}
