/*
 * Pairs a plugin with whether the user has opted it in.
 */
package io.soldelio.core.data.local

import io.soldelio.plugin.Plugin

data class OptState(val plugin: Plugin, val optIn: Boolean)
