/*
 * Converts activity transition events into labelled records and wraps them in an "activities" JSON
 * object. It merges that object with the location read from lastLocationRepo through
 * mergeDataList, then adds the result to the PayloadBuffer. The lateinit lastLocationRepo must be
 * assigned before recordTransitions runs, or Kotlin throws on first access.
 */
package io.soldelio

import androidx.annotation.WorkerThread
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.DetectedActivity
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class ActivityRecorder(val storage: PayloadBuffer) {
    private val gson: Gson by lazy { Gson() }
    lateinit var lastLocationRepo: LocationReader

    /**
     * An empty transitions list still stores a payload, holding an empty activities array
     * alongside the location data.
     */
    @WorkerThread
    fun recordTransitions(transitions: List<ActivityTransitionEvent>) {
        val activities = transitions.map(::toActivityData)

        val activitiesPayload = PluginData(gson.toJson(ActivityHolder(activities)))
        // Merge the activities with the last known location into one payload
        val jsonObject = mergeDataList(gson, listOf(activitiesPayload, lastLocationRepo.readLocation()))
        // The merged object is serialised again, so storage receives one JSON string rather than
        // two separate payloads.
        val data = PluginData(gson.toJson(jsonObject))
        storage.add(data)
    }

    private data class ActivityHolder(@SerializedName("activities") val activities: List<ActivityData>)
    private data class ActivityData(@SerializedName("activity_start_timestamp_utc") val startDate: Long,
                                    @SerializedName("confidence") val confidence: Int,
                                    @SerializedName("type") val type: String,
                                    @SerializedName("transition") val transition: String)

    /**
     * Confidence is fixed at 100 for every record, and the event's elapsedRealTimeNanos is passed
     * through toWallClockMillis to fill activity_start_timestamp_utc.
     */
    private fun toActivityData(activityEvent: ActivityTransitionEvent)
        = ActivityData(toWallClockMillis(activityEvent.elapsedRealTimeNanos),
                100,
                activityEvent.toActivityName(),
                activityEvent.toTransitionName(),
    )

    fun ActivityTransitionEvent.toActivityName(): String {
        /**
         * Any type outside the seven listed falls through to "unknown".
         */
        return when(activityType) {
            DetectedActivity.IN_VEHICLE -> "car"
            DetectedActivity.ON_BICYCLE -> "bike"
            DetectedActivity.ON_FOOT -> "foot"
            DetectedActivity.STILL -> "still"
            DetectedActivity.TILTING -> "tilt"
            DetectedActivity.WALKING -> "walk"
            DetectedActivity.RUNNING -> "run"
            else -> "unknown"
        }
    }

    fun ActivityTransitionEvent.toTransitionName(): String {
        // Any transition type other than enter or exit maps to "unknown".
        return when(transitionType) {
            ActivityTransition.ACTIVITY_TRANSITION_ENTER -> "enter"
            ActivityTransition.ACTIVITY_TRANSITION_EXIT -> "exit"
            else -> "unknown"
        }
    }

}
