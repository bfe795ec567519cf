/*
 * Robolectric tests of the public Soldelio calls against the test backend. They cover
 * registration, opt-in and opt-out kept both remotely and locally, user switching, token refresh,
 * refused and offline calls, account deletion and data export. The assertions read TestPlugin's
 * dispatched and cancelled counters and the context and storage init gave it.
 */
package io.soldelio

import android.os.Looper
import io.soldelio.core.data.local.Error
import io.soldelio.core.data.local.OK
import io.soldelio.core.data.local.OptResult
import io.soldelio.core.data.local.Result
import io.soldelio.util.UnresolvedTokenException
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class SoldelioTest : SdkTest() {
    private val plugin = TestPlugin("p1")

    private fun token() = Soldelio.koin().get<TokenStore>().load()

    /**
     * Opted-in plugin IDs are stored locally with a long, so the keys present tell which plugins
     * are opted in.
     */
    private fun localOptIns() = Soldelio.koin().get<PluginPreferences>().loadLongs(listOf("p1", "p2"))

    private fun exported() = (Soldelio.exportData() as OK).data as JsonArray

    @Test
    fun initHandsPluginsContextAndStoreAndRegistersThem() {
        init(plugin)

        assertSame(app, plugin.givenContext)
        assertSame(Soldelio.koin().get<PayloadRepository>(), plugin.givenStorage)
        val states = Soldelio.isOptIn()
        assertEquals(1, states.size)
        assertSame(plugin, states[0].plugin)
        // A newly registered plugin starts opted out.
        assertFalse(states[0].optIn)
    }

    @Test
    fun optInAndOptOutKeepStatesOnBackendAndLocally() {
        init(plugin)

        val optIn = Soldelio.optIn(plugin) as OK
        assertTrue((optIn.data as OptResult).containsKey("p1"))
        assertEquals(1, plugin.dispatched)
        assertEquals(setOf("p1"), localOptIns().keys)
        assertTrue(Soldelio.isOptIn(plugin).optIn)

        var optOut: Result? = null
        // This form of optOut answers through a callback, hence the wait.
        Soldelio.optOut(plugin) { optOut = it }
        waitUntil { optOut != null }
        assertTrue(optOut is OK)
        assertEquals(1, plugin.cancelled)
        assertTrue(localOptIns().isEmpty())
        assertFalse(Soldelio.isOptIn(plugin).optIn)
    }

    @Test
    fun backendDownGivesDisconnectedAndOptStatesFromLocalCache() {
        val other = TestPlugin("p2")
        init(plugin, other)
        // Opting p1 in while online gives the local cache one opt-in for the offline check to
        // return.
        Soldelio.optIn(plugin)

        backend.stop()
        try {
            assertTrue(Soldelio.optIn(other) is Error.DISCONNECTED)
            assertEquals(0, other.dispatched)
            assertEquals(listOf(true, false), Soldelio.isOptIn(listOf(plugin, other)).map { it.optIn })
        } finally {
            // Restarting the backend in finally keeps later tests on a running backend.
            backend.start()
        }
    }

    @Test
    fun userIdIsKeptAndANewOneIsAuthenticatedWithOldUserDataCleared() {
        init(plugin)
        val generated = Soldelio.getUserId()
        assertEquals(generated, Soldelio.getUserId())
        Soldelio.optIn(plugin)
        val token = token()

        // The same ID is not authenticated again: the token stays
        assertEquals(OK(), Soldelio.setUserId(generated))
        assertEquals(token, token())

        // Switching to bob authenticates him. The OK data is the new stored token, p1 is cancelled
        // and its local opt-in is cleared.
        val result = Soldelio.setUserId("bob") as OK
        assertEquals("bob", Soldelio.getUserId())
        assertEquals(result.data, token())
        assertNotEquals(token, token())
        assertEquals(1, plugin.cancelled)
        assertTrue(localOptIns().isEmpty())
        assertFalse(Soldelio.isOptIn(plugin).optIn)
    }

    @Test
    fun expiredTokenIsRefreshedAndTheRequestRetried() {
        init(plugin)
        // The test expects the backend to answer this stale token with 401. TokenAuthenticator
        // then refreshes it and retries, so the opt-in succeeds with a new token.
        Soldelio.koin().get<TokenStore>().save("expired")

        assertTrue(Soldelio.optIn(plugin) is OK)
        assertNotEquals("expired", token())
    }

    @Test
    fun refusedCallsComeBackUnchangedAndChangeNothingLocally() {
        init(plugin, appToken = "unknown-app")
        val userId = Soldelio.getUserId()

        // An unknown app token makes the backend refuse authentication with 403, and the stored
        // user ID is kept.
        assertEquals(403, (Soldelio.setUserId("bob") as Error.REST).code)
        assertEquals(userId, Soldelio.getUserId())
        // The token refresh is refused too, so the 401 comes back
        assertEquals(401, (Soldelio.optIn(plugin) as Error.REST).code)
        assertEquals(0, plugin.dispatched)
        assertTrue(localOptIns().isEmpty())
    }

    @Test
    fun appWithoutTokenCannotAuthenticate() {
        init(plugin, appToken = null)

        // Without the manifest token, resolve throws UnresolvedTokenException, and the call ends
        // as Error.OTHER carrying that exception.
        assertTrue((Soldelio.setUserId("bob") as Error.OTHER).e is UnresolvedTokenException)
    }

    @Test
    fun deleteAccountDeletesProfileAndResets() {
        init(plugin)
        Soldelio.optIn(plugin)
        val userId = Soldelio.getUserId()
        worker { plugin.givenStorage!!.add(PluginData("{}")) }

        assertEquals(OK(), worker { Soldelio.deleteAccount() })
        assertEquals(1, plugin.cancelled)
        // No task is left on the main looper, so no periodic sync remains scheduled.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
        assertEquals(0, worker { plugin.givenStorage!!.size() })
        assertNull(token())
        assertTrue(localOptIns().isEmpty())
        // A new user ID is generated after the reset.
        assertNotEquals(userId, Soldelio.getUserId())
        // The backend forgot the user's agreements
        Soldelio.setUserId(userId)
        assertFalse(Soldelio.isOptIn(plugin).optIn)
    }

    @Test
    fun exportDataAndDeleteDataReachTheUsersDataOnBackend() {
        init(plugin)
        worker {
            plugin.givenStorage!!.add(PluginData("""{"steps":1}"""))
            // Uploading directly puts the payload on the backend without waiting for a tick.
            Soldelio.koin().get<PayloadRepository>().upload()
        }

        // Export returns the uploaded payloads, with the stored one first.
        assertEquals(1, exported()[0].asJsonObject["steps"].asInt)
        assertEquals(OK(), Soldelio.deleteData())
        assertEquals(0, exported().size())
    }
}
