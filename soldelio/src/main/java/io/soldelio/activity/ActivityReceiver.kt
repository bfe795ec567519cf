/*
 * Passes activity broadcasts from Play services to the registered ActivityPlugin. Intents without
 * a transition result, or an app without that plugin, are ignored.
 */
package io.soldelio.activity

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityTransitionResult
import io.soldelio.DispatcherSet
import io.soldelio.Soldelio
import io.soldelio.goAsync

/**
 * Receives the activity transitions that Play services delivers and records them through the
 * registered [ActivityPlugin].
 */
class ActivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val events = ActivityTransitionResult.extractResult(intent)?.transitionEvents ?: return
        val plugin = Soldelio.koin().get<DispatcherSet>().filterIsInstance<ActivityPlugin>().firstOrNull() ?: return
        // Recording is handed to goAsync instead of running inside onReceive.
        goAsync { plugin.recorder.recordTransitions(events) }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every call, so
     * registering again replaces the earlier one rather than adding another.
     */
    companion object {
        /** Mutable, so that Play services can add the transitions to it. */
        fun getPendingIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context, 0, Intent(context, ActivityReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }
}
