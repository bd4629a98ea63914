// Stand-in for the host's Retrofit set-up: Jackson bodies, unknown fields ignored.
package jetbrains.youtrack.integration

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

fun makeRetro(serverUrl: String, client: OkHttpClient): Retrofit.Builder = Retrofit.Builder()
    .baseUrl(if (serverUrl.endsWith("/")) serverUrl else "$serverUrl/")
    .client(client)
    .addConverterFactory(JacksonConverterFactory.create(ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)))
