/*
 * Tests for discovery, which builds server and processor records from the review service and the
 * resources of hub projects. On each later run, discovery updates the existing records in place.
 * It deletes or marks orphan the records whose service or resource has gone. It is skipped when
 * the hub is off, a run is already active, or the hub lookup fails. Each helper runs in its own
 * transaction, so the records checked afterwards are committed. discover() then waits for the
 * host's executor, so work the run queued has finished before the asserts. The last two tests
 * cover who may see a processor's changes and which permission id is used for that check.
 */
package jetbrains.youtrack.integration.upsource

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.Resource
import jetbrains.youtrack.api.ring.RingServiceDiscovery
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.upsource.impl.UpsourceAux
import jetbrains.youtrack.integration.upsource.impl.UpsourceDiscoveryService
import jetbrains.youtrack.integration.upsource.impl.UpsourceService
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceChangesProcessor
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceServer
import kotlinx.dnq.query.first
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DiscoveryTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh TestHost with an empty
     * store and a new context.
     */
    private val host = TestHost()
    private val discovery = host.bean(UpsourceDiscoveryService::class.java)
    private val aux = host.bean(UpsourceAux::class.java)

    /**
     * Returns discovery's message, which the tests compare. It then waits for the background work
     * queued by the run.
     */
    private fun discover() = transactional { discovery.discover() }.also { host.await() }

    /**
     * Url and serviceId pairs, so the server list can be compared as plain values.
     */
    private fun servers() = transactional { XdUpsourceServer.all().toList().map { it.url to it.serviceId } }

    private fun processors() = transactional { XdUpsourceChangesProcessor.all().toList() }

    /**
     * Attaches a change to the processor. That decides whether a processor that loses its service
     * or resource is deleted or kept.
     */
    private fun changeOf(processor: XdUpsourceChangesProcessor) = transactional { XdVcsChange.new { version = "v1" }.processors.add(processor) }

    /**
     * Makes a server that discovery did not create, standing for a record left from an earlier
     * setup.
     */
    private fun server(url: String, serviceId: String) = transactional { XdUpsourceServer.new(url, serviceId) }

    @Test
    fun `discovery makes a server and a processor per project resource, and keeps their flags later`() {
        host.ringApi.projectDAO.add(host.hubProject)
        assertEquals("", discover())
        assertEquals(listOf("http://localhost:1/" to "svc"), servers())
        val processor = processors().single()
        transactional {
            assertEquals(listOf("DEMO", "demo-repo", "res-demo", "Demo repository"),
                listOf(processor.project.shortName, processor.upsourceHubResourceKey, processor.upsourceHubResourceId, processor.upsourceProjectName))
            // New processors start enabled and with taxidermy set.
            assertTrue(processor.isEnabled && processor.taxidermy)
            processor.isEnabled = false
        }
        // Replaces the resource but keeps the key, so only the id and name differ on the next run.
        host.hubProject.resources[0] = Resource("res-2", "demo-repo", "Renamed", host.service)
        discover()
        transactional {
            assertEquals(listOf(processor), processors())
            assertEquals("res-2" to "Renamed", processor.upsourceHubResourceId to processor.upsourceProjectName)
            assertFalse(processor.isEnabled)
        }
    }

    @Test
    fun `a server is found by url, else by its one service id match`() {
        server("http://old/", "svc")
        discover()
        assertEquals(listOf("http://localhost:1/" to "svc"), servers())
        server("http://other/", "svc")
        transactional { XdUpsourceServer.new("http://third/", "svc") }
        transactional { XdUpsourceServer.all().first().url = "http://first/" }
        discover()
        assertEquals(4, servers().size)
    }

    @Test
    fun `a server whose service is gone goes when it has no processors, else only its processors without changes go`() {
        host.ringApi.projectDAO.add(host.hubProject)
        discover()
        val kept = processors().single()
        changeOf(kept)
        // A second processor on the same server whose key matches no resource and which has no
        // changes.
        transactional { XdUpsourceChangesProcessor.new { project = XdProject.all().first(); server = kept.server; upsourceHubResourceKey = "spare" } }
        server("http://lonely/", "gone")
        host.ringApi.serviceDAO.remove("svc")
        discover()
        assertEquals(listOf("http://localhost:1/" to "svc"), servers())
        assertEquals(listOf(kept), processors())
    }

    @Test
    fun `a processor whose resource is gone goes when it has no changes, else it is marked orphan`() {
        host.hubProject.resources += Resource("res-other", "other-repo", "Other repository", host.service)
        host.ringApi.projectDAO.add(host.hubProject)
        discover()
        val (withChange, without) = processors()
        changeOf(withChange)
        host.hubProject.resources.clear()
        discover()
        assertEquals(listOf(withChange), processors())
        transactional {
            assertTrue(withChange.orphan)
            // The stored state message is compared with the message key as it stands.
            assertEquals("UpsourceServer.No_corresponding_Upsource_project_found", withChange.stateMessage)
        }
        assertFalse(without in processors())
    }

    @Test
    fun `discovery is skipped when the hub is off, one is running, or the hub lookup fails`() {
        ringConfig.isEnabled = false
        assertEquals("", discover())
        ringConfig.isEnabled = true
        // Holding the guard stands for a discovery that is already running. endDiscovery releases
        // it for the next case.
        assertTrue(aux.startDiscovery())
        assertEquals("", discover())
        aux.endDiscovery()
        val failing = object : RingServiceDiscovery(host.ringApi) {
            override fun allByType(type: String): List<Service> = throw IllegalStateException("hub down")
        }
        // Builds the service directly around a hub lookup that throws, instead of using the
        // context's bean.
        assertEquals("", transactional { UpsourceDiscoveryService(failing, host.bean(UpsourceService::class.java)).discover() })
        assertEquals(emptyList<Pair<String, String>>(), servers())
        assertFalse(aux.isDiscovering())
    }

    @Test
    fun `a project whose hub project is gone is skipped, and a failure gives the localized message and releases the guard`() {
        host.ringApi.projectDAO.add(host.hubProject)
        discover()
        val processor = processors().single()
        host.ringApi.projectDAO.remove(host.hubProject)
        // Lets any work started by the project-removal event finish before discovering.
        host.await()
        assertEquals("", discover())
        assertEquals(listOf(processor), processors())
        transactional { assertFalse(processor.orphan) }
        val failing = object : UpsourceDiscoveryService(RingServiceDiscovery(host.ringApi), host.bean(UpsourceService::class.java)) {
            override fun allResources(project: XdProject): Iterable<Resource>? = throw NullPointerException()
        }
        val message = transactional { failing.discover() }
        assertEquals("UpsourceServer.Something_went_wrong_when_discovering_Upsource_servers_and_projects_NullPointerException", message)
        assertFalse(aux.isDiscovering())
    }

    @Test
    fun `who may see a processor's changes`() {
        host.ringApi.projectDAO.add(host.hubProject)
        // alice can read in the demo project, bob can read globally, and carol holds only the edit
        // permission.
        host.ringApi.permissionCache.grant("hub-alice", "perm-read", "hub-demo")
        host.ringApi.permissionCache.grant("hub-bob", "perm-read", "global")
        host.ringApi.permissionCache.grant("hub-carol", "perm-edit", "hub-demo")
        discover()
        val processor = processors().single()
        transactional {
            fun user(ringId: String?, service: Boolean = false, system: Boolean = false) = XdUser.new { login = "u"; this.ringId = ringId; isService = service; isSystem = system }
            // The expected values follow the user list in order: service, system, alice, bob,
            // carol, a user without ringId.
            assertEquals(listOf(true, true, true, true, false, false),
                listOf(user(null, service = true), user(null, system = true), user("hub-alice"), user("hub-bob"), user("hub-carol"), user(null))
                    .map { processor.canSeeChanges(it) })
        }
        // Registers "svc" again with no permissions. The permission-id lookup then fails, access
        // is denied and the processor logs the failure.
        host.ringApi.serviceDAO.add(Service("svc", "Upsource", "http://localhost:1/", emptyList()))
        transactional {
            assertFalse(processor.isAccessible(XdUser.all().toList().first { it.ringId == "hub-alice" }))
            assertTrue(processor.logLines.any { "Failed to find id of a permission" in it })
        }
    }

    @Test
    fun `the code read permission is preferred over the obsolete project edit one`() {
        val service = host.bean(UpsourceService::class.java)
        val server = server("http://localhost:1/", "svc")
        fun permissionId(vararg permissions: Permission): String? {
            // Each call registers "svc" again with just these permissions before the lookup.
            host.ringApi.serviceDAO.add(Service("svc", "Upsource", "http://localhost:1/", permissions.toList()))
            return transactional { service.getReadRevisionsPermissionId(server) }
        }
        val edit = Permission("perm-edit", "jetbrains.upsource.permission.project.edit")
        val read = Permission("perm-read", "jetbrains.upsource.project.code.read")
        assertEquals("perm-read", permissionId(read, edit))
        assertEquals("perm-read", permissionId(edit, Permission("x", null), read))
        assertEquals("perm-edit", permissionId(edit))
        ringConfig.isEnabled = false
        assertNull(permissionId(read))
    }
}
