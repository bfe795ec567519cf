/*
 * Drops the stored user token and re-authenticates. On success it saves and returns the new token;
 * otherwise it returns null with no token stored.
 */
package io.soldelio

import io.soldelio.core.data.local.OK
import io.soldelio.core.data.local.Result

class UserTokenRefresher(
		private val userTokenStorage: TokenStore,
		private val userTokenProvider: AuthRepository
) {
	fun refreshToken(): String? {
		userTokenStorage.clear()
		val token = userTokenProvider.authenticateUser().let {
			if (it is OK) it.data as String
			else null
		}
		return token?.also { userTokenStorage.save(it) }
	}
}
