/*
 * Defines two sync modes: periodic, with a default interval of 60000, or by batch, with a default
 * size of 100.
 */
package io.soldelio.traffic.data

sealed class SyncType {
    data class PERIODIC(val interval: Long = 60000) : SyncType()
    data class BATCH(val batchSize: Int = 100) : SyncType()
}
