/*
 * Converts locations to LocationData and wraps them in a Holder. Gson serializes the Holder as a
 * JSON object with a "traffic" array, and the result is added to the PayloadBuffer as PluginData.
 */
package io.soldelio

import android.location.Location
import androidx.annotation.WorkerThread
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class LocationRepository(val storage: PayloadBuffer) {

	private val gson by lazy { Gson() }

	@WorkerThread
	fun saveLocations(locations: List<Location>) =
			locations.map {
				toLocationData(it)
			}.let {
				Holder(it)
			}.let {
				gson.toJson(it)
			}.let {
				PluginData(it)
			}.also {
				storage.add(it)
			}

	private data class Holder(@SerializedName("traffic") val locations: List<LocationData>)
}
