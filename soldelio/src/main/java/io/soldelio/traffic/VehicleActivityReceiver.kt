/*
 * Turns vehicle transitions into trips of the registered TrafficPlugin. Broadcasts without a
 * transition result, or without that plugin registered, are dropped.
 */
package io.soldelio.traffic

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import io.soldelio.DispatcherSet
import io.soldelio.Soldelio

/**
 * Starts a trip of the registered [TrafficPlugin] when the device enters a vehicle and ends it
 * when it leaves.
 */
class VehicleActivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val events = ActivityTransitionResult.extractResult(intent)?.transitionEvents ?: return
        val plugin = Soldelio.koin().get<DispatcherSet>().filterIsInstance<TrafficPlugin>().firstOrNull() ?: return
        // Events are handled in order and only IN_VEHICLE ones count, so an enter followed by an
        // exit in one batch leaves no trip. Any transition other than enter ends the trip.
        events.filter { it.activityType == DetectedActivity.IN_VEHICLE }.forEach {
            if (it.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) plugin.startTrip()
            else plugin.stopTrip()
        }
    }

    /**
     * Request code 0 does not collide with ActivityReceiver's, because the two intents name
     * different components.
     */
    companion object {
        /** Mutable, so that Play services can add the transitions to it. */
        fun createPendingIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context, 0, Intent(context, VehicleActivityReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
    }
}
