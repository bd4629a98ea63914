// Stand-in for the host's configuration: the hub switches and the application's name and version.
package jetbrains.youtrack.config

import jetbrains.youtrack.api.ring.RingConfig
import webr.framework.controller.CentralManager

val ringConfig = RingConfig()

val centralManager = CentralManager("Issue tracker", "1.0", "1")
