/*
 * A single Robolectric test that calls the SDK's public API in order and prints each result. The
 * order matters: the server is started and soldelio.baseUrl is set before getApplication, because
 * LazyApplication delays creating ExampleApp, and so Soldelio.init, until that call. The test then
 * sets the user, opts a plugin in, advances the main looper so the periodic sync can upload, polls
 * the export, opts the plugin out and stops the server.
 */
package io.soldelio.example

import android.os.Looper
import com.google.gson.JsonArray
import io.soldelio.Soldelio
import io.soldelio.core.data.local.OK
import io.soldelio.stubs.BackendStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import java.time.Duration

/**
 * Starts [ExampleApp] under Robolectric, the Android host here, against the backend stand-in,
 * and prints what the SDK answers for the user and plugin given as example.user and
 * example.plugin (README: "Example").
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
@LazyApplication(LazyLoad.ON)
class ExampleRun {
    @Test
    fun run() {
        // The test starts its own server rather than using the shared backend, because this one
        // must accept ExampleApp.TOKEN rather than APP_TOKEN.
        val backend = BackendStub(setOf(ExampleApp.TOKEN)).start()
        System.setProperty("soldelio.baseUrl", backend.url)
        val app = RuntimeEnvironment.getApplication() as ExampleApp
        val userId = System.getProperty("example.user", "alice")
        // Any example.plugin value other than "traffic", or none at all, selects the activity
        // plugin.
        val plugin = if (System.getProperty("example.plugin") == "traffic") app.traffic else app.activity

        println("setUserId($userId) = ${Soldelio.setUserId(userId)}")
        println("getUserId() = ${Soldelio.getUserId()}")
        println("optIn(${plugin.id}) = ${Soldelio.optIn(plugin)}")
        println("isOptIn() = ${Soldelio.isOptIn().map { "${it.plugin.id}=${it.optIn}" }}")
        // The periodic sync uploads the device payload
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        var exported = Soldelio.exportData()
        // The loop polls up to 100 times at 100 ms intervals, about ten seconds. It stops once the
        // export is not an OK holding an empty JsonArray: for a failure or for non-array data the
        // safe call gives null, and null != true ends the loop; a non-empty array also ends it,
        // while an empty array keeps it polling.
        for (i in 1..100) {
            if (((exported as? OK)?.data as? JsonArray)?.isEmpty != true) break
            Thread.sleep(100)
            exported = Soldelio.exportData()
        }
        println("exportData() = $exported")
        println("optOut(${plugin.id}) = ${Soldelio.optOut(plugin)}")
        println("isOptIn(${plugin.id}) = ${Soldelio.isOptIn(plugin).optIn}")
        // The server is only stopped on this path, so if a call above throws, it keeps running.
        backend.stop()
    }
}
