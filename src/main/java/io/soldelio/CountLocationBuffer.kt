package io.soldelio

/**
 * Accumulates [Location] to a [count].
 */
class CountLocationBuffer(
		repo: LocationRepository,
		private val count: Int
) : LocationBuffer(repo) {

	override fun onSizeChanged(size: Int) {
		// Stores only once size exceeds count, so a batch holds at least count + 1 locations, e.g.
		// 11 for a count of 10.
		if (size > count) storeLocations()
	}

	override fun onStop() {
		storeLocations()
	}
}
