/*
 * Extension helpers for lists of plugins: turning IDs into a JSON array, picking opted-in
 * dispatchers, and cancelling or dispatching them in bulk.
 */
package io.soldelio

import com.google.gson.JsonArray
import io.soldelio.core.data.local.OptState
import io.soldelio.plugin.PluginDispatcher

fun List<PluginID>.toJsonArray() = JsonArray(size).also { forEach(it::add) }

/**
 * The type check in the filter is what makes the later cast safe from failing.
 */
fun List<OptState>.filterActive() = filter { it.optIn && it.plugin is PluginDispatcher }.map { it.plugin as PluginDispatcher }

fun List<PluginDispatcher>.cancelAll() = forEach(PluginDispatcher::cancel)

fun Collection<PluginDispatcher>.dispatchAll() = forEach(PluginDispatcher::dispatch)

/**
 * When two elements give the same key, the later one replaces the earlier.
 */
inline fun <K, V> Array<V>.toHashMap(block: (V) -> K): HashMap<K, V> = HashMap<K, V>(size).also { map -> forEach { map[block(it)] = it } }
