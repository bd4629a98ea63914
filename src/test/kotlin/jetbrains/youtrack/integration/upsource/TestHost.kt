/*
 * Builds a fresh environment for each test. It waits for the shared executor, closes the previous
 * context, clears the store, sets the hosted and hub flags, starts the context and registers the
 * review service in the hub. It then creates the DEMO project linked to "hub-demo" and the user
 * alice linked to "hub-alice". The lifecycle listeners start last, after the flags, service and
 * data exist. Only the newest host's context stays open, since each new host closes the one
 * before.
 */
package jetbrains.youtrack.integration.upsource

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.persistent.quartzThreadExecutor
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.Resource
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter
import jetbrains.youtrack.api.ring.RingAPI
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdStore
import org.springframework.context.annotation.AnnotationConfigApplicationContext

/** The host's part for tests: an empty store, the Spring context, a hub with one review service and project. */
class TestHost(hosted: Boolean = false, embeddedHub: Boolean = false, hubOn: Boolean = true, reviewUrl: String = "http://localhost:1/") {
    val context: AnnotationConfigApplicationContext
    val ringApi: RingAPI
    /**
     * The service offers both the edit permission and the code read permission.
     */
    val service = Service("svc", "Upsource", reviewUrl, listOf(Permission("perm-edit", "jetbrains.upsource.permission.project.edit"), Permission("perm-read", "jetbrains.upsource.project.code.read")))
    /**
     * The resource list is mutable, so tests can add, replace or clear resources before
     * discovering.
     */
    val hubProject = Project("hub-demo", "Demo", mutableListOf(Resource("res-demo", "demo-repo", "Demo repository", service)))

    init {
        // Waiting first keeps background work from the previous host from running against the
        // cleared store.
        quartzThreadExecutor.awaitIdle()
        last?.close()
        XdStore.clear()
        ConfigurationUtil.hosted = hosted
        ringConfig.isEnabled = hubOn
        ringConfig.setEmbeddedHub(embeddedHub)
        context = ServiceLocator.start("jetbrains.youtrack.integration.upsource")
        last = context
        ringApi = context.getBean(RingAPI::class.java)
        ringApi.serviceDAO.add(service)
        transactional {
            XdProject.new { name = "Demo"; shortName = "DEMO"; ringId = "hub-demo" }
            XdUser.new { login = "alice"; ringId = "hub-alice" }
        }
        // Starting the listeners is what subscribes discovery to hub project events.
        context.getBeansOfType(AppLifecycleListenerAdapter::class.java).values.forEach { it.start() }
    }

    fun <T> bean(type: Class<T>): T = context.getBean(type)

    fun await() = quartzThreadExecutor.awaitIdle()

    companion object {
        // Shared across instances, so each host can close its predecessor's context.
        private var last: AnnotationConfigApplicationContext? = null
    }
}
