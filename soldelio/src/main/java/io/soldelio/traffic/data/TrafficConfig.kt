/*
 * Pairs an interval, default 1000, with a sync mode that callers must always supply.
 */
package io.soldelio.traffic.data

data class TrafficConfig(
    val interval: Long = 1000,
    val syncType: SyncType
)
