// Stand-in for a service registered in the hub.
package jetbrains.jetpass.api

import jetbrains.jetpass.api.security.Permission

class Service(val id: String, val type: String, var homeUrl: String, val permissions: List<Permission>)
