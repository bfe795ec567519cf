/*
 * Turns the freshest last known device location into a plugin payload. A missing permission or the
 * absence of any fix yields a payload without a location.
 */
package io.soldelio

import android.content.Context
import android.location.LocationManager
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

interface LocationReader {
    /** A payload with the location under "location", or an empty one when there is none. */
    fun readLocation(): PluginData
}

/**
 * Reads the newest last known location of the device's providers.
 */
class LastKnownLocationReader(context: Context) : LocationReader {

    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val gson by lazy { Gson() }

    override fun readLocation(): PluginData {
        val location = try {
            // Only enabled providers are asked. Providers without a fix drop out, and the fix with
            // the largest time wins.
            manager.getProviders(true).mapNotNull(manager::getLastKnownLocation).maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
        // Gson skips null fields by default, so a missing location serializes as {}.
        return PluginData(gson.toJson(Holder(location?.let(::toLocationData))))
    }

    private data class Holder(@SerializedName("location") val location: LocationData?)
}
