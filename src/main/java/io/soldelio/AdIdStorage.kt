package io.soldelio

import android.content.SharedPreferences
import io.soldelio.core.data.local.AdId

class AdIdStorage(prefs: SharedPreferences) :
		PreferenceStore<AdId>(prefs) {

	private companion object {

		/** Preference key storing tracking state */
		private const val KEY_Tracking = "KEY_Tracking"

		/** Preference key storing ad ID */
		private const val KEY_AdId = "KEY_AdId"
	}

	/**
	 * Removes only the ad ID and tracking-state keys; other entries in the same preferences stay.
	 */
	override fun clear() {
		removeAll(getPreferences(), KEY_AdId, KEY_Tracking)
	}
}
