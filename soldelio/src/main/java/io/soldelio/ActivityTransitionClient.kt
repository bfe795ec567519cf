/*
 * Registers for the start and end of the in-vehicle activity through Google Play services activity
 * recognition, with events delivered to a PendingIntent built by VehicleActivityReceiver.
 * connect() only starts the GoogleApiClient connection. The transition request is sent from
 * onConnected, so updates begin asynchronously after connect returns. disconnect() removes the
 * updates tied to the same PendingIntent.
 */
package io.soldelio

import android.app.PendingIntent
import android.content.Context
import android.os.Bundle
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import io.soldelio.traffic.VehicleActivityReceiver

class ActivityTransitionClient(private val context: Context)
	: GoogleApiClient.ConnectionCallbacks {

	/**
	 * Registers this object as the connection callback, so the onConnected override below is what
	 * sends the transition request.
	 */
	private val apiClient = GoogleApiClient.Builder(context)
			.addConnectionCallbacks(this)
			.addApi(ActivityRecognition.API)
			.build()

	private val activityClient: ActivityRecognitionClient = ActivityRecognition.getClient(context)

	/**
	 * The same PendingIntent is passed both to request and to remove updates, which lets removal
	 * match the earlier registration.
	 */
	private val pendingIntent: PendingIntent = VehicleActivityReceiver.createPendingIntent(context)

	private val transitionRequest = getTransitionRequest(DetectedActivity.IN_VEHICLE)

	fun connect() = apiClient.connect()

	fun disconnect() {
		activityClient.removeActivityTransitionUpdates(pendingIntent)
	}

	override fun onConnected(bundle: Bundle?) {
		// Activity Tracking
		activityClient.requestActivityTransitionUpdates(transitionRequest, pendingIntent)
	}

	override fun onConnectionSuspended(code: Int) {
		// For a list of possible values, see GoogleApiClient.CAUSE_ constants.
	}

	private fun createTransition(activity: Int, transition: Int): ActivityTransition =
			ActivityTransition.Builder()
					.setActivityType(activity)
					.setActivityTransition(transition)
					.build()

	/**
	 * Builds one request with an ENTER and an EXIT transition for the same activity type, so the
	 * receiver hears both when driving starts and when it stops.
	 */
	private fun getTransitionRequest(
			activity: Int
	): ActivityTransitionRequest =
			ActivityTransitionRequest(
					listOf(
							createTransition(
									activity,
									ActivityTransition.ACTIVITY_TRANSITION_ENTER
							),
							createTransition(
									activity,
									ActivityTransition.ACTIVITY_TRANSITION_EXIT)))
}
