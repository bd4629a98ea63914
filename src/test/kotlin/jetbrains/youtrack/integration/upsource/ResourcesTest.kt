/*
 * Tests for the REST resources and the two scheduled jobs. They cover permission checks when
 * listing and updating servers and processors, and rescheduling on a cron change. They also cover
 * how the project resource picks and wraps processors, when the discovery job is scheduled, and
 * which servers the pull job reads. request() runs a block as a given user inside a transaction,
 * so the resources' permission checks see that user.
 */
package jetbrains.youtrack.integration.upsource

import jetbrains.charisma.persistent.asUser
import jetbrains.charisma.persistent.security.AccessDeniedException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.upsource.gap.ProjectUpsourceChangesProcessorsResource
import jetbrains.youtrack.integration.upsource.gap.UpsourceChangesProcessor
import jetbrains.youtrack.integration.upsource.gap.UpsourceChangesProcessorAware
import jetbrains.youtrack.integration.upsource.gap.UpsourceServer
import jetbrains.youtrack.integration.upsource.gap.UpsourceServersResource
import jetbrains.youtrack.integration.upsource.gap.UpsourceTriggerResource
import jetbrains.youtrack.integration.upsource.gap.UpsourceTriggerSettings
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceChangesProcessor
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceServer
import jetbrains.youtrack.integration.upsource.scheduling.UpsourceDiscoverServicesScheduling
import jetbrains.youtrack.integration.upsource.scheduling.UpsourcePullChangesScheduling
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.first
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import reviewserver.ReviewServer
import java.io.File

/**
 * A second processor type, used to show that the aware rejects processors that are not review
 * ones. It lets everyone see changes.
 */
class XdOtherProcessor(entity: Entity) : XdVcsChangeProcessor(entity) {
    companion object : XdNaturalEntityType<XdOtherProcessor>("OtherProcessor")

    override fun canSeeChanges(user: XdUser) = true
}

class ResourcesTest {
    private val host = TestHost()

    /**
     * A user holding exactly the given application permissions. With no arguments it holds none.
     */
    private fun user(vararg permissions: Permission) = transactional { XdUser.new { login = "u"; this.permissions = permissions.map { it.name }.toSet() } }

    private fun <T> request(user: XdUser, block: () -> T) = transactional { asUser(user, block) }

    private fun processor(server: XdUpsourceServer) = transactional {
        XdUpsourceChangesProcessor.new { project = XdProject.all().first(); this.server = server; upsourceHubResourceKey = "demo-repo" }
    }

    @Test
    fun `servers are listed to admin readers and project updaters, and updated with ADMIN_UPDATE_APP only`() {
        val server = transactional { XdUpsourceServer.new("http://localhost:1/", "svc") }
        val resource = UpsourceServersResource()
        for (reader in listOf(user(Permission.ADMIN_READ_APP), user(Permission.UPDATE_PROJECT))) {
            assertEquals(listOf("http://localhost:1/"), request(reader) { resource.list().map { (it as UpsourceServer).url } })
        }
        assertThrows<AccessDeniedException> { request(user()) { resource.list() } }
        val change = UpsourceServer().also { it.serviceId = "svc-2" }
        // The resource addresses the server by the id its type mapping gives the wrapped entity.
        val id = transactional { resource.typeMapping.wrap(server.entity).id!! }
        assertThrows<AccessDeniedException> { request(user(Permission.ADMIN_READ_APP)) { resource.update(id, change) } }
        request(user(Permission.ADMIN_UPDATE_APP)) { resource.update(id, change) }
        transactional { assertEquals("http://localhost:1/" to "svc-2", server.url to server.serviceId) }
    }

