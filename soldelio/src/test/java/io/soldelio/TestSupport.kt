/*
 * Shared setup for the SDK's Robolectric tests: a lazily started BackendStub whose URL is written
 * to the soldelio.baseUrl system property, package meta-data written as an app's merged manifest
 * would hold it, and a plugin that records what the SDK does with it. SdkTest ties these together.
 * Its init touches backend first, so the property is set before Soldelio.init runs, then writes
 * the meta-data, then starts the SDK. After each test, stopKoin stops the global Koin context.
 * worker and waitUntil let tests make @WorkerThread calls and wait for work posted to the main
 * looper.
 */
package io.soldelio

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Looper
import io.soldelio.plugin.PluginAPI
import io.soldelio.stubs.BackendStub
import org.junit.After
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

/**
 * The only app token the shared backend accepts, and init's default; any other token is refused at
 * POST /auth with 403.
 */
const val APP_TOKEN = "app-token"

/** The backend stand-in; the SDK reads its URL once, so one serves every test. */
val backend: BackendStub by lazy {
    // The property is set in also(), after start(), because url only carries the real port once
    // the server is bound.
    BackendStub(setOf(APP_TOKEN)).start().also { System.setProperty("soldelio.baseUrl", it.url) }
}

/**
 * Puts into the package's meta-data what an app's merged manifest holds: its token, and the
 * version that Play services' library brings. Robolectric runs the library's own manifest.
 */
fun Application.supplyManifestMetaData(appToken: String?) {
    // A new Bundle replaces the whole meta-data, so a token from an earlier call does not survive;
    // the !! assumes applicationInfo is present.
    shadowOf(packageManager).getInternalMutablePackageInfo(packageName).applicationInfo!!.metaData = Bundle().apply {
        // A null appToken leaves the key out, for an app whose manifest lacks a token; the other
        // entry is written either way.
        appToken?.let { putString("soldelio_token", it) }
        putInt("com.google.android.gms.version", 12451000)
    }
}

/** A plugin as an app hands it in, counting what the SDK does with it. */
class TestPlugin(override val id: PluginID) : PluginAPI {
    /**
     * Each holds the last value the SDK passed in, and stays null until that setter is called.
     */
    var givenContext: Context? = null
    var givenStorage: PayloadBuffer? = null
    /**
     * These count calls, so a test can check how many times the SDK dispatched or cancelled, not
     * only whether it did.
     */
    var dispatched = 0
    var cancelled = 0

    override fun setContext(context: Context) { givenContext = context }
    override fun setPluginDataStorage(storage: PayloadBuffer) { givenStorage = storage }
    override fun dispatch() { dispatched++ }
    override fun cancel() { cancelled++ }
}

@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    val app: Application = RuntimeEnvironment.getApplication()

    /** Starts the SDK as an app does, with [appToken] in its manifest's meta-data. */
    fun init(vararg plugins: PluginAPI, appToken: String? = APP_TOKEN) {
        // Reading backend starts the server and sets soldelio.baseUrl on first use.
        backend
        app.supplyManifestMetaData(appToken)
        Soldelio.init(app, *plugins)
    }

    @After
    fun stopSdk() {
        stopKoin()
    }

    /** Runs a @WorkerThread call off the main thread. */
    fun <T> worker(block: () -> T): T = Executors.newSingleThreadExecutor().let {
        // get() blocks the test thread until block returns and rethrows its failure wrapped in
        // ExecutionException; finally shuts down the per-call executor even then.
        try { it.submit(block).get() } finally { it.shutdown() }
    }

    /** Runs the main looper until [condition] holds, for up to ten seconds. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // The condition is checked first, so the method returns at once if it already holds; after
        // ten seconds, check throws IllegalStateException("timed out").
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling runs the work posted to the main looper, and the 10 ms sleep gives background
            // threads time to progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
