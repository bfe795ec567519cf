package io.soldelio

import android.location.Location

/**
 * Accumulates locations, and then stores the accumulation after a period.
 */
abstract class LocationBuffer(private val repo: LocationRepository) {

	/** The buffered locations */
	private val locations = mutableListOf<Location>()

	/**
	 * Subclasses are notified of the new size even when the list added nothing.
	 */
	fun addLocations(list: List<Location>): Boolean {
		val result = locations.addAll(list)
		onSizeChanged(locations.size)
		return result
	}

	open fun onStart() {}

	open fun onStop() {}

	protected open fun onSizeChanged(size: Int) {}

	/**
	 * Preferred accessor to [repo] for subclasses.
	 */
	fun storeLocations(asyncBlock: (List<Location>) -> Unit = {}) {
		// Takes a snapshot and then clears, so locations added during the async save go into the
		// next batch and are never saved twice.
		locations.toList().also {
			locations.clear()
		}.also { locationsToStore ->
			runAsync({
				repo.saveLocations(locationsToStore)
				asyncBlock(locationsToStore)
			})
		}
	}
}
