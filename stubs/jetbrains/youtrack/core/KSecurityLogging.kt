// Stand-in for the host's logging base with a second logger for security events.
package jetbrains.youtrack.core

import mu.KLogging
import mu.KotlinLogging

open class KSecurityLogging : KLogging() {
    val securityLogger = KotlinLogging.logger("security")
}
