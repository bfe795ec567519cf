/*
 * Runs PayloadRepository.upload every 15 minutes (15 × 60 × 1000 = 900 000 ms). Scheduling again
 * first cancels the running timer.
 */
package io.soldelio

import androidx.annotation.MainThread

private const val SYNC_INTERVAL_MS = 15 * 60 * 1_000L

/**
 * Uploads the stored payloads periodically, on one timer at most.
 */
class SyncScheduler(private val repository: PayloadRepository) : PeriodicTimer.Callback {

    private var timer: PeriodicTimer? = null

    @MainThread
    fun schedulePeriodicSync() {
        cancelPeriodicSync()
        timer = PeriodicTimer(SYNC_INTERVAL_MS).also { it.start(this) }
    }

    fun cancelPeriodicSync() {
        timer?.stop(false)
        timer = null
    }

    /**
     * upload is worker-thread work, so each tick hands it to runAsync.
     */
    override fun onTick() = runAsync({ repository.upload() })
}
