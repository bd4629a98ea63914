/*
 * Builds the pull actions for one Upsource server and checks once, when constructed, whether the
 * server can be reached. The constructor reads the REST client and URL inside a transaction, then
 * sends a test request outside it. Any exception from that request marks the instance invalid.
 * After that, forProcessor returns an empty list and forCommit returns null, so callers run
 * nothing instead of failing.
 */
package jetbrains.youtrack.integration.upsource.impl

import javax.ws.rs.ServerErrorException
import javax.ws.rs.WebApplicationException

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.service.pulling.PullAction
import jetbrains.youtrack.integration.service.pulling.ResetStateMessageAction
import jetbrains.youtrack.integration.service.pulling.ResultedPullAction
import jetbrains.youtrack.integration.upsource.impl.api.UpsourceRest
import jetbrains.youtrack.integration.upsource.persistence.UpsourceChangeDTO
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceChangesProcessor
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceServer

import mu.KLogging

internal class UpsourcePullingActions(private val service: UpsourceService,
                                      private val server: XdUpsourceServer) {

    private val restClient : UpsourceRest
    /**
     * Set once in the constructor and never re-checked; a failed test stays failed, so trying
     * again needs a new instance.
     */
    private val isValid : Boolean
    private val url : String

    init {
        // Only the entity reads run in the transaction; the test request below runs after the
        // transaction has closed.
        val (client, url) = transactional {
            logger.info("getting valid client for ${server.url}")
            service.client(server) to server.url
        }

        restClient  = client
        this.url = url
        // ServerErrorException is a subclass of WebApplicationException in JAX-RS, so it has to be
        // caught first to be reached. The last catch turns every other exception into false as
        // well.
        isValid = try {
            // make a simple request to check if communication with Upsource works fine or not. If not, an exception will be thrown.
            // *Don't remove it!
            restClient.test()
            true
        } catch (e: ServerErrorException) {
            logger.error("Error when connecting to Upsource server $url : ${e.message}")
            false
        } catch (e: WebApplicationException) {
            logger.error("Error when connecting to Upsource server  $url : ${e.message}")
            false
        }  catch (e: Exception) {
            logger.error(e) {"Error when connecting to Upsource server $url"}
            false
        }

    }

    /**
     * When valid, the list puts the reset action first and the pull-changes action second.
     */
    fun forProcessor(processor: XdUpsourceChangesProcessor) : List<PullAction> =
            if (!isValid) emptyList() else listOf(
                    ResetStateMessageAction(processor), UpsourcePullChangesAction(restClient, processor)
            )

    fun forCommit(hash: String, processor: XdUpsourceChangesProcessor) : ResultedPullAction<UpsourceChangeDTO>? =
            if (!isValid) null else UpsourcePullChangeAction(hash, restClient, processor)


    companion object : KLogging()
}
