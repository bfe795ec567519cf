/*
 * Gives preference-backed stores a common save, load and clear contract. The default clear writes
 * with apply(), which updates memory at once and the disk later.
 */
package io.soldelio

import android.content.SharedPreferences

/**
 * A single value kept in preferences.
 */
interface Holder<T> {
    fun save(item: T)

    fun load(): T?

    /** Clears the whole preferences file; a store sharing its file overrides this. */
    fun clear() = getPreferences().edit().clear().apply()

    fun getPreferences(): SharedPreferences

    fun save(prefs: SharedPreferences, key: String, item: Any) = prefs.save(key, item)

    fun removeAll(prefs: SharedPreferences, vararg keys: String) = prefs.remove(*keys)
}
