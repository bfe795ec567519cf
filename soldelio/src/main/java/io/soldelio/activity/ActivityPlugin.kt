/*
 * Listens for activity transitions and records each one with the last known location. setContext
 * must run before setPluginDataStorage, because that call builds the recorder from the context.
 */
package io.soldelio.activity

import android.content.Context
import io.soldelio.ActivityRecorder
import io.soldelio.ActivityTransitionManager
import io.soldelio.LastKnownLocationReader
import io.soldelio.PayloadBuffer
import io.soldelio.PluginID
import io.soldelio.plugin.PluginAPI

/**
 * Records the user's activities, each with the last known location.
 */
class ActivityPlugin : PluginAPI {
    override val id: PluginID = "activity"

    private lateinit var context: Context
    private lateinit var manager: ActivityTransitionManager
    /**
     * Internal so that ActivityReceiver can record through it. It stays unset until
     * setPluginDataStorage runs.
     */
    internal lateinit var recorder: ActivityRecorder

    override fun setContext(context: Context) {
        this.context = context
        manager = ActivityTransitionManager(context)
    }

    override fun setPluginDataStorage(storage: PayloadBuffer) {
        recorder = ActivityRecorder(storage).apply { lastLocationRepo = LastKnownLocationReader(context) }
    }

    /**
     * Starting and stopping only connect or disconnect the transition manager.
     */
    override fun dispatch() = manager.connect()

    override fun cancel() = manager.disconnect()
}
