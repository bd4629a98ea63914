/*
 * Spring service that pulls Upsource changes into processors, looks up single commits and finds
 * Hub permission ids. Each pull path builds a new UpsourcePullingActions through pulling(), which
 * gets a client through client() and tests the connection. An unreachable server therefore gives
 * no actions. The asyncPull variants hand work to the quartz executor outside a transaction.
 * pull(server) reads its processors in one transaction and then runs each one under
 * executeProcessing.
 */
package jetbrains.youtrack.integration.upsource.impl

import jetbrains.charisma.persistent.quartzThreadExecutor
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.charisma.user.XdGitHostingIntegrationUser
import jetbrains.youtrack.config.centralManager
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.VcsPoolingService
import jetbrains.youtrack.integration.service.pulling.runAll
import jetbrains.youtrack.integration.service.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.upsource.impl.api.UpsourceRest
import jetbrains.youtrack.integration.upsource.persistence.UpsourceChangeDTO
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceChangesProcessor
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceServer
import jetbrains.youtrack.integration.upsource.getHubAuthenticationClient
import jetbrains.youtrack.integration.upsource.getRestClientCache
import jetbrains.youtrack.integration.upsource.getRingAPI

import mu.KLogging

import org.springframework.stereotype.Service

@Service("upsourceService")
class UpsourceService : VcsPoolingService<XdUpsourceServer, XdUpsourceChangesProcessor>() {
    val integrationType = XdUpsourceServer.TYPE

    override val entityType = XdUpsourceChangesProcessor

    override val urlProvider = UpsourceVcsUrlProvider

    /**
     * Returns null in two cases: the server failed its connection test, so forCommit gave null, or
     * the request threw. Exceptions are logged as warnings and not rethrown.
     */
    override fun tryFindChange(processor: XdUpsourceChangesProcessor, hash: String): CommonChangeDTO? {
        val server = processor.server as XdUpsourceServer
        return try {
            val action = server.pulling().forCommit(hash, processor)
            action?.runAction()
            action?.result
        } catch (e: Exception) {
            logger.warn(e) { "can't communicate with Upsource" }
            null
        }
    }

    override fun mapChange(change: XdVcsChange): UpsourceChangeDTO {
        val changeDTO = UpsourceChangeDTO()
        tweakChangeDto(change, changeDTO)

        return changeDTO

    }

    override fun asyncPull(server: XdUpsourceServer, processors: Collection<XdUpsourceChangesProcessor>) {
        val serverUrl = server.url
        logger.info("[Upsource integration] scheduling async pulling of $serverUrl")

        // Copied now, so the scheduled task loops over a fixed list even if the caller's
        // collection changes later.
        val processorsSnapshot = processors.toList()
        quartzThreadExecutor.executeNonTransactional {
            logger.info("[Upsource integration] starting pulling $serverUrl")
            // pull(server, p) logs and swallows its own errors, so one failing processor does not
            // stop the rest. Each call also makes its own connection test.
            for (p in processorsSnapshot) {
                pull(server, p)
            }
        }
    }

    override fun asyncPull(server: XdUpsourceServer, processor: XdUpsourceChangesProcessor) {
        processor.logInfo("[Upsource integration] scheduling async pulling")
        quartzThreadExecutor.executeNonTransactional {
            // logInfo gets its own short transaction; the pull that follows runs without one.
            transactional {
                processor.logInfo("[Upsource integration] start pulling")
            }
            pull(server, processor)
        }
    }

    override fun pull(server: XdUpsourceServer) {
        val processors = transactional {
            server.legibleProcessors.filterIsInstance<XdUpsourceChangesProcessor>()
        }
        for (processor in processors) {
            // A new pulling instance, with its own connection test, is built for every processor.
            executeProcessing(processor, XdGitHostingIntegrationUser, false, {
                runAll(server.pulling().forProcessor(processor))
            })
        }
    }

    override fun pull(server: XdUpsourceServer, processor: XdUpsourceChangesProcessor) {
        try {
            runAll(server.pulling().forProcessor(processor))
        } catch (e: Throwable) {
            logger.error(e) { "Error while processing Upsource integration for project [${processor.project.name}]" }
        }
    }

    private fun XdUpsourceServer.pulling() = UpsourcePullingActions(this@UpsourceService, this)

    /**
     * Returns null when Ring is disabled or the service is not found. Otherwise it returns the
     * read-code permission id as soon as it finds it. The obsolete review-permission id is kept
     * only as a fallback. If both keys are present, in either order, the read-code id is returned.
     */
    fun getReadRevisionsPermissionId(server: XdUpsourceServer): String? {

        if (!ringConfig.isEnabled()) {
            return null
        }

        val service = getRingAPI().serviceDAO.get(server.serviceId) ?: return null

        var obsoletePermissionId: String? = null
        // Permissions with a null key are skipped before the comparisons.
        for (permission in service.permissions.filter { it?.key != null }) {
            if (permission.key == XdUpsourceServer.REVIEW_PROJECT_PERMISSION_OBSOLETE) {
                obsoletePermissionId = permission.id
            }
            if (permission.key == XdUpsourceServer.READ_CODE_PROJECT_PERMISSION) {
                return permission.id
            }
        }
        return obsoletePermissionId
    }

    fun client(server: XdUpsourceServer) : UpsourceRest =
        getRestClientCache().get(server) {
            UpsourceRest(server.url, socketTimeOut = XdUpsourceServer.TIMEOUT, readTimeOut = XdUpsourceServer.TIMEOUT, sslKey = server.sslKey, centralManager = centralManager, hubAuthenticationClient = getHubAuthenticationClient(), xdNotificationsConfig = xdNotificationsConfig)
        }

    companion object : KLogging()
}
