// Stand-in for the host's getter form of the logged-in user.
package jetbrains.charisma.persistent

import jetbrains.youtrack.core.persistent.user.XdUser

fun getLoggedInUser(): XdUser? = loggedInUser
