/*
 * Checks that starting the lifecycle listeners subscribes to hub project events. Adding a hub
 * project then leads to one discovered server. When the tracker is hosted or the hub embedded,
 * nothing subscribes and no server appears.
 */
package jetbrains.youtrack.integration.upsource

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceServer
import kotlinx.dnq.query.size
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LifecycleListenerTest {
    private fun serversAfterProjectAdded(host: TestHost): Int {
        host.ringApi.projectDAO.add(host.hubProject)
        host.await()
        return transactional { XdUpsourceServer.all().size() }
    }

    @Test
    fun `start registers for hub project events that run discovery`() {
        assertEquals(1, serversAfterProjectAdded(TestHost()))
    }

    @Test
    fun `start does not register when the tracker is hosted or the hub embedded`() {
        assertEquals(0, serversAfterProjectAdded(TestHost(hosted = true)))
        assertEquals(0, serversAfterProjectAdded(TestHost(embeddedHub = true)))
    }
}
