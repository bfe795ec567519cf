/*
 * Records GPS fixes while the device is in a vehicle. VehicleActivityReceiver calls startTrip and
 * stopTrip, and each trip gets a fresh buffer chosen by config.syncType. Fixes arrive through
 * onLocationChanged on the main looper, and the buffer stores its batches through the
 * LocationRepository built on the plugin's payload store. dispatch only connects the transition
 * client, while cancel also ends any trip under way.
 */
package io.soldelio.traffic

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import io.soldelio.ActivityTransitionClient
import io.soldelio.CountLocationBuffer
import io.soldelio.LocationBuffer
import io.soldelio.LocationRepository
import io.soldelio.PayloadBuffer
import io.soldelio.PeriodicLocationBuffer
import io.soldelio.PluginID
import io.soldelio.plugin.PluginAPI
import io.soldelio.traffic.data.SyncType
import io.soldelio.traffic.data.TrafficConfig

/**
 * Records the locations of trips in a vehicle, buffered as [config] says.
 */
class TrafficPlugin(private val config: TrafficConfig) : PluginAPI, LocationListener {
    override val id: PluginID = "traffic"

    private lateinit var locationManager: LocationManager
    private lateinit var client: ActivityTransitionClient
    private lateinit var repo: LocationRepository

    /** The buffer of the trip under way, null between trips. */
    private var buffer: LocationBuffer? = null

    override fun setContext(context: Context) {
        locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        client = ActivityTransitionClient(context)
    }

    override fun setPluginDataStorage(storage: PayloadBuffer) {
        repo = LocationRepository(storage)
    }

    override fun dispatch() = client.connect()

    override fun cancel() {
        client.disconnect()
        stopTrip()
    }

    internal fun startTrip() {
        // A repeated enter event keeps the running buffer and the existing registration.
        if (buffer != null) return
        buffer = when (val type = config.syncType) {
            is SyncType.PERIODIC -> PeriodicLocationBuffer(repo, type.interval)
            is SyncType.BATCH -> CountLocationBuffer(repo, type.batchSize)
        }.also { it.onStart() }
        try {
            // A minimum distance of 0 means every fix at config.interval ms is delivered. Without
            // permission, the trip keeps a buffer that never fills.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, config.interval, 0f, this, Looper.getMainLooper())
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }

    /** Stops the location updates and stores what the buffer holds. */
    internal fun stopTrip() {
        // Updates are removed before onStop so that no fix reaches a flushed buffer. The null
        // buffer then makes any later callback a no-op.
        locationManager.removeUpdates(this)
        buffer?.onStop()
        buffer = null
    }

    override fun onLocationChanged(location: Location) {
        buffer?.addLocations(listOf(location))
    }
}
