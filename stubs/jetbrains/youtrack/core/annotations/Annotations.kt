// Stand-in for the host's API documentation annotations.
package jetbrains.youtrack.core.annotations

annotation class ApiClass

annotation class ApiDoc(val value: String)
