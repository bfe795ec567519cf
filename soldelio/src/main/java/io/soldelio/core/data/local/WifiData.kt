/*
 * Holds a network's SSID and BSSID, either of which may be null.
 */
package io.soldelio.core.data.local

data class WifiData(val ssid: String? = null, val bssid: String? = null)
