/*
 * Layers the plugin contract. Plugin has only an ID, PluginDispatcher adds starting and stopping
 * collection, and PluginAPI adds the context and payload store. ActivityPlugin and TrafficPlugin
 * need these set before dispatch.
 */
package io.soldelio.plugin

import android.content.Context
import io.soldelio.PayloadBuffer
import io.soldelio.PluginID

interface Plugin {
    val id: PluginID
}

interface PluginDispatcher : Plugin {
    /** Starts the plugin's data collection. */
    fun dispatch()

    /** Stops the plugin's data collection. */
    fun cancel()
}

/**
 * A plugin handed to Soldelio.init: it gets the app context and the store for its data.
 */
interface PluginAPI : PluginDispatcher {
    fun setContext(context: Context)

    fun setPluginDataStorage(storage: PayloadBuffer)
}
