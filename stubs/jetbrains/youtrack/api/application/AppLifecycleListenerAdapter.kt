// Stand-in for the host's lifecycle listener base: the host calls start() on each such bean when it starts.
package jetbrains.youtrack.api.application

open class AppLifecycleListenerAdapter {
    open fun start() {}
}
