// Stand-in for the hub's projects, their resources and the permissions of services.
package jetbrains.jetpass.api.security

import jetbrains.jetpass.api.Service

class Permission(val id: String, val key: String?)

class Resource(val id: String, val key: String, val name: String, val service: Service)

class Project(val id: String, val name: String, val resources: MutableList<Resource> = mutableListOf())
