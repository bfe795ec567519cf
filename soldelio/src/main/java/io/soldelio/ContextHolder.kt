/*
 * Wraps one Android Context in an object that exposes it.
 */
package io.soldelio

import android.content.Context

class ContextHolder(val context: Context)
