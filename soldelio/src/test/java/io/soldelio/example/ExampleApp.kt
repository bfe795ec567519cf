/*
 * Application that Robolectric builds for ExampleRun: it creates an activity plugin and a traffic
 * plugin with batch sync, writes its own token into the package meta-data, and then hands both
 * plugins to Soldelio.init.
 */
package io.soldelio.example

import android.app.Application
import io.soldelio.Soldelio
import io.soldelio.activity.ActivityPlugin
import io.soldelio.supplyManifestMetaData
import io.soldelio.traffic.TrafficPlugin
import io.soldelio.traffic.data.SyncType
import io.soldelio.traffic.data.TrafficConfig

/**
 * An app using the SDK. Its manifest would hold
 * `<meta-data android:name="soldelio_token" android:value="example-token" />`.
 */
class ExampleApp : Application() {
    val activity = ActivityPlugin()
    val traffic = TrafficPlugin(TrafficConfig(syncType = SyncType.BATCH()))

    override fun onCreate() {
        super.onCreate()
        supplyManifestMetaData(TOKEN)
        Soldelio.init(this, activity, traffic)
    }

    companion object {
        const val TOKEN = "example-token"
    }
}
