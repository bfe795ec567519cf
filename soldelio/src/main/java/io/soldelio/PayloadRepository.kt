/*
 * Buffers plugin payloads in Room and uploads them together with a freshly built device payload.
 * The last upload error is held in memory and reported by the next device payload.
 */
package io.soldelio

import androidx.annotation.WorkerThread
import com.google.gson.Gson
import io.soldelio.core.data.local.Error
import io.soldelio.core.data.local.Result
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Where plugins store their collected data until a sync uploads it.
 */
interface PayloadBuffer {
    @WorkerThread
    fun add(data: PluginData)

    @WorkerThread
    fun size(): Int
}

class PayloadRepository(
    private val dao: PayloadDao,
    private val remote: RemoteDataSource,
    private val deviceInfo: DeviceInfoCollector
) : PayloadBuffer, KoinComponent {

    private val gson by lazy { Gson() }
    /**
     * Koin resolves this on first use, not when the repository is constructed.
     */
    private val sessionRepo: SessionRepository by inject()

    /** The error of the last failed upload, sent with the next device payload. */
    private var lastError: Error? = null

    override fun add(data: PluginData) = dao.insert(Payload(data.json))

    override fun size(): Int = dao.count()

    /** Deletes the user's data on the backend. */
    fun deleteData(): Result = remote.deleteData()

    /** Fetches the user's data from the backend. */
    fun exportData(): Result = remote.exportData()

    /** Drops every stored payload. */
    @WorkerThread
    fun clearPayloads() = dao.deleteAll()

    /**
     * Uploads the stored payloads with one device payload; they are removed only once the
     * backend took them.
     */
    @WorkerThread
    fun upload(): Result {
        sessionRepo.renewSession()
        val payloads = dao.getAll()
        // Example: the rows {"a":1} and {"b":2} become three objects, with the device one last. A
        // row that is not a JSON object throws here, before anything is sent or deleted.
        val requests = (payloads.map { it.data } + deviceInfo.collect(lastError).json)
            .map { DataUtils.toJsonObject(gson, it) }
        return remote.uploadRequests(requests).also { result ->
            lastError = result as? Error
            // Only the rows read above are deleted, so payloads added during the upload survive.
            // On an error, everything stays for the next attempt.
            if (lastError == null) dao.delete(payloads)
        }
    }
}
