/*
 * Reads the advertising ID from Google Play services and saves each fresh answer as the fallback
 * for later failures.
 */
package io.soldelio

import android.content.Context
import androidx.annotation.WorkerThread
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.soldelio.core.data.local.AdId

/**
 * Reads the advertising ID from Google Play services and keeps it; when Play services cannot
 * answer, the kept one is used.
 */
class AdIdResolver(private val context: Context, private val storage: AdIdStorage) {
    @WorkerThread
    fun getAdId(): AdId = try {
        AdvertisingIdClient.getAdvertisingIdInfo(context)
            .let { AdId(it.id, it.isLimitAdTrackingEnabled) }
            .also(storage::save)
    } catch (e: Exception) {
        // Any exception here gives the last saved AdId, or one with both fields null when nothing
        // has been saved yet.
        storage.load() ?: AdId(null, null)
    }
}
