// Example host: does the tracker's part for the plug-in (context, start, cron jobs) over the hub data files, then prints what the plug-in stored.
package examplehost

import com.fasterxml.jackson.databind.JsonNode
import jetbrains.charisma.persistent.quartzThreadExecutor
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.application.AppLifecycleListenerAdapter
import jetbrains.youtrack.api.ring.HubData
import jetbrains.youtrack.api.ring.RingAPI
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.upsource.impl.UpsourceService
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceChangesProcessor
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceServer
import jetbrains.youtrack.integration.upsource.scheduling.UpsourceDiscoverServicesScheduling
import jetbrains.youtrack.integration.upsource.scheduling.UpsourcePullChangesScheduling
import jetbrains.youtrack.scheduling.LocalCronScheduling
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import java.io.File

/** The tracker's projects and users for those of the hub. */
fun addTrackerData(data: JsonNode) = transactional {
    for (node in data.path("projects")) {
        XdProject.findOrNew { ringId = node.path("id").asText() }.apply {
            name = node.path("name").asText()
            shortName = node.path("shortName").asText()
        }
    }
    for (node in data.path("users")) {
        XdUser.findOrNew { ringId = node.path("id").asText() }.apply {
            login = node.path("login").asText()
            permissions = node.path("permissions").map { it.asText() }.toSet()
        }
    }
}

fun printState(service: UpsourceService) = transactional {
    for (server in XdUpsourceServer.all().toList()) {
        println("server ${server.url} service=${server.serviceId} enabled=${server.enabled}")
    }
    for (processor in XdUpsourceChangesProcessor.all().toList()) {
        println("processor ${processor.project.shortName} <- ${processor.upsourceHubResourceKey} (${processor.upsourceProjectName}) " +
                "enabled=${processor.enabled} taxidermy=${processor.taxidermy} orphan=${processor.orphan} hash=${processor.hash} state=${processor.stateMessage}")
        for (change in XdVcsChange.filter { it.processors contains processor }.asSequence()) {
            val author = change.user?.login ?: "none (${change.noUserReason})"
            println("  change ${change.version} by $author: ${change.text} -> ${service.urlProvider.relativeVcsURL(processor, change)}")
        }
    }
}

fun main() {
    val files = System.getProperty("hub.data", "stubs/data/hub.json").split(",").map { HubData.read(File(it)) }
    val context = ServiceLocator.start("jetbrains.youtrack.integration.upsource")
    val ringApi = context.getBean(RingAPI::class.java)
    val service = context.getBean(UpsourceService::class.java)
    HubData.apply(files.first(), ringApi)
    addTrackerData(files.first())
    context.getBeansOfType(AppLifecycleListenerAdapter::class.java).values.forEach { it.start() }
    context.getBeansOfType(LocalCronScheduling::class.java).values.forEach { it.schedule() }
    for ((index, data) in files.withIndex()) {
        if (index > 0) {
            println("== hub data ${index + 1}: the hub's projects change, their events start a discovery")
            addTrackerData(data)
            HubData.apply(data, ringApi)
            quartzThreadExecutor.awaitIdle()
        }
        context.getBean(UpsourceDiscoverServicesScheduling::class.java).run()
        quartzThreadExecutor.awaitIdle()
        context.getBean(UpsourcePullChangesScheduling::class.java).run()
        quartzThreadExecutor.awaitIdle()
        printState(service)
    }
    context.close()
}
