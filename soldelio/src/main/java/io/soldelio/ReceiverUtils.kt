package io.soldelio

import android.content.BroadcastReceiver
import java.util.UUID

/**
 * Milliseconds since the Unix epoch; follows wall-clock changes.
 */
fun timestamp(): Timestamp = System.currentTimeMillis()

/**
 * Random version 4 UUID in 36-character string form.
 */
fun randomId(): String = UUID.randomUUID().toString()

// Runs the block in the background and finishes the pending broadcast afterwards
fun BroadcastReceiver.goAsync(block: () -> Unit) = goAsync().run { runAsync({ block(); this }) { it?.finish() } }
