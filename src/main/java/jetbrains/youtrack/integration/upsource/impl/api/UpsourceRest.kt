/*
 * Talks to an Upsource server through Retrofit and OkHttp, signed in as the Hub service. The init
 * block clamps the timeouts and builds the HTTP client with an auth interceptor, body logging in
 * test mode and an optional SSL key. The project, revision and commit calls then go through
 * result, which turns an error payload, a missing result or a non-2xx status into an exception.
 * getCommit catches these failures and returns null, while test reads the version reply directly.
 */
package jetbrains.youtrack.integration.upsource.impl.api

import java.util.concurrent.TimeUnit

import javax.net.ssl.X509TrustManager

import jetbrains.charisma.main.ConfigurationUtil
import jetbrains.charisma.ssl.keystore.trustStorage
import jetbrains.youtrack.api.ring.HubAuthenticationClient
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.XdNotificationsConfig
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.ssl.createSSLContext
import jetbrains.youtrack.core.ssl.trustManagersOf
import jetbrains.youtrack.integration.makeRetro

import com.intellij.hub.auth.oauth2.token.AccessToken

import mu.KLogging

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call

import webr.framework.controller.CentralManager

class UpsourceRest(serverUrl: String,
                   private var socketTimeOut: Int,
                   private var readTimeOut: Int,
                   sslKey: XdStorageEntry?,
                   private val centralManager: CentralManager,
                   internal val hubAuthenticationClient: HubAuthenticationClient,
                   private val xdNotificationsConfig: XdNotificationsConfig) {

    /**
     * Filled by test from the server field of the version reply.
     */
    private var version: String? = null
    private val upsourceClient: UpsourceRestAPI

    /**
     * Rebuilt on every read from the application name, version, build and base URL, for example
     * "App/1.0 (build #5). Base URL: ..."; the auth interceptor reads it inside a transaction.
     */
    private val userAgent: String
        get() = centralManager.applicationName + "/" + centralManager.appicationVersion + " (build #" + centralManager.appicationBuild + "). Base URL: " + xdNotificationsConfig.baseUrl

    val projects: List<UpsourceProject>
        get() = result(upsourceClient.allProjects).projects

    /**
     * Sends projectId, the hash (blank when null) and the message substrings, and returns the
     * revisions together with the hash from the reply.
     */
    fun getChanges(projectId: String, hash: String?, substrings: List<String>): Pair<List<UpsourceChange>, String?> {
        val requestEntity = UpsourceRevisionsList()
        requestEntity.projectId = projectId
        requestEntity.hash = hash ?: ""
        // An empty substring list is sent as null rather than as an empty array.
        if (substrings.isNotEmpty()) {
            requestEntity.messageSubstring = substrings
        } else {
            requestEntity.messageSubstring = null
        }
        val result = result(upsourceClient.getChanges(requestEntity))
        return Pair(result.changes, result.hash)
    }

    /**
     * Runs the call synchronously on the calling thread. In a 2xx reply the error is checked
     * first, so an error throws UpsourceException even when a result is also present. A null body,
     * or a body with neither field, throws RuntimeException. Any other status throws a plain
     * Exception carrying the code.
     */
    private fun result(call: Call<UpsourceResponse>): UpsourceResult {
        val response = call.execute()
        if (response.isSuccessful) {
            val result = response.body()
            result?.error?.let { throw UpsourceException(it) }
            result?.result?.let { return it }
            throw RuntimeException("Unexpected response format: neither result no error provided")
        } else {
            throw Exception("Upsource returns " + response.code())
        }
    }


    fun getCommit(projectId: String, hash: String): UpsourceChange? {
        try {
            val request = UpsourceFindCommits()
            val inner = UpsourceFindCommitsPattern()
            inner.projectId = projectId
            inner.revisionId = hash
            request.commits = listOf(inner)
            // Walks result.commits to the first group, then its first entry, then that entry's
            // revision; an empty or null level gives null, and any exception is logged and also
            // gives null.
            return result(upsourceClient.findCommits(request)).commits.firstOrNull()?.commits?.firstOrNull()?.change
        } catch (e: Exception) {
            logger.error(e) { "Exception when getting an Upsource commit $hash in project $projectId" }
            return null
        }
    }

    /**
     * Timeouts are in seconds, and values outside 1..300 become 300, so both 0 and 600 end up as
     * 300.
     */
    init {
        if (this.socketTimeOut <= 0 || this.socketTimeOut > MAX_TIMEOUT) {
            this.socketTimeOut = MAX_TIMEOUT
        }
        if (this.readTimeOut <= 0 || this.readTimeOut > MAX_TIMEOUT) {
            this.readTimeOut = MAX_TIMEOUT
        }
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(this.socketTimeOut.toLong(), TimeUnit.SECONDS)
        builder.readTimeout(this.readTimeOut.toLong(), TimeUnit.SECONDS)
        // Runs for every request. It logs in as the Hub service and reads userAgent in one
        // transaction, so the token is obtained when the request is sent rather than once at
        // construction.
        val authInterceptor = Interceptor { chain ->
            val (authToken, agent) = transactional {
                Pair(AccessToken.encodeHeader(hubAuthenticationClient.loginAsHubService()), userAgent)
            }
            val authenticatedRequest = chain.request().newBuilder()
                    .addHeader("Authorization", authToken)
                    .addHeader("user-agent", agent)
                    .build()
            chain.proceed(authenticatedRequest)
        }
        builder.addInterceptor(authInterceptor)
        // The logging interceptor is added after the auth interceptor, so it sees the added
        // headers, which is why Authorization is redacted.
        if (ConfigurationUtil.isTestMode()) {
            val loggingInterceptor = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { message -> logger.debug(message) })
            loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
            // keep the hub token out of the request log
            loggingInterceptor.redactHeader("Authorization")
            builder.addInterceptor(loggingInterceptor)
        }
        // With a key, the socket factory comes from the SSL context built on sslKey, and servers
        // are checked against the first X509 trust manager of the shared trust storage; first()
        // throws if there is none.
        if (sslKey != null) {
            val sslSocketFactory = createSSLContext(sslKey).socketFactory
            val trustManager = trustManagersOf(trustStorage).filterIsInstance(X509TrustManager::class.java).first()
            builder.sslSocketFactory(sslSocketFactory, trustManager)
        }
        // makeRetro supplies the Retrofit builder for serverUrl, and UpsourceRestAPI is then bound
        // to this client.
        val retrofit = makeRetro(serverUrl, builder.build()).build()
        this.upsourceClient = retrofit.create(UpsourceRestAPI::class.java)
    }

    /**
     * Connectivity check that skips result: on a non-2xx reply Retrofit's body() is null, so the
     * !! throws NullPointerException.
     */
    fun test() {
        version = upsourceClient.version().execute().body()!!.server
    }

    companion object : KLogging() {

        /**
         * Upper bound in seconds for both timeouts, and also the value used when a timeout is out
         * of range.
         */
        private const val MAX_TIMEOUT = 300
    }
}
