/*
 * Keeps the registered plugins in registration order without duplicates. cancelAll iterates over a
 * snapshot copy of the set.
 */
package io.soldelio

import io.soldelio.plugin.PluginDispatcher

/**
 * The plugins registered in Soldelio.init.
 */
class DispatcherSet : LinkedHashSet<PluginDispatcher>() {
    fun getIds(): List<PluginID> = map { it.id }

    fun cancelAll() = toList().cancelAll()
}
