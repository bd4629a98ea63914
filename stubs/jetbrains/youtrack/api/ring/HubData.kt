// Stand-in for the hub's contents: reads the hub data file into the in-memory hub.
package jetbrains.youtrack.api.ring

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.Resource
import jetbrains.youtrack.config.ringConfig
import java.io.File

object HubData {
    fun read(file: File): JsonNode = ObjectMapper().readTree(file)

    /**
     * Makes the hub hold what the data says: services replaced, projects added, updated or removed
     * through the project DAO (so its listeners hear of each), grants replaced.
     */
    fun apply(data: JsonNode, ringAPI: RingAPI) {
        ringConfig.isEnabled = data.path("hubEnabled").asBoolean(true)
        ringConfig.setEmbeddedHub(data.path("embeddedHub").asBoolean(false))
        ringAPI.serviceDAO.all.forEach { ringAPI.serviceDAO.remove(it.id) }
        for (node in data.path("services")) {
            val permissions = node.path("permissions").map { Permission(it.path("id").asText(), it.path("key").asText()) }
            ringAPI.serviceDAO.add(Service(node.path("id").asText(), node.path("type").asText(), node.path("homeUrl").asText(), permissions))
        }
        val projects = data.path("projects").map { node ->
            Project(node.path("id").asText(), node.path("name").asText(), node.path("resources").map {
                Resource(it.path("id").asText(), it.path("key").asText(), it.path("name").asText(), ringAPI.serviceDAO[it.path("service").asText()]!!)
            }.toMutableList())
        }
        ringAPI.permissionCache.clear()
        for (user in data.path("users")) {
            for (grant in user.path("grants")) {
                ringAPI.permissionCache.grant(user.path("id").asText(), grant.path("permission").asText(), grant.path("project").asText())
            }
        }
        ringAPI.projectDAO.all.filter { old -> projects.none { it.id == old.id } }.forEach { ringAPI.projectDAO.remove(it) }
        for (project in projects) {
            if (ringAPI.projectDAO[project.id] == null) ringAPI.projectDAO.add(project) else ringAPI.projectDAO.update(project)
        }
    }
}