    @Test
    fun `a cron change reschedules both jobs, white space alone none`() {
        val jobs = listOf(host.bean(UpsourceDiscoverServicesScheduling::class.java), host.bean(UpsourcePullChangesScheduling::class.java))
        val resource = UpsourceTriggerResource()
        fun setCron(cron: String) = transactional { resource.update(UpsourceTriggerSettings().also { it.cronExpression = cron }) }
        setCron("0 */5 * * * *")
        // Both jobs are scheduled first, so a later cron change has something to reschedule.
        jobs.forEach { it.schedule() }
        setCron("0 0 * * * *")
        assertEquals("0 0 * * * *", transactional { resource.get().cronExpression })
        assertEquals(listOf("0 0 * * * *", "0 0 * * * *"), jobs.map { it.scheduledCron })
        setCron(" 0 0 * * * * ")
        assertEquals(listOf("0 0 * * * *", "0 0 * * * *"), jobs.map { it.scheduledCron })
    }

    @Test
    fun `the project resource lists the processors the aware matches and wraps`() {
        val server = transactional { XdUpsourceServer.new("http://localhost:1/", "svc") }
        val processor = processor(server)
        val other = transactional { XdOtherProcessor.new { project = XdProject.all().first() } }
        val aware = host.bean(UpsourceChangesProcessorAware::class.java)
        assertTrue(aware.match(processor))
        assertFalse(aware.match(other))
        val resource = host.bean(ProjectUpsourceChangesProcessorsResource::class.java)
        assertEquals("upsourceChangesProcessors", resource.path)
        transactional {
            val wrapped = resource.list().single() as UpsourceChangesProcessor
            assertEquals(listOf("demo-repo", "http://localhost:1/"), listOf(wrapped.upsourceHubResourceKey, wrapped.server?.url))
            assertEquals(processor, aware.wrap(processor).xdEntity)
        }
    }

    @Test
    fun `a processor update applies enabled and related projects, then pulls, with ADMIN_UPDATE_APP only`() {
        val processor = processor(transactional { XdUpsourceServer.new("http://localhost:1/", "svc") })
        val resource = host.bean(ProjectUpsourceChangesProcessorsResource::class.java)
        val id = transactional { resource.list().single().id!! }
        val change = UpsourceChangesProcessor().also { it.enabled = false; it.relatedProjects = listOf("DEMO") }
        assertThrows<AccessDeniedException> { request(user(Permission.ADMIN_READ_APP)) { resource.update(id, change) } }
        request(user(Permission.ADMIN_UPDATE_APP)) { resource.update(id, change) }
        host.await()
        transactional {
            assertFalse(processor.enabled)
            assertEquals(listOf("DEMO"), processor.relatedProjects.toList().map { it.shortName })
            assertTrue(processor.logLines.any { "scheduling async pulling" in it })
        }
    }

    @Test
    fun `the discovery job runs discovery and is not scheduled when hosted or with an embedded hub`() {
        val job = host.bean(UpsourceDiscoverServicesScheduling::class.java)
        job.run()
        assertEquals(1, transactional { XdUpsourceServer.all().toList().size })
        job.schedule()
        assertTrue(job.scheduledCron != null)
        // Each new TestHost closes the previous context and clears the store.
        for ((hosted, embeddedHub) in listOf(true to false, false to true)) {
            val other = TestHost(hosted = hosted, embeddedHub = embeddedHub).bean(UpsourceDiscoverServicesScheduling::class.java)
            other.schedule()
            assertNull(other.scheduledCron)
        }
    }

    @Test
    fun `the pull job pulls enabled servers only`() {
        val review = ReviewServer(File("stubs/data/review-server.json"), 0).start()
        try {
            val (on, off) = transactional {
                XdUpsourceServer.new("http://localhost:${review.port}/", "svc") to XdUpsourceServer.new("http://localhost:${review.port}", "svc").apply { enabled = false }
            }
            val processors = listOf(processor(on), processor(off))
            // Processors are enabled here, so the only difference left is the servers' enabled
            // flag.
            transactional { processors.forEach { it.isEnabled = true } }
            host.bean(UpsourcePullChangesScheduling::class.java).run()
            host.await()
            assertEquals(listOf("f6a7b8c9", null), transactional { processors.map { it.hash } })
        } finally {
            review.stop()
        }
    }
}
