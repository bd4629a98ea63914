// Stand-in for the hub (the sign-in and permission service): its services, projects and grants, in memory.
package jetbrains.youtrack.api.ring

import com.intellij.hub.auth.oauth2.token.AccessToken
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.event.Event
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.dao.api.Listener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ProjectDAO {
    private val projects = ConcurrentHashMap<String, Project>()
    private val listeners = CopyOnWriteArrayList<Listener<Project>>()

    var global = Project("global", "Global")

    val all: List<Project> get() = projects.values.sortedBy { it.id }

    fun addListener(listener: Listener<Project>) {
        listeners += listener
    }

    operator fun get(id: String): Project? = if (id == global.id) global else projects[id]

    fun add(project: Project) {
        projects[project.id] = project
        listeners.forEach { it.added(Event(project)) }
    }

    fun remove(project: Project) {
        projects.remove(project.id)
        listeners.forEach { it.removed(Event(project)) }
    }

    fun update(project: Project) {
        projects[project.id] = project
        listeners.forEach { it.updated(Event(project)) }
    }
}

class ServiceDAO {
    private val services = ConcurrentHashMap<String, Service>()

    val all: List<Service> get() = services.values.sortedBy { it.id }

    operator fun get(id: String): Service? = services[id]

    fun add(service: Service) {
        services[service.id] = service
    }

    fun remove(id: String) {
        services.remove(id)
    }
}

class GrantedProjects(val accessibleProjects: Set<String>)

class UserPermissions(private val projectsByPermission: Map<String, Set<String>>) {
    fun withPermission(permissionId: String) = GrantedProjects(projectsByPermission[permissionId] ?: emptySet())
}

/** Which hub projects each user holds each permission in. */
class PermissionCache {
    private val grants = ConcurrentHashMap<String, MutableMap<String, MutableSet<String>>>()

    fun grant(userId: String, permissionId: String, projectId: String) {
        grants.getOrPut(userId) { ConcurrentHashMap() }.getOrPut(permissionId) { ConcurrentHashMap.newKeySet() } += projectId
    }

    fun clear() = grants.clear()

    fun user(userId: String, @Suppress("UNUSED_PARAMETER") refresh: Boolean) = UserPermissions(grants[userId] ?: emptyMap())
}

class RingAPI {
    val projectDAO = ProjectDAO()
    val serviceDAO = ServiceDAO()
    val permissionCache = PermissionCache()

    /** The token the hub gives the tracker when it signs in as a hub service. */
    var serviceToken = "tracker-service-token"
}

open class RingServiceDiscovery(private val ringAPI: RingAPI) {
    open fun allByType(type: String): List<Service> = ringAPI.serviceDAO.all.filter { it.type == type }
}

class HubAuthenticationClient(private val ringAPI: RingAPI) {
    fun loginAsHubService() = AccessToken(ringAPI.serviceToken)
}
