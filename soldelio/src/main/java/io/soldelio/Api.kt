/*
 * Declares the Retrofit interfaces of the backend. Auth issues the user's token, agreements hold
 * the per-plugin opt-ins, and data takes uploads and serves export and deletion. Each method
 * returns an unexecuted Call that the caller must run.
 */
package io.soldelio

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import io.soldelio.core.data.local.OptResult
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST

data class AuthRequest(
    @SerializedName("app_token") val appToken: String,
    @SerializedName("user_id") val userId: UserId,
    @SerializedName("install_id") val installId: String?
)

interface AuthApi {
    /** Answers the user's token. */
    @POST("auth")
    fun authenticate(@Body request: AuthRequest): Call<Token>
}

/** Each call answers the user's agreements: plugin ID to opt-in time. */
interface AgreementApi {
    @GET("agreements")
    fun getAgreements(): Call<OptResult>

    @POST("agreements")
    fun addAgreements(@Body pluginIds: JsonArray): Call<OptResult>

    @HTTP(method = "DELETE", path = "agreements", hasBody = true)
    fun removeAgreements(@Body pluginIds: JsonArray): Call<OptResult>

    @DELETE("profile")
    fun deleteProfile(): Call<Void>
}

interface DataApi {
    /**
     * Sends every payload as one JSON array, and Void means the response body is ignored.
     */
    @POST("data")
    fun upload(@Body request: List<JsonObject>): Call<Void>

    @GET("data")
    fun exportData(): Call<JsonArray>

    @DELETE("data")
    fun deleteAll(): Call<Void>
}
