/*
 * Restarts collection through Soldelio.refreshCollection whenever this receiver gets a broadcast,
 * ignoring its context and intent.
 */
package io.soldelio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Soldelio Boot Receiver
 */
internal class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Soldelio.refreshCollection()
    }

}
