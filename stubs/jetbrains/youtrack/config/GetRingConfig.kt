// Stand-in for the host's getter form of the hub switches.
package jetbrains.youtrack.config

import jetbrains.youtrack.api.ring.RingConfig

fun getRingConfig(): RingConfig = ringConfig
