/*
 * Tests for the REST client, run against the stub review server and against a JDK HttpServer. That
 * server gives every request one fixed answer and records the request headers in seen. They cover
 * the version probe, project listing, paging through revisions, single commit lookup, the headers
 * sent, error answers and timeout limits.
 */
package jetbrains.youtrack.integration.upsource

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.youtrack.config.centralManager
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.upsource.impl.UpsourceService
import jetbrains.youtrack.integration.upsource.impl.api.UpsourceException
import jetbrains.youtrack.integration.upsource.impl.api.UpsourceRest
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import reviewserver.ReviewServer
import java.io.File
import java.net.InetSocketAddress

class RestClientTest {
    private val host = TestHost()
    /**
     * Headers of every request the fixed-answer servers received, appended by their handler.
     */
    private val seen = mutableListOf<Headers>()

    /**
     * Builds the client directly with the given connect and read timeouts, using the host's
     * manager, hub client and notification settings.
     */
    private fun rest(url: String, connect: Int = 60, read: Int = 60) =
        UpsourceRest(url, connect, read, null, centralManager, getHubAuthenticationClient(), xdNotificationsConfig)

    /** A server giving every request the same answer. */
    private fun answering(code: Int, body: String) = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        // Records the headers, sends the status with the exact body length, then writes the body.
        createContext("/") { exchange ->
            seen += exchange.requestHeaders
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @Test
    fun `client probes the version, lists projects, pages revisions and finds one commit`() {
        val review = ReviewServer(File("stubs/data/review-server.json"), 0).start()
        try {
            val client = transactional { host.bean(UpsourceService::class.java).client(XdUpsourceServer.new("http://localhost:${review.port}", "svc")) }
            client.test()
            assertEquals(listOf("demo-repo", "other-repo"), client.projects.map { it.projectId })
            // The first page holds two revisions. The returned hash is where the next call starts.
            val (page, hash) = client.getChanges("demo-repo", null, listOf("DEMO-"))
            assertEquals(listOf("a1b2c3d4", "mount-abc123"), page.map { it.id })
            assertEquals(listOf("c3d4e5f6", "e5f6a7b8"), client.getChanges("demo-repo", hash, listOf("DEMO-")).first.map { it.id })
            assertEquals("hub-bob", client.getCommit("other-repo", "1b2c3d4e")?.authorId)
            assertNull(client.getCommit("missing-repo", "1b2c3d4e"))
        } finally {
            review.stop()
        }
    }

    @Test
    fun `each request carries the hub service token and the user agent`() {
        // The version call's answer has bare fields, not a result wrapper.
        val server = answering(200, """{"server": "1.0"}""")
        try {
            rest("http://localhost:${server.address.port}/").test()
            // test() makes exactly one request, so seen holds one header set.
            assertEquals("Bearer tracker-service-token", seen.single().getFirst("Authorization"))
            assertEquals("Issue tracker/1.0 (build #1). Base URL: http://localhost:8080/", seen.single().getFirst("User-Agent"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `an error wins over a result, and an answer with neither or a failed status throws`() {
        for ((code, body, message) in listOf(
            Triple(200, """{"result": {"revision": []}, "error": "broken"}""", "broken"),
            Triple(200, "{}", "Unexpected response format: neither result no error provided"),
            Triple(500, "{}", "Upsource returns 500"))) {
            val server = answering(code, body)
            try {
                val e = assertThrows<Exception> { rest("http://localhost:${server.address.port}/").getChanges("p", null, emptyList()) }
                assertEquals(message, e.message)
                if (message == "broken") assertEquals(UpsourceException::class, e::class)
            } finally {
                server.stop(0)
            }
        }
    }

    @Test
    fun `timeouts outside 1 to 300 seconds become 300`() {
        fun timeouts(connect: Int, read: Int) = rest("http://localhost:1/", connect, read).let { client ->
            listOf("socketTimeOut", "readTimeOut").map { UpsourceRest::class.java.getDeclaredField(it).apply { isAccessible = true }.get(client) }
        }
        assertEquals(listOf(300, 300), timeouts(0, 301))
        assertEquals(listOf(1, 300), timeouts(1, 300))
    }
}
