// Stand-in for the host's application manager: its name, version and build.
package webr.framework.controller

class CentralManager(val applicationName: String, val appicationVersion: String, val appicationBuild: String)
