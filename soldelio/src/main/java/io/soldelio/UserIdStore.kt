/*
 * Keeps the UserId as one string preference, applied asynchronously on save and clear.
 */
package io.soldelio

import android.content.SharedPreferences

class UserIdStore (prefs: SharedPreferences) : PreferenceStore<UserId>(prefs) {

    override fun save(item: UserId) = prefs.edit().putString(KEY_USER_ID, item).apply()

    override fun load() = prefs.getString(KEY_USER_ID, null)

    override fun clear() = prefs.edit().remove(KEY_USER_ID).apply()

    /**
     * This key is public, while the token and session keys are private to their classes.
     */
    companion object{
        const val KEY_USER_ID = "KEY_USER_ID"
    }

}
