// Stand-in for the code-review server: a small HTTP server on localhost answering the plug-in's JSON calls from a data file.
package reviewserver

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import mu.KotlinLogging
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Answers JSON calls over HTTP on localhost from a data file that start parses once, then binds a
 * server running on a two-thread daemon pool; stop closes both. Each request goes through handle,
 * which checks only that an Authorization header is present, routes on method and path to a method
 * that builds the reply map, and sends that map as JSON. An unknown route gives 404, an
 * unparseable body gives 400, and any other exception gives 500. Revision lists are cut into
 * pages, and the last revision id returned is the cursor for the next page.
 */
private val logger = KotlinLogging.logger {}

/**
 * Serves the projects and revisions of [dataFile] (read once, at [start]).
 * Revision lists are cut into pages of at most [pageSize] revisions; the returned `hash` is the cursor for the next page.
 */
class ReviewServer(private val dataFile: File, port: Int, private val pageSize: Int = 2) {
    private val requestedPort = port
    private val mapper = ObjectMapper()
    private var projects: List<JsonNode> = emptyList()
    private var version = ""
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The bound port once started (the requested one before). */
    val port: Int get() = server?.address?.port ?: requestedPort

    fun start(): ReviewServer {
        val data = mapper.readTree(dataFile)
        version = data.path("version").asText()
        projects = data.path("projects").toList()
        val pool = Executors.newFixedThreadPool(2) { Thread(it, "review-server").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress("localhost", requestedPort), 0)
        http.createContext("/") { handle(it) }
        http.executor = pool
        http.start()
        executor = pool
        server = http
        logger.info { "Review server stand-in started on port $port with ${projects.size} projects" }
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(exchange: HttpExchange) {
        try {
            if (exchange.requestHeaders.getFirst("Authorization") == null) return send(exchange, 401, null)
            val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
            if (route == "GET /~rpc/version") return send(exchange, 200, mapOf("server" to version))
            val call: ((JsonNode) -> Map<String, Any?>)? = when (route) {
                "POST /~rpc/getAllProjects" -> { _ -> allProjects() }
                "POST /~rpc/getRevisionsListFiltered" -> ::revisionsFiltered
                "POST /~rpc/findCommits" -> ::findCommits
                else -> null
            }
            if (call == null) return send(exchange, 404, null)
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = try {
                if (text.isBlank()) mapper.createObjectNode() else mapper.readTree(text)
            } catch (e: JsonProcessingException) {
                return send(exchange, 400, null)
            }
            send(exchange, 200, call(body))
        } catch (e: Exception) {
            logger.error(e) { "Review server stand-in failed on ${exchange.requestURI}" }
            send(exchange, 500, null)
        } finally {
            exchange.close()
        }
    }

    private fun send(exchange: HttpExchange, code: Int, body: Any?) {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1)
            return
        }
        val bytes = mapper.writeValueAsBytes(body)
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun allProjects(): Map<String, Any?> = result(
        "project" to projects.map {
            mapOf("projectId" to it.path("projectId").asText(), "projectName" to it.path("projectName").asText())
        }
    )

    private fun revisionsFiltered(body: JsonNode): Map<String, Any?> {
        val projectId = body.text("projectId")
        val project = project(projectId) ?: return notFound(projectId)
        val hash = body.text("hash")
        val substrings = body.path("messageSubstring").takeIf { it.isArray }?.map { it.asText() }.orEmpty()
        val revisions = project.path("revisions").toList()
        // indexOfFirst gives -1 when the hash is empty or unknown, so the page then starts at the beginning.
        val start = revisions.indexOfFirst { it.text("revisionId") == hash } + 1
        val page = revisions.drop(start)
            .filter { rev -> substrings.isEmpty() || substrings.any { rev.text("revisionCommitMessage").contains(it) } }
            .take(pageSize)
        val cursor = page.lastOrNull()?.text("revisionId") ?: hash.takeIf { it.isNotEmpty() }
        val answer = linkedMapOf<String, Any?>("revision" to page.map { revision(it) })
        if (cursor != null) answer["hash"] = cursor
        return mapOf("result" to answer)
    }

    private fun findCommits(body: JsonNode): Map<String, Any?> {
        val found = body.path("commits").map { pattern ->
            val projectId = pattern.text("projectId")
            val project = project(projectId) ?: return notFound(projectId)
            val revisionId = pattern.text("revisionId")
            val matches = project.path("revisions").filter { it.text("revisionId") == revisionId }
            mapOf("commits" to matches.map { mapOf("revision" to revision(it)) })
        }
        return result("commits" to found)
    }

    private fun revision(rev: JsonNode): Map<String, Any?> {
        val answer = linkedMapOf<String, Any?>(
            "revisionId" to rev.text("revisionId"),
            "revisionDate" to rev.path("revisionDate").asLong(),
            "revisionCommitMessage" to rev.text("revisionCommitMessage"),
        )
        rev.get("authorId")?.takeIf { it.isTextual }?.let { answer["authorId"] = it.textValue() }
        return answer
    }

    private fun project(projectId: String): JsonNode? = projects.firstOrNull { it.text("projectId") == projectId }

    private fun result(vararg fields: Pair<String, Any?>): Map<String, Any?> = mapOf("result" to linkedMapOf(*fields))

    private fun notFound(projectId: String): Map<String, Any?> = mapOf("error" to "Project $projectId not found")

    /** The text of a field, or "" when it is absent, null or not a string. */
    private fun JsonNode.text(field: String): String = get(field)?.takeIf { it.isTextual }?.textValue() ?: ""
}

fun main() {
    val server = ReviewServer(
        File(System.getProperty("review.data", "stubs/data/review-server.json")),
        System.getProperty("review.port", "8095").toInt(),
        System.getProperty("review.pageSize", "2").toInt(),
    ).start()
    println("Review server stand-in listening on http://localhost:${server.port}/")
    // The server threads are daemons: keep the main thread alive until the process is killed.
    Thread.currentThread().join()
}
