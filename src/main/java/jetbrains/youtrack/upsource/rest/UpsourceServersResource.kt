/*
 * REST resource that lists stored Upsource server entities, each mapped to the UpsourceServer
 * representation through a simple type mapping. Reading requires app-admin read or project update
 * permission, while updating requires app-admin update permission.
 */
package jetbrains.youtrack.upsource.rest

import javax.ws.rs.Path

import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.charisma.persistent.security.hasPermission
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.mapping.SimpleTypeMapping
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.upsource.persistence.XdUpsourceServer

import kotlin.sequences.Sequence

@Path("admin/integrations/upsourceServers")
class UpsourceServersResource : XodusRootEntitySequenceResource<DatabaseEntity, XdUpsourceServer>(gapStoreProvider, SimpleTypeMapping(XdUpsourceServer, UpsourceServer::class.java)) {

    override fun getAll(): Sequence<DatabaseEntity> {
        // Wraps every stored server lazily as a sequence, so each entity is mapped only when the
        // sequence is consumed.
        return XdUpsourceServer.all().entityIterable.asSequence().map { typeMapping.wrap(it) }
    }

    override fun assertUpdateAccess() {
        loggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP).assertAccess()
    }

    /**
     * Either permission is enough, and the combined result is asserted once.
     */
    override fun assertAccess() {
        (loggedInUser.hasPermission(Permission.ADMIN_READ_APP) || loggedInUser.hasPermission(Permission.UPDATE_PROJECT)).assertAccess()
    }

}
