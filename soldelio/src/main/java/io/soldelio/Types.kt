/*
 * The aliases are plain strings and longs, so the compiler cannot tell them apart.
 */
package io.soldelio

typealias PluginID = String
typealias Timestamp = Long
typealias Token = String
typealias UserId = String

inline fun <T> T?.orIfNull(block: () -> T): T = this ?: block()
