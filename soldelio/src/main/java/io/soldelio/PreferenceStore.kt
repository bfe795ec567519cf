/*
 * Base for typed stores that implement Holder over a given SharedPreferences.
 */
package io.soldelio

import android.content.SharedPreferences

abstract class PreferenceStore<T> (val prefs: SharedPreferences) : Holder<T> {
    override fun getPreferences() = prefs
}
