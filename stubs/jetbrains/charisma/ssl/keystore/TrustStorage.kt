// Stand-in for the host's trusted certificates: null stands for the JDK's own.
package jetbrains.charisma.ssl.keystore

import java.security.KeyStore

val trustStorage: KeyStore? = null
