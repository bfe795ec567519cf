/*
 * Runs a Retrofit call synchronously on the calling thread and turns both HTTP replies and thrown
 * exceptions into one Result.
 */
package io.soldelio

import io.soldelio.core.data.local.Error
import io.soldelio.core.data.local.OK
import io.soldelio.core.data.local.Result
import retrofit2.Call
import retrofit2.HttpException
import java.io.IOException

fun <T> toResult(call: () -> Call<T>): Result {
    return try {
        val response = call().execute()
        when (response.isSuccessful){
            // An empty success body, such as a 204 reply, still yields OK, with true in place of
            // the body.
            true -> OK(response.body() ?: true)
            else -> Error.REST(response.code(), HttpException(response))
        }
    } catch (e: Exception) {
        e.printStackTrace()
        // Exceptions are sorted by type: I/O failures count as disconnection, and anything else
        // becomes OTHER.
        when (e) {
            is HttpException -> Error.REST(e.code(), e)
            is IOException -> Error.DISCONNECTED(e)
            else -> Error.OTHER(e)
        }
    }
}
