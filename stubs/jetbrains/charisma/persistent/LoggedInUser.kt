// Stand-in for the host's logged-in user, set by the host for each request.
package jetbrains.charisma.persistent

import jetbrains.youtrack.core.persistent.user.XdUser

private val currentUser = ThreadLocal<XdUser?>()

val loggedInUser: XdUser? get() = currentUser.get()

/** Runs the block as the given user, as the host does for a request. */
fun <T> asUser(user: XdUser?, block: () -> T): T {
    val previous = currentUser.get()
    currentUser.set(user)
    try {
        return block()
    } finally {
        currentUser.set(previous)
    }
}
