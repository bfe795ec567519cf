package io.soldelio

/**
 * Accumulates [Location] to a [count].
 */
class CountLocationBuffer(
		repo: LocationRepository,
		private val count: Int
) : LocationBuffer(repo) {

	override fun onSizeChanged(size: Int) {
		// Stores as soon as size reaches count, so a batch holds count locations.
		if (size >= count) storeLocations()
	}

	override fun onStop() {
		storeLocations()
	}
}
