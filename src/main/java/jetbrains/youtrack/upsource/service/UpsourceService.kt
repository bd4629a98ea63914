/*
 * Connects the generic VCS polling service to Upsource servers. Each sync or async pull creates a
 * new UpsourcePullingActions for the server, which tests the connection and returns actions that
 * runAll executes. The async variants hand their work to quartzThreadExecutor without a
 * transaction and open one only where entity data is read for logging. The service also fetches a
 * single commit by hash, picks the Hub permission id used for reading revisions, and takes REST
 * clients from a per-server cache.
 */
package jetbrains.youtrack.upsource.service

import jetbrains.charisma.persistent.quartzThreadExecutor
import jetbrains.charisma.persistent.xdNotificationsConfig
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.config.centralManager
import jetbrains.youtrack.config.ringConfig
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.service.VcsPoolingService
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.integration.vcs.runAll
import jetbrains.youtrack.upsource.hubAuthenticationClient
import jetbrains.youtrack.upsource.persistence.UpsourceChangeDTO
import jetbrains.youtrack.upsource.persistence.XdUpsourceChangesProcessor
import jetbrains.youtrack.upsource.persistence.XdUpsourceServer
import jetbrains.youtrack.upsource.restClientCache
import jetbrains.youtrack.upsource.rest.UpsourceRest
import jetbrains.youtrack.upsource.ringAPI

import mu.KLogging

import org.springframework.stereotype.Service

@Service("upsourceService")
class UpsourceService : VcsPoolingService<XdUpsourceServer>() {
  override val integrationType: String = "Upsource"

  /**
   * For project short name ABC, Upsource project proj and key k, the prefix is "Upsource
   * Integration [ABC<-proj(k)]: ". A processor that is not an XdUpsourceChangesProcessor causes a
   * ClassCastException.
   */
  public override fun getLogPrefix(changesProcessor: XdVcsChangeProcessor): String {
    return "Upsource Integration [${changesProcessor.project.shortName}<-${(changesProcessor as XdUpsourceChangesProcessor).upsourceProjectName}(${(changesProcessor as XdUpsourceChangesProcessor).upsourceHubResourceKey})]: "
  }

  override fun toDto(change: XdVcsChange): UpsourceChangeDTO {
    return UpsourceChangeDTO().apply { tweakChangeDto(change, this) }
  }

  override fun asyncPull(server: XdUpsourceServer, processors: Collection<XdVcsChangeProcessor>) {
    val url = server.url

    logger.info("[Upsource integration] scheduling async pulling of $url")
    // toList copies the collection, so the background task iterates over this copy and not over
    // the caller's collection.
    val processorsList = processors.toList()

    quartzThreadExecutor.executeNonTransactional {
      logger.info("[Upsource integration] starting pulling $url")
      for (processor in processorsList) {
        pull(server, processor)
      }
    }
  }

  override fun asyncPull(server: XdUpsourceServer, processor: XdVcsChangeProcessor) {
    processor.logInfo("[Upsource integration] scheduling async pulling")

    quartzThreadExecutor.executeNonTransactional {
      // Logging through the processor reads entity data, which needs a transaction because
      // executeNonTransactional starts the task without one.
      DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
        processor.logInfo("[Upsource integration] start pulling")
      }
      pull(server, processor)
    }
  }

  override fun pull(server: XdUpsourceServer) {
    // Unlike the per-processor pull, this has no catch, so a failure in any action reaches the
    // caller.
    pulling(server).forServer().runAll()
  }

  override fun pull(server: XdUpsourceServer, processor: XdVcsChangeProcessor) {
    try {
      val actions = pulling(server).forProcessor(processor as XdUpsourceChangesProcessor)
      actions.runAll()
    } catch(e: Throwable) {
      logger.error(e) { "Error while processing Upsource integration for project [${processor.project.name}]" }
    }
  }

  private fun pulling(server: XdUpsourceServer): UpsourcePullingActions = UpsourcePullingActions(this, server)

  fun getCommit(changesProcessor: XdVcsChangeProcessor, hash: String): CommonChangeDTO? {
    val processor = changesProcessor as XdUpsourceChangesProcessor
    val server = changesProcessor.server as XdUpsourceServer
    try {
      // When the server fails its connection test, forCommit returns null, so the commit is null
      // without a request being made; errors during runAction are logged as warnings and also give
      // null.
      val commit = pulling(server).forCommit(hash, processor)?.also { it.runAction() }?.result
      return commit
    } catch(e: Exception) {
      logger.warn(e) { "can't communicate with Upsource" }
      return null
    }
  }

  fun getReadRevisionsPermissionId(server: XdUpsourceServer): String? {
    // The lookup goes through Hub, so with Hub disabled or the service not registered there, no
    // permission id is returned.
    if (!ringConfig.isEnabled) {
      return null
    }
    val service = ringAPI.serviceDAO.get(server.serviceId)
    if (service == null) {
      return null
    }
    // the code.read permission wins; the obsolete edit permission is only a fallback
    var obsoletePermissionId: String? = null
    // With permissions edit (id e1) and code.read (id r1), the result is r1 in either order; with
    // only edit it is e1; with neither it is null.
    for (permission in service.permissions.filter { it?.key != null }) {
      if ("jetbrains.upsource.permission.project.edit" == permission.key) {
        obsoletePermissionId = permission.id
      }
      if ("jetbrains.upsource.project.code.read" == permission.key) {
        return permission.id
      }
    }
    return obsoletePermissionId
  }

  fun client(server: XdUpsourceServer): UpsourceRest {
    // The client is built only when the cache holds no entry for this server.
    return restClientCache.get(server) {
      UpsourceRest(server.url, 60, 60, server.sslKey, centralManager, hubAuthenticationClient, xdNotificationsConfig)
    }
  }

  companion object : KLogging()
}
