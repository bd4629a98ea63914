/*
 * Builds the pull actions for one Upsource server and checks the server's reachability once, when
 * the instance is created. The constructor reads the REST client and URL in a transient-store
 * transaction and then calls test() on the client. Any exception from that call marks the instance
 * invalid, and every factory method then returns an empty list or null instead of throwing.
 * forServer gathers the server's Upsource change processors and expands each one through
 * forProcessor.
 */
package jetbrains.youtrack.upsource.service

import javax.ws.rs.ServerErrorException
import javax.ws.rs.WebApplicationException

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.integration.service.AbstractVcsService
import jetbrains.youtrack.integration.vcs.PullAction
import jetbrains.youtrack.integration.vcs.ResetStateMessageAction
import jetbrains.youtrack.integration.vcs.ResultedPullAction
import jetbrains.youtrack.upsource.persistence.UpsourceChangeDTO
import jetbrains.youtrack.upsource.persistence.XdUpsourceChangesProcessor
import jetbrains.youtrack.upsource.persistence.XdUpsourceServer
import jetbrains.youtrack.upsource.rest.UpsourceRest

import mu.KLogging

class UpsourcePullingActions(private val service: UpsourceService, private val server: XdUpsourceServer) {
  private val restClient: UpsourceRest
  private val url: String
  private val isValid: Boolean

  init {
    // The client and URL are read inside a transaction because they come from the persistent
    // server entity; the test() call below runs only after this transaction has ended.
    val (restClient, url) = DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
      AbstractVcsService.logger.info("getting valid client for ${server.url}")
      service.client(server) to server.url
    }
    this.restClient = restClient
    this.url = url
    // isValid is fixed here for the life of the instance, so an unreachable server produces no
    // actions rather than failing calls later.
    this.isValid = try {
      this.restClient.test()
      true
    } catch(e: ServerErrorException) {
      UpsourcePullingActions.logger.error("Error when connecting to Upsource server $url : ${e.message}")
      false
    } catch(e: WebApplicationException) {
      UpsourcePullingActions.logger.error("Error when connecting to Upsource server  $url : ${e.message}")
      false
    } catch(e: Exception) {
      UpsourcePullingActions.logger.error(e) { "Error when connecting to Upsource server $url" }
      false
    }
  }

  fun forServer(): List<PullAction> {
    if (!isValid) {
      return emptyList()
    }

    // Processors are collected into a list inside the transaction, and the actions are built from
    // that list after it closes.
    return DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
      server.legibleProcessors.filterIsInstance<XdUpsourceChangesProcessor>().toList()
    }.flatMap { forProcessor(it) }
  }

  fun forProcessor(processor: XdUpsourceChangesProcessor): List<PullAction> {
    if (!isValid) {
      return emptyList()
    }

    // The reset action comes before the pull action, so runAll resets the processor's state
    // message before new changes are fetched.
    return listOf(ResetStateMessageAction(processor), UpsourcePullChangesAction(restClient, service, processor))
  }

  /**
   * Null means the server failed the connection test; otherwise the action's result is filled only
   * after runAction.
   */
  fun forCommit(hash: String, processor: XdUpsourceChangesProcessor): ResultedPullAction<UpsourceChangeDTO>? {
    if (!isValid) {
      return null
    }

    return UpsourcePullChangeAction(hash, restClient, processor)
  }

  companion object : KLogging()
}
