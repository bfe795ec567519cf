/*
 * Robolectric tests that drive both plugins end to end. Transitions are fed through each
 * receiver's PendingIntent as Play services would send them, and GPS fixes come from the shadow
 * LocationManager. Results are read back from the payload table. The tests rely on init
 * registering the plugins and on waitUntil for asynchronous recording.
 */
package io.soldelio

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.soldelio.activity.ActivityPlugin
import io.soldelio.activity.ActivityReceiver
import io.soldelio.traffic.TrafficPlugin
import io.soldelio.traffic.VehicleActivityReceiver
import io.soldelio.traffic.data.SyncType
import io.soldelio.traffic.data.TrafficConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class PluginsTest : SdkTest() {
    private val locationManager by lazy { app.getSystemService(LocationManager::class.java) }

    /**
     * Without fine location permission, both plugins catch the SecurityException and store
     * nothing, so every test grants it first.
     */
    @Before
    fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun stored(): List<JsonObject> =
        worker { Soldelio.koin().get<PayloadDao>().getAll() }.map { JsonParser.parseString(it.data).asJsonObject }

    /** Sends transitions through the receiver's PendingIntent, as Play services delivers them. */
    private fun deliver(pendingIntent: android.app.PendingIntent, activity: Int, transition: Int) {
        val result = ActivityTransitionResult(listOf(ActivityTransitionEvent(activity, transition, SystemClock.elapsedRealtimeNanos())))
        val intent = Intent()
        // The result is written under the extra that extractResult reads, so the receiver cannot
        // tell it apart from a real delivery.
        SafeParcelableSerializer.serializeToIntentExtra(result, intent, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
        pendingIntent.send(app, 0, intent)
        // Idling the main looper delivers the broadcast to onReceive before this returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun simulateLocation(latitude: Double) {
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Advances the main looper by a second so the simulated fix is dispatched to listeners.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Gives each stored payload's traffic array as a list of latitudes, for example [[1.0, 2.0],
     * [3.0]].
     */
    private fun trafficPayloads() = stored().map { it.getAsJsonArray("traffic").map { location -> location.asJsonObject["latitude"].asDouble } }

    /**
     * Reads a private field by reflection, so renaming manager, client or apiClient breaks the
     * tests that use it.
     */
    private fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    @Test
    fun activityTransitionsAreStoredWithTheLastKnownLocation() {
        init(ActivityPlugin())
        // The fix exists before the transition, so the recorder's last known location has latitude
        // 52.5.
        simulateLocation(52.5)

        deliver(ActivityReceiver.getPendingIntent(app), DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER)
        // Recording runs through goAsync, so the payload only appears later.
        waitUntil { stored().isNotEmpty() }

        val payload = stored().single()
        val activity = payload.getAsJsonArray("activities").single().asJsonObject
        assertEquals("walk", activity["type"].asString)
        assertEquals("enter", activity["transition"].asString)
        assertEquals(52.5, payload.getAsJsonObject("location")["latitude"].asDouble, 0.0)
    }

    /** Drives a trip of locations 1, 2 and 3, with the first batch stored by [storeBatch] after 2. */
    private fun tripStoresBatchesAndTheRestOnExit(syncType: SyncType, storeBatch: () -> Unit) {
        init(TrafficPlugin(TrafficConfig(syncType = syncType)))
        val vehicle = VehicleActivityReceiver.createPendingIntent(app)

        // Trace for BATCH(2): fixes 1 and 2 fill a batch, which is stored as [1, 2], and fix 3
        // waits until the exit's stopTrip stores [3]. For PERIODIC(60_000), the one-minute idle in
        // storeBatch fires the tick that stores [1, 2].
        deliver(vehicle, DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER)
        simulateLocation(1.0)
        simulateLocation(2.0)
        storeBatch()
        waitUntil { stored().size == 1 }
        simulateLocation(3.0)
        deliver(vehicle, DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_EXIT)
        waitUntil { stored().size == 2 }

        assertEquals(listOf(listOf(1.0, 2.0), listOf(3.0)), trafficPayloads())
        // No updates after the trip
        simulateLocation(4.0)
        // stopTrip removed the updates, so fix 4 adds no payload.
        assertEquals(2, stored().size)
    }

    @Test
    fun batchTripStoresEveryBatchSizeLocations() = tripStoresBatchesAndTheRestOnExit(SyncType.BATCH(2)) {}

    @Test
    fun periodicTripStoresOnEachTick() = tripStoresBatchesAndTheRestOnExit(SyncType.PERIODIC(60_000)) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
    }

    @Test
    fun dispatchConnectsTheTransitionClientsAndCancelEndsTheTrip() {
        val activity = ActivityPlugin()
        val traffic = TrafficPlugin(TrafficConfig(syncType = SyncType.BATCH(10)))
        init(activity, traffic)

        activity.dispatch()
        traffic.dispatch()
        // isConnecting shows that dispatch called connect on each plugin's GoogleApiClient.
        assertTrue((activity.field("manager").field("apiClient") as GoogleApiClient).isConnecting)
        assertTrue((traffic.field("client").field("apiClient") as GoogleApiClient).isConnecting)

        deliver(VehicleActivityReceiver.createPendingIntent(app), DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER)
        simulateLocation(1.0)
        // Cancelling mid-trip flushes the buffer, so fix 1 is stored even though no exit arrived.
        // The activity plugin stores nothing.
        activity.cancel()
        traffic.cancel()
        waitUntil { stored().size == 1 }
        assertEquals(listOf(listOf(1.0)), trafficPayloads())
    }
}
