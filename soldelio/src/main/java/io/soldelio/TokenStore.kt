/*
 * Keeps a Token as one string preference under a fixed key.
 */
package io.soldelio

import android.content.SharedPreferences

class TokenStore (prefs: SharedPreferences) : PreferenceStore<Token>(prefs) {

    override fun save(item: Token) = prefs.edit().putString(KEY_user_token, item).apply()

    /**
     * Gives null when no token has been saved or after clear.
     */
    override fun load() = prefs.getString(KEY_user_token, null)

    override fun clear() = prefs.edit().remove(KEY_user_token).apply()

    private companion object {
        const val KEY_user_token = "KEY_user_token"
    }
}
