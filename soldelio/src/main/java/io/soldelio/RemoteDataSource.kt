/*
 * Exposes three backend calls: delete all, export, and upload of JSON objects. Each is wrapped by
 * toResult so callers receive a Result.
 */
package io.soldelio

import com.google.gson.JsonObject
import io.soldelio.core.data.local.Result

class RemoteDataSource(private val dataApi: DataApi) {
    fun deleteData(): Result {
        return toResult { dataApi.deleteAll() }
    }

    fun exportData(): Result {
        return toResult { dataApi.exportData() }
    }

    fun uploadRequests(request: List<JsonObject>): Result {
        return toResult { dataApi.upload(request) }
    }

}
