// Stand-in for the host's scope annotation of beans local to one tracker instance.
package jetbrains.youtrack.api.webr

annotation class LocalScoped
