// Stand-in for the host's SSL helpers: a stored key entry and the contexts built from it.
package jetbrains.youtrack.core.ssl

import jetbrains.exodus.entitystore.Entity
import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp

/** A client key kept as a PKCS12 file. */
class XdStorageEntry(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdStorageEntry>("StorageEntry")

    var file by xdStringProp()
    var password by xdStringProp()
}

fun createSSLContext(entry: XdStorageEntry): SSLContext {
    val password = (entry.password ?: "").toCharArray()
    val keyStore = KeyStore.getInstance("PKCS12")
    File(entry.file!!).inputStream().use { keyStore.load(it, password) }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }.keyManagers
    return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
}

/** The trust managers of a key store; a null store gives those of the JDK's own. */
fun trustManagersOf(storage: KeyStore?): Array<TrustManager> =
    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(storage) }.trustManagers
