// Stand-in for a listener of the hub's data.
package jetbrains.jetpass.dao.api

import jetbrains.jetpass.api.event.Event

@Suppress("unused")
interface Listener<T> {
    fun added(event: Event)

    fun removed(event: Event)

    fun updated(event: Event)
}
