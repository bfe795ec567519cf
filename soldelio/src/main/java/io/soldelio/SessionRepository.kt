/*
 * Keeps one stored session, created on first read, and replaces it with a new one once it is more
 * than 24 hours old.
 */
package io.soldelio

import io.soldelio.core.data.local.Session

// Max duration of 24h before renewing session.
private const val MAX_SESSION_DURATION = 24 * 60 * 60 * 1_000L

class SessionRepository(private val storage: SessionPreferences) {

	fun getSession(): Session = storage.load().orIfNull {
		Session().also {
			storage.save(it)
		}
	}

	fun renewSession(): Session? = getSession().let {
		// The limit is 86,400,000 ms, so timestamp() and created must both be in milliseconds.
		if ((timestamp() - it.created) > MAX_SESSION_DURATION)
			it
		else
			null
	}?.let {
		Session().also {
			storage.save(it)
		}
	}
}
