/*
 * Coordinates plugin opt-in and opt-out with the remote profile, copying accepted results into
 * PluginPreferences and starting or cancelling dispatchers. Local state changes only when the
 * provider returns OK. Opt-state reads prefer the fetched profile and fall back to cached values.
 * Switching users authenticates the new ID first. On success it clears old user data, saves the
 * new ID and token, cancels every dispatcher and restarts collection.
 */
package io.soldelio

import androidx.annotation.WorkerThread
import io.soldelio.core.data.local.OK
import io.soldelio.core.data.local.OptResult
import io.soldelio.core.data.local.OptState
import io.soldelio.core.data.local.Result
import io.soldelio.plugin.Plugin
import io.soldelio.plugin.PluginDispatcher
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

class PluginOptManager(
		private val optStorage: PluginPreferences,
		private val userIdStorage: UserIdStore,
		private val userTokenStorage: TokenStore,
		private val optProvider: ProfileRepository
) : KoinComponent {

	fun optIn(vararg plugins: PluginDispatcher): Result {
		// Dispatchers keyed by their ID
		val dispatchers = plugins.toHashMap { it.id }
		val result = optProvider.optIn(dispatchers.keys.toList())
		if (result is OK && result.data is OptResult) {
			optStorage.saveLongs(result.data)
			dispatchers.values.dispatchAll()
		}
		return result
	}

	fun optOut(vararg plugins: PluginDispatcher): Result =
			optProvider.optOut(plugins.map { it.id }).apply {
				if (this is OK) {
					optStorage.removeKeys(plugins.map { it.id })
					plugins.toList().cancelAll()
				}
			}

	/**
	 * Returns states for requested Plugin's
	 */
	fun <P : Plugin> getOptStates(plugins: List<P>): List<OptState> {
		val result = optProvider.fetchProfile()
		// A plugin counts as opted in whenever its ID is a key of this map, regardless of the
		// stored Long value.
		val map: Map<String, Long> = if (result is OK && result.data is OptResult) {
			result.data.also {
				// Write back through to local cache
				optStorage.saveLongs(result.data)
			}
		} else {
			val ids = plugins.map { it.id }
			optStorage.loadLongs(ids)
		}
		return plugins.map { plugin -> OptState(plugin, map.containsKey(plugin.id)) }
	}

	fun deleteAccount(): Result =
			optProvider.deleteProfile().also { result ->
				if (result is OK)
					Soldelio.reset()
			}

	@WorkerThread
	fun changeUser(userId: String): Result {
		// Avoid authentication with the same user ID
		if (getUserId() == userId) {
			// For the same ID, collection restarts without authentication and without clearing any
			// stored data.
			Soldelio.refreshCollection()
			return OK()
		} else {
			// Authenticate the new ID
			val authResult: Result = get<AuthRepository>().authenticateUser(userId)
			if (authResult is OK) {
				// Clearing must come before the saves below, because clearUserData also wipes the
				// user ID and token.
				clearUserData()
				userIdStorage.save(userId)

				userTokenStorage.save(authResult.data as String)
				get<DispatcherSet>().cancelAll()
				Soldelio.refreshCollection()
			}
			return authResult
		}
	}

	/**
	 * If necessary, initializes the stored user ID. Returns the ID.
	 * @return The stored user ID.
	 */
	fun getUserId(): String {
		// Generates and saves a random ID on the first call. The comparison in changeUser can
		// therefore create an ID as a side effect.
		return userIdStorage.load() ?: randomId().also {
			userIdStorage.save(it)
		}
	}

	fun clearUserData() {
		userIdStorage.clear()
		userTokenStorage.clear()
		optStorage.clearAll()
	}

}
