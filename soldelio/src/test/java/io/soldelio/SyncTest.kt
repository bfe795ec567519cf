/*
 * Robolectric tests of syncing. The 15-minute tick uploads stored payloads plus one device
 * payload, and a failed upload keeps its payloads and reports its error next time. The boot
 * broadcast redispatches only the plugins that are opted in.
 */
package io.soldelio

import android.content.Intent
import android.os.Looper
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.soldelio.core.data.local.Error
import io.soldelio.core.data.local.OK
import io.soldelio.core.data.local.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.TimeZone

class SyncTest : SdkTest() {
    private val plugin = TestPlugin("p1")
    private val store get() = plugin.givenStorage!!

    private fun exported() = ((Soldelio.exportData() as OK).data as JsonArray).map(JsonObject::class.java::cast)

    /**
     * Passing null restores the JVM's own default zone for the tests that follow.
     */
    @After
    fun restoreTimeZone() = TimeZone.setDefault(null)

    @Test
    fun tickUploadsStoredPayloadsWithOneDevicePayload() {
        // Daylight saving is in force there from October to April
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"))
        init(plugin)
        Soldelio.optIn(plugin)
        // A session 25 hours old must be replaced by renewSession, which the session_id check
        // below confirms.
        Soldelio.koin().get<SessionPreferences>().save(Session("old", timestamp() - Duration.ofHours(25).toMillis()))
        worker {
            store.add(PluginData("""{"a":1}"""))
            store.add(PluginData("""{"b":2}"""))
        }

        // Fifteen minutes equals SYNC_INTERVAL_MS, so the first tick fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        waitUntil { worker { store.size() } == 0 }

        val data = exported()
        // Stored payloads come in id order, with the device payload last.
        assertEquals(listOf(setOf("a"), setOf("b"), setOf("device")), data.map { it.keySet() })
        val device = data[2].getAsJsonObject("device")
        assertTrue(device["optin_p1"].asBoolean)
        assertFalse(device.has("sync_error"))
        assertEquals(Soldelio.koin().get<InstallationIdRepository>().getInstallationId(), device["install_id"].asString)
        assertNotEquals("old", device["session_id"].asString)
        val offset = ZoneId.of("Australia/Sydney").rules.getOffset(Instant.ofEpochMilli(device["device_timestamp_utc"].asLong))
        // The zone offset at the device timestamp, such as +11:00 in daylight saving, must appear
        // without the colon, as +1100.
        assertEquals(offset.id.replace(":", ""), device["timezone"].asString)
    }

    @Test
    fun failedUploadKeepsPayloadsAndTheNextDevicePayloadCarriesItsError() {
        init(plugin)
        val repository = Soldelio.koin().get<PayloadRepository>()
        worker { store.add(PluginData("""{"a":1}""")) }

        backend.stop()
        try {
            // With the backend stopped, the upload fails as DISCONNECTED and the payload stays.
            assertTrue(worker { repository.upload() } is Error.DISCONNECTED)
        } finally {
            backend.start()
        }
        assertEquals(1, worker { store.size() })

        assertTrue(worker { repository.upload() } is OK)
        val data = exported()
        assertEquals(listOf(setOf("a"), setOf("device")), data.map { it.keySet() })
        // The retry's device payload reports the earlier failure's ConnectException under
        // sync_error.
        assertTrue(data[1].getAsJsonObject("device")["sync_error"].asString.contains("ConnectException"))
    }

    @Test
    fun bootBroadcastRedispatchesOnlyOptedInPlugins() {
        val other = TestPlugin("p2")
        init(plugin, other)
        Soldelio.optIn(plugin)

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The opt-in dispatched p1 once and the boot broadcast makes it twice, while p2, never
        // opted in, stays at zero.
        waitUntil { plugin.dispatched == 2 }
        assertEquals(0, other.dispatched)
    }
}
