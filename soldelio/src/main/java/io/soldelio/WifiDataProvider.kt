/*
 * Creates a new WifiData with default values on each call.
 */
package io.soldelio

import android.content.Context
import io.soldelio.core.data.local.WifiData

class WifiDataProvider(context: Context) {

	fun createWifiData(): WifiData = WifiData()
}
