package io.soldelio

import android.os.Handler

class PeriodicTimer(private val delayMs: Long) {

	/**
	 * Handler() binds to the calling thread's Looper, so ticks run on the thread that created the
	 * timer.
	 */
	private val handler = Handler()

	interface Callback {
		fun onTick()
	}

	private lateinit var callback: Callback

	private val ticker = object : Runnable {
		override fun run() {
			callback.onTick()
			// Rescheduling after the tick makes the period delayMs plus the callback's run time.
			handler.postDelayed(this, delayMs)
		}
	}

	/**
	 * Begin timing ticks.
	 */
	fun start(callback: Callback) {
		this.callback = callback
		// The first tick comes after delayMs, not immediately.
		handler.postDelayed(ticker, delayMs)
	}

	/**
	 * End timing.
	 *
	 * If last tick should be processed (such as to flush unsent data),
	 * pass [flush] as `true`. The callback will then be invoked. Or set it
	 * `false` to stop without flush.
	 */
	fun stop(flush: Boolean = true) {
		// Must follow start(): with flush set, the lateinit callback would otherwise be
		// uninitialized and throw.
		handler.removeCallbacks(ticker)
		if (flush) callback.onTick()
	}
}
