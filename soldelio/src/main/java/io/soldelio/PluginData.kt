/*
 * Provides the payload JSON helpers: parsing into Gson objects, merging payloads, converting
 * boot-relative times and mapping a Location to its serialized form. toWallClockMillis adds the
 * nanoseconds, converted to milliseconds, to the wall-clock time at boot. For example, a wall
 * clock of 1 000 000 ms with 200 000 ms since boot and 150 000 000 000 ns gives 950 000 ms.
 */
package io.soldelio

import android.location.Location
import android.os.SystemClock
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/** One JSON object of collected data. */
data class PluginData(val json: String)

object DataUtils {
    fun toJsonObject(gson: Gson, json: String): JsonObject = gson.fromJson(json, JsonObject::class.java)
}

/** Merges the members of every payload into one object; later keys overwrite earlier ones. */
fun mergeDataList(gson: Gson, list: List<PluginData>): JsonObject = JsonObject().apply {
    // Example: {"a":1} followed by {"a":2,"b":3} merges to {"a":2,"b":3}.
    list.forEach { data -> DataUtils.toJsonObject(gson, data.json).entrySet().forEach { (key, value) -> add(key, value) } }
}

/** Turns a time since boot in nanoseconds into milliseconds since the Unix epoch. */
fun toWallClockMillis(elapsedRealtimeNanos: Long): Long =
    System.currentTimeMillis() - SystemClock.elapsedRealtime() + elapsedRealtimeNanos / 1_000_000

/**
 * The serialized names are the JSON keys. timestamp_utc carries Location.time, which is in epoch
 * milliseconds.
 */
data class LocationData(
    @SerializedName("latitude") val latitude: Double,
    @SerializedName("longitude") val longitude: Double,
    @SerializedName("accuracy") val accuracy: Float,
    @SerializedName("speed") val speed: Float,
    @SerializedName("timestamp_utc") val timestamp: Long
)

fun toLocationData(location: Location) = LocationData(
    location.latitude, location.longitude, location.accuracy, location.speed, location.time
)
