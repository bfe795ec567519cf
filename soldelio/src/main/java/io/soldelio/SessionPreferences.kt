/*
 * Persists a Session as an ID string plus a creation time under two fixed keys, and rebuilds it on
 * load.
 */
package io.soldelio

import android.content.SharedPreferences
import io.soldelio.core.data.local.Session

class SessionPreferences (prefs: SharedPreferences) : PreferenceStore<Session>(prefs) {

    override fun save(item: Session) = prefs.edit{
        putString(KEY_SESSION_ID, item.id)
        putLong(KEY_SESSION_CREATED_AT, item.created)
    }

    /**
     * With no stored ID, load returns null; if only the ID exists, created comes back as -1.
     */
    override fun load() : Session? = prefs.getLong(KEY_SESSION_CREATED_AT, -1).let { created ->
        prefs.getString(KEY_SESSION_ID, null)?.let { id -> Session(id, created) }
    }

    private companion object {
        const val KEY_SESSION_ID = "KEY_SESSION_ID"
        const val KEY_SESSION_CREATED_AT = "KEY_SESSION_CREATED_AT"
    }
}
