/*
 * SharedPreferences helpers: a scoped edit that applies its changes, key removal, type-checked
 * saving, and lookup of a private preferences file.
 */
package io.soldelio

import android.content.Context
import android.content.SharedPreferences

fun SharedPreferences.edit(block: SharedPreferences.Editor.() -> Unit){
    val editor = this.edit()
    // All changes the block makes land on one editor, so they are committed together.
    editor.block()
    // apply updates memory at once, writes to disk later, and reports no success or failure.
    editor.apply()
}

fun SharedPreferences.remove(vararg keys: String) = edit { keys.forEach(this::remove) }

/**
 * Only these five types are accepted; any other value throws before apply runs, so nothing is
 * written.
 */
fun SharedPreferences.save(key: String, item: Any) = edit {
    when (item) {
        is String -> putString(key, item)
        is Long -> putLong(key, item)
        is Int -> putInt(key, item)
        is Boolean -> putBoolean(key, item)
        is Float -> putFloat(key, item)
        else -> throw IllegalArgumentException("Unsupported argument to store into preferences")
    }
}

fun Context.preferences(name: String): SharedPreferences = getSharedPreferences(name, Context.MODE_PRIVATE)
