// Stand-in for the host's permission checks on the logged-in user.
package jetbrains.charisma.persistent.security

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Permission

class AccessDeniedException : RuntimeException("Access denied")

fun XdUser?.hasPermission(permission: Permission): Boolean = this != null && permission.name in permissions

fun Boolean.assertAccess() {
    if (!this) throw AccessDeniedException()
}
