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

	override fun save(item: AdId) = getPreferences().edit {
		putString(KEY_AdId, item.id)
		item.tracking?.let { putBoolean(KEY_Tracking, it) } ?: remove(KEY_Tracking)
	}

	/**
	 * Null until an ad ID was saved; a saved one without a tracking state has tracking null.
	 */
	override fun load(): AdId? = getPreferences().takeIf { it.contains(KEY_AdId) }?.let {
		AdId(it.getString(KEY_AdId, null), if (it.contains(KEY_Tracking)) it.getBoolean(KEY_Tracking, false) else null)
	}

	/**
	 * Removes only the ad ID and tracking-state keys; other entries in the same preferences stay.
	 */
	override fun clear() {
		removeAll(getPreferences(), KEY_AdId, KEY_Tracking)
	}
}
