// Stand-in for the host's permissions.
package jetbrains.youtrack.core.security

enum class Permission {
    ADMIN_READ_APP,
    ADMIN_UPDATE_APP,
    UPDATE_PROJECT
}
