/*
 * Reconciles the stored Upsource servers and their change processors with the Upsource services
 * registered in Hub. discoverServers runs the whole pass. It skips when Hub integration is off or
 * another discovery already holds the flag. Otherwise it prunes servers that have no matching Hub
 * service, then matches or creates a server for each Hub service and calls sync for the enabled
 * ones. sync creates or refreshes one processor per Hub resource in each project, orphans or
 * deletes stale processors, and hands the newly created processors to upsourceService.asyncPull.
 * removeIfPossible deletes a processor only when no VCS change references it.
 */
package jetbrains.youtrack.integration.upsource.impl

import jetbrains.charisma.persistent.getQuartzThreadExecutor
import jetbrains.charisma.ring.getRingDataStore
import jetbrains.jetpass.api.security.Resource
import jetbrains.youtrack.api.ring.RingConfig
import jetbrains.youtrack.api.ring.RingServiceDiscovery
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.AbstractVcsService
import jetbrains.youtrack.integration.service.misc.createLocalizationObject
import jetbrains.youtrack.integration.service.setStateMessage
import jetbrains.youtrack.integration.upsource.Localization
import jetbrains.youtrack.integration.upsource.getRingAPI
import jetbrains.youtrack.integration.upsource.getUpsourceAux
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceChangesProcessor
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceServer
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import mu.KLogger
import org.springframework.stereotype.Service

