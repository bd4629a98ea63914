package jetbrains.youtrack.integration.upsource.impl.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * The review server's calls: JSON posted to ~rpc/<method>, answered with a result or an error.
 * The version call answers its fields bare.
 */
interface UpsourceRestAPI {
    @get:POST("~rpc/getAllProjects")
    val allProjects: Call<UpsourceResponse>

    @POST("~rpc/getRevisionsListFiltered")
    fun getChanges(@Body request: UpsourceRevisionsList): Call<UpsourceResponse>

    @POST("~rpc/findCommits")
    fun findCommits(@Body request: UpsourceFindCommits): Call<UpsourceResponse>

    @GET("~rpc/version")
    fun version(): Call<UpsourceVersion>
}
