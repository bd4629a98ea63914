// Stand-in for the host's notification settings: the tracker's base URL.
package jetbrains.youtrack.core.persistent

class XdNotificationsConfig(var baseUrl: String)