@Service
open class UpsourceDiscoveryService(private val ringServiceDiscovery: RingServiceDiscovery,
                                    private val upsourceService: UpsourceService) {
    private val logger: KLogger = AbstractVcsService.logger

    /**
     * Open so the configuration source can be replaced; by default it reads the global Ring
     * configuration.
     */
    open fun getRingConfig(): RingConfig = jetbrains.youtrack.config.getRingConfig()

    /**
     * Blocking entry point: an empty string means discovery succeeded or was skipped, otherwise it
     * holds the localized failure text.
     */
    fun discover(): String = discoverServers() ?: ""

    /**
     * Fire-and-forget variant on the Quartz executor; the failure message is discarded, so errors
     * show up only in the log.
     */
    fun discoverAsync() {
        getQuartzThreadExecutor().execute {
            discoverServers()
        }
    }

    // Returns null on success or when discovery is skipped, otherwise a localized failure message
    private fun discoverServers(): String? {
        logger.warn { "[Upsource integration] start discovering" }

        if (!getRingConfig().isEnabled) {
            logger.warn { "[Upsource integration] Hub integration is not active, skipping discovery" }
            return null
        }

        // startDiscovery returning false means a pass is already running; the matching
        // endDiscovery happens only in the finally block below, so this early return must stay
        // outside the try.
        if (!getUpsourceAux().startDiscovery()) {
            logger.info { "[Upsource integration] Discovery already in progress" }
            return null
        }

        try {
            // A failing Hub lookup is treated as a skip rather than a failure; because this return
            // sits inside the outer try, the finally still releases the discovery flag.
            val allUpsourceServers = try {
                ringServiceDiscovery.allByType("Upsource")
            } catch (e: Exception) {
                logger.warn("[Upsource integration] there is no corresponding Upsource services in Hub. Let's skip discovery.", e)
                return null
            }

            for (server in XdUpsourceServer.all().toList()) {
                logger.info { "[Upsource integration] checking server ${server.url}" }
                // A server survives if any Hub service matches it by id or by home URL, so a
                // server whose URL changed but whose serviceId is unchanged is kept and updated in
                // the loop below.
                if (allUpsourceServers.none { it.id == server.serviceId || it.homeUrl == server.url }) {
                    logger.info { "[Upsource integration] there is no corresponding Hub service for server ${server.url}" }
                    logger.info { "[Upsource integration] checking ${server.url} for further removal" }
                    // A server with processors is never deleted here; only processors without
                    // recorded changes are removed, and the server stays even if all of them go.
                    val cps = XdVcsChangeProcessor.filter { it.server eq server }.toList()
                    if (cps.isEmpty()) {
                        logger.info { "[Upsource integration] ${server.url} has no change processors. Remove it." }
                        server.delete()
                        flush()
                    } else {
                        cps.forEach {
                            if (removeIfPossible(it)) {
                                flush()
                            }
                        }
                    }
                }
            }

            for (service in allUpsourceServers) {
                logger.info { "[Upsource integration] service found on ${service.homeUrl}" }
                // Matching order: exact URL first, then serviceId only when exactly one server
                // carries it; zero or several matches by id lead to a new server record.
                var server = XdUpsourceServer.filter { it.url eq service.homeUrl }.firstOrNull()
                if (server == null) {
                    val servers = XdUpsourceServer.filter { it.serviceId eq service.id }
                    if (servers.size() == 1) {
                        server = servers.first()
                        logger.info { "[Upsource integration] updating server url from ${server.url} to ${service.homeUrl}" }
                        server.url = service.homeUrl
                    } else {
                        logger.info { "[Upsource integration] creating new upsource integration ${service.homeUrl}" }
                        server = XdUpsourceServer.new(service.homeUrl, service.id)
                    }
                } else {
                    logger.info { "[Upsource integration] updating server on ${service.homeUrl} to serviceId ${service.id}" }
                    // A URL match wins over the stored id, so the server is rebound to whatever
                    // Hub service now has that URL.
                    server.serviceId = service.id
                }

                // Disabled servers still get their url and serviceId refreshed above but are not
                // synced.
                if (server.isEnabled) {
                    sync(server, service)
                    logger.info { "[Upsource integration] creating mappings for ${service.homeUrl}" }
                } else {
                    logger.warn { "[Upsource integration] server ${service.homeUrl} is disabled" }
                }
            }

            return null
        } catch (e: Exception) {
            logger.error(e) { "Something went wrong when discovering Upsource servers and projects" }
            // Any exception in the pass becomes a localized message returned through discover().
            return Localization.discoveryFailure(createLocalizationObject(e).localizedMessage)
        } finally {
            getUpsourceAux().endDiscovery()
        }
    }

    private fun sync(server: XdUpsourceServer, service: jetbrains.jetpass.api.Service) {
        // Collects processors created during this pass across all projects, so a single asyncPull
        // covers them.
        val newCps = hashSetOf<XdUpsourceChangesProcessor>()
        for (project in XdProject.all().toList()) {
            // Projects without a Hub ring id, or whose Hub project is gone, are skipped entirely,
            // so their processors are left untouched.
            allResources(project)?.let { resources ->
                val cps = hashSetOf<XdUpsourceChangesProcessor>()
                for (resource in resources) {
                    if (resource.service.id == service.id) {
                        // Processors are keyed by project and Hub resource key; id, server and
                        // name are overwritten on every pass so Hub-side renames are picked up.
                        val cp = XdUpsourceChangesProcessor.findOrNew {
                            this.project = project
                            upsourceHubResourceKey = resource.key
                        }
                        cp.upsourceHubResourceId = resource.id
                        cp.server = server
                        cp.upsourceProjectName = resource.name
                        // Only freshly created processors are enabled and flagged; existing ones
                        // keep whatever state a user gave them.
                        if (cp.isNew) {
                            cp.isEnabled = true
                            cp.taxidermy = true
                            newCps += cp
                        }
                        cps += cp
                    }
                }

                XdUpsourceChangesProcessor.filter {
                    it.server eq server and (it.project eq project)
                }.toList().forEach {
                    // Stale processors are deleted when they have no changes; if they have changes
                    // and are enabled they are marked orphan with a message, and disabled ones
                    // with changes are left as they are.
                    if (!cps.contains(it) && !removeIfPossible(it) && it.isEnabled) {
                        it.orphan = true
                        it.setStateMessage(Localization.noCorrespondingUpsourceProjectFound())
                    }
                }
            }
        }

        // Commits this pass's updates before the new processors are handed to the pull.
        flush()

        upsourceService.asyncPull(server, newCps)
    }

    /**
     * Yields null when the project has no Hub ring id or Hub no longer knows that project; sync
     * then skips the project.
     */
    open fun allResources(project: XdProject): Iterable<Resource>? {
        return getRingDataStore().getProjectRingId(project)?.let { projectRingId ->
            getRingAPI().projectDAO[projectRingId]?.resources
        }
    }

    private fun removeIfPossible(processor: XdVcsChangeProcessor): Boolean {
        // Any change still linked to the processor blocks deletion, so recorded history is never
        // left pointing at a removed processor.
        val hasChanges = XdVcsChange.filter { it.processors contains processor }.isNotEmpty
        if (!hasChanges) {
            processor.delete()
            return true
        }
        return false
    }
}
