/*
 * Keeps one Long per plugin ID in SharedPreferences; writes go through the edit helper, so they
 * are applied asynchronously.
 */
package io.soldelio

import android.content.SharedPreferences

class PluginPreferences(private val prefs: SharedPreferences) {

    fun saveLongs(map : Map<String,Long>) = prefs.edit { map.forEach { (pid, v) -> putLong(pid, v)} }

    /**
     * IDs with no stored value are skipped rather than mapped to -1.
     */
    fun loadLongs(plugins: List<String>): Map<String, Long> = plugins
            .filter(prefs::contains)
            .associateTo(HashMap()) { pid -> pid to prefs.getLong(pid, -1L) }

    fun removeKeys(pluginIDs: List<String>) { prefs.edit { pluginIDs.forEach{ key -> remove(key) } } }

    fun clearAll() { prefs.edit{ clear() } }

}
