/*
 * Pull tests against a stub review server that serves data from a JSON file. The stub is started
 * once for the class and stopped after all tests. Each test creates a server and a processor
 * pointing at it, pulls or looks up commits, then checks the stored change versions and the
 * processor's hash, taxidermy flag, sync time and log. The last tests map a stored change back to
 * a DTO and a link, and resolve commit authors to users or to a no-user reason.
 */
package jetbrains.youtrack.integration.upsource

import jetbrains.charisma.persistent.HubUuidResolver
import jetbrains.charisma.persistent.hubUuidResolver
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.XdNoUserReason
import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.upsource.impl.UpsourcePullAction
import jetbrains.youtrack.integration.upsource.impl.UpsourcePullingActions
import jetbrains.youtrack.integration.upsource.impl.UpsourceService
import jetbrains.youtrack.integration.upsource.impl.UpsourceVcsUrlProvider
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceChangesProcessor
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceServer
import kotlinx.dnq.query.first
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import reviewserver.ReviewServer
import java.io.File

class PullTest {
    companion object {
        /**
         * Port 0 lets the system pick a free port, which review.port then reports.
         */
        val review = ReviewServer(File("stubs/data/review-server.json"), 0).start()

        @JvmStatic
        @AfterAll
        fun stop() = review.stop()
    }

    private val host = TestHost()
    private val service = host.bean(UpsourceService::class.java)

    /**
     * By default the processor reads the stub's "demo-repo" project, starts with taxidermy set and
     * has no saved hash. Passing a hash resumes from that revision.
     */
    private fun processor(key: String = "demo-repo", hash: String? = null, url: String = "http://localhost:${review.port}/") = transactional {
        val server = XdUpsourceServer.new(url, "svc")
        server to XdUpsourceChangesProcessor.new {
            project = XdProject.all().first()
            this.server = server
            upsourceHubResourceKey = key
            taxidermy = true
            this.hash = hash
        }
    }

    private fun versions() = transactional { XdVcsChange.all().toList().map { it.version } }

    @Test
    fun `background pull and server pull store the project's revisions once`() {
        val (server, processor) = processor()
        transactional { service.asyncPull(server, processor) }
        host.await()
        service.pull(server)
        // The mounted revision is stored under its version "mount-abc123".
        assertEquals(listOf("a1b2c3d4", "mount-abc123", "c3d4e5f6", "e5f6a7b8", "f6a7b8c9"), versions())
        transactional {
            assertEquals("f6a7b8c9", processor.hash)
            assertFalse(processor.taxidermy)
            assertTrue(processor.synchronizedAt > 0)
        }
    }

    @Test
    fun `pull goes on from the saved hash`() {
        // Starting after "e5f6a7b8", only the single later revision is stored.
        val (server, processor) = processor(hash = "e5f6a7b8")
        service.pull(server, processor)
        assertEquals(listOf("f6a7b8c9"), versions())
    }

    @Test
    fun `review-server error is logged on the processor and keeps hash and taxidermy`() {
        // The stub has no "missing-repo" project. Its error reaches the processor's log, nothing
        // is stored, and hash and taxidermy stay as they were.
        val (server, processor) = processor(key = "missing-repo", hash = "h0")
        service.pull(server, processor)
        assertEquals(emptyList<String>(), versions())
        transactional {
            assertEquals("h0", processor.hash)
            assertTrue(processor.taxidermy)
            assertTrue(processor.logLines.any { "Project missing-repo not found" in it })
        }
    }

    @Test
    fun `unreachable server gives no actions and no change`() {
        // A URL where the tests expect nothing to answer. Both action lookups and the
        // single-change lookup come back empty or null instead of throwing.
        val (server, processor) = processor(url = "http://localhost:1/")
        val actions = UpsourcePullingActions(service, server)
        assertTrue(actions.forProcessor(processor).isEmpty())
        assertNull(actions.forCommit("a1b2c3d4", processor))
        assertNull(service.tryFindChange(processor, "a1b2c3d4"))
    }

    @Test
    fun `find one change by hash`() {
        val (_, processor) = processor()
        // The found change takes its comment from the commit message. Its author does not resolve,
        // so it carries HUB_NULL_USER.
        val change = service.tryFindChange(processor, "c3d4e5f6")!!
        assertEquals("DEMO-3 applied in c3d4e5f6", change.comment)
        assertEquals(XdNoUserReason.HUB_NULL_USER, change.noUserReason)
        val mounted = service.tryFindChange(processor, "mount-abc123")!!
        // For a mounted revision, the change id and the version differ.
        assertEquals("abc123" to "mount-abc123", mounted.id to mounted.version)
        // An unknown hash gives null.
        assertNull(service.tryFindChange(processor, "0000000"))
    }

    @Test
    fun `stored change maps back to a DTO and a link`() {
        val (server, processor) = processor()
        service.pull(server, processor)
        transactional {
            val change = XdVcsChange.all().first()
            val dto = service.mapChange(change)
            assertEquals("a1b2c3d4" to "alice", dto.version to dto.user?.login)
            assertEquals("demo-repo/revision/a1b2c3d4", UpsourceVcsUrlProvider.relativeVcsURL(processor, change))
            change.version = "rev/1 2"
            assertEquals("demo-repo/revision/rev%2F1+2", UpsourceVcsUrlProvider.relativeVcsURL(processor, change))
            assertThrows<UnsupportedOperationException> { UpsourceVcsUrlProvider.relativePullRequestURL(processor, XdPullRequest.new()) }
        }
    }

    @Test
    fun `authors resolve to a user or the reason there is none`() {
        val action = object : UpsourcePullAction {
            override fun process() {}
        }
        transactional {
            assertEquals("alice", action.resolveUser("hub-alice").first?.login)
            assertEquals(null to XdNoUserReason.UPSOURCE_NO_USER, action.resolveUser("~guest"))
            assertEquals(null to XdNoUserReason.HUB_NULL_USER, action.resolveUser("hub-nobody"))
            assertEquals(null to XdNoUserReason.HUB_NULL_USER, action.resolveUser(null))
        }
        val resolver = hubUuidResolver
        hubUuidResolver = object : HubUuidResolver() {
            override fun resolveUser(hubUuid: String): XdUser? = throw IllegalStateException("hub down")
        }
        try {
            assertEquals(null to XdNoUserReason.HUB_ERROR_FORCE_SYNC, action.resolveUser("hub-alice"))
        } finally {
            hubUuidResolver = resolver
        }
    }
}
