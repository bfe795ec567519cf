/*
 * Persists one installation ID string under a fixed key in the "identity" preferences. load
 * returns null until save has run.
 */
package io.soldelio

import android.content.Context

private const val KEY_INSTALLATION_ID = "KEY_installation_id"

class InstallationStorage(context: Context) : PreferenceStore<String>(context.preferences("identity")) {

    override fun save(item : String) {
        save(getPreferences(), KEY_INSTALLATION_ID, item)
    }

    override fun load() : String? = getPreferences().getString(KEY_INSTALLATION_ID, null)

}
