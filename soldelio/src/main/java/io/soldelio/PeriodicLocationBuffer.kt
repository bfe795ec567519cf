/*
 * Flushes buffered locations to the repository on each tick of a PeriodicTimer started in onStart.
 * Stopping the timer triggers one final flush by default.
 */
package io.soldelio

/**
 * Accumulates [Location]s and stores the accumulation periodically.
 */
class PeriodicLocationBuffer(
		private val repo: LocationRepository,
		delayMs: Long
) : LocationBuffer(repo), PeriodicTimer.Callback {

	private val timer = PeriodicTimer(delayMs)

	override fun onStart() {
		timer.start(this)
	}

	override fun onStop() {
		timer.stop()
	}

	override fun onTick() {
		repo.apply {
			storeLocations {
				storage.size()
			}
		}
	}
}
