/*
 * Asks Google Play services to report when the device starts or stops each of six activity types.
 * connect opens the GoogleApiClient; the transition request is sent only from onConnected, so
 * connect must be called before any updates can arrive. Updates are sent to the pending intent
 * from ActivityReceiver, and disconnect unregisters them through that same intent.
 */
package io.soldelio

import android.content.Context
import android.os.Bundle

import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity

import io.soldelio.activity.ActivityReceiver

internal class ActivityTransitionManager(
    private val context: Context
) : GoogleApiClient.ConnectionCallbacks {

    /**
     * This instance is the connection callback; the client is used only to learn when
     * ActivityRecognition is ready.
     */
    private val apiClient = GoogleApiClient.Builder(context)
        .addConnectionCallbacks(this)
        .addApi(ActivityRecognition.API)
        .build()

    private val activityClient = ActivityRecognition.getClient(context)

    /**
     * One intent object serves both the request and the removal, so removal matches the
     * registration.
     */
    private val updatesIntent = ActivityReceiver.getPendingIntent(context)

    fun connect() {
        apiClient.connect()
    }

    fun disconnect() {
        activityClient.removeActivityTransitionUpdates(updatesIntent)
    }

    /**
     * Each call sends the full request again with the same pending intent.
     */
    override fun onConnected(connectionHint: Bundle?) {
        activityClient.requestActivityTransitionUpdates(activityRequest, updatesIntent)
    }

    /**
     * Suspension is ignored; the request is sent again only when onConnected fires again.
     */
    override fun onConnectionSuspended(cause: Int) {
    }


    /**
     * Built on first use in onConnected, with twelve transitions: an enter and an exit for each of
     * six activity types.
     */
    private val activityRequest: ActivityTransitionRequest by lazy {
        ActivityTransitionRequest(
            listOf(
                buildTransition(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER),
                buildTransition(DetectedActivity.IN_VEHICLE, ActivityTransition.ACTIVITY_TRANSITION_EXIT),
                buildTransition(DetectedActivity.ON_BICYCLE, ActivityTransition.ACTIVITY_TRANSITION_ENTER),
                buildTransition(DetectedActivity.ON_BICYCLE, ActivityTransition.ACTIVITY_TRANSITION_EXIT),
                buildTransition(DetectedActivity.ON_FOOT, ActivityTransition.ACTIVITY_TRANSITION_ENTER),
                buildTransition(DetectedActivity.ON_FOOT, ActivityTransition.ACTIVITY_TRANSITION_EXIT),
                buildTransition(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_ENTER),
                buildTransition(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_EXIT),
                buildTransition(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER),
                buildTransition(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_EXIT),
                buildTransition(DetectedActivity.RUNNING, ActivityTransition.ACTIVITY_TRANSITION_ENTER),
                buildTransition(DetectedActivity.RUNNING, ActivityTransition.ACTIVITY_TRANSITION_EXIT)
            )
        )
    }

    /**
     * For example, (STILL, ACTIVITY_TRANSITION_EXIT) describes leaving the still state.
     */
    private fun buildTransition(activityType: Int, activityTransition: Int): ActivityTransition =
        ActivityTransition.Builder().setActivityType(activityType)
            .setActivityTransition(activityTransition).build()
}
