// Stand-in for the host's pull actions and their runner.
package jetbrains.youtrack.integration.service.pulling

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor

interface PullAction {
    fun process()

    fun runAction() = process()
}

interface ResultedPullAction<T> : PullAction {
    var result: T?
}

/** Clears the processor's state message before a pull. */
class ResetStateMessageAction(private val processor: XdVcsChangeProcessor) : PullAction {
    override fun process() {
        transactional { processor.stateMessage = null }
    }
}

fun runAll(actions: List<PullAction>) = actions.forEach { it.runAction() }
