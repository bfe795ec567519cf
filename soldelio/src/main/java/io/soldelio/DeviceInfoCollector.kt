/*
 * Builds a JSON snapshot of the device's current state. collect gathers values from Android system
 * services and from dependencies injected through Koin, and packs them into a DeviceData wrapped
 * under a "device" key. It serializes that with Gson, adds one opt-in flag per plugin id inside
 * the device object, then serializes again into PluginData. The system services are fetched once
 * at construction, while the injected components resolve on first use. Each call reads fresh
 * values, including the timestamp and time zone defaults of DeviceData.
 */
package io.soldelio

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.annotations.SerializedName
import io.soldelio.core.data.local.Error
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class DeviceInfoCollector(private val context: Context) : KoinComponent {

    private val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val location = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val gson: Gson by lazy { Gson() }
    private val pluginHolder: DispatcherSet by inject()
    private val optStorage: PluginPreferences by inject()
    private val installation: InstallationIdSource by inject()
    private val wifiResolver: WifiDataProvider by inject()
    private val adIdRepo: AdIdResolver by inject()
    private val sessionRepo: SessionRepository by inject()
    private val deviceResolver: StringCache by inject()

    /**
     * error, when given, only contributes its message as sync_error. Without it that field is
     * null, and default Gson leaves null fields out of the output.
     */
    fun collect(error: Error? = null): PluginData {
        val wifi = wifiResolver.createWifiData()

        val carrierName = telephony.networkOperatorName

        val adIdInfo = adIdRepo.getAdId()

        val batteryInfo = getBatteryInfo()

        fun isAirplaneModeOn(): Boolean {
            // Reads the global setting with 0 as the default, so a missing setting or any
            // exception while reading it counts as not in airplane mode.
            return try {
                Settings.Global.getInt(
                    context.contentResolver,
                    Settings.Global.AIRPLANE_MODE_ON,
                    0
                ) == 1
            } catch (e: Exception) {
                false
            }
        }

        // Fields not passed here take their defaults, which Kotlin evaluates again on each
        // construction, so device_timestamp_utc and timezone reflect this call rather than class
        // loading.
        val model = DeviceData(
            adId = adIdInfo.id,
            adOptOut = adIdInfo.tracking,
            appVersion = getAppVersion(),
            batteryLevel = batteryInfo.level,
            batteryIsCharging = batteryInfo.isCharging,
            carrierName = carrierName,
            connectionType = getConnectionType(),
            wifiSsid = wifi.ssid,
            wifiBssid = wifi.bssid,
            gps = isGpsEnabled(),
            locationPermission = getLocationPermission(),
            deviceName = deviceResolver.getValue(),
            installId = installation.getSavedInstallationId(),
            syncError = error?.message,
            airplaneMode = isAirplaneModeOn(),
            sessionId = sessionRepo.getSession().id
        )

        // Going through a JsonObject lets addOptIns insert keys under "device" before the final
        // string is produced, so addOptIns must run after this step.
        val json = DataUtils.toJsonObject(
            gson,
            gson.toJson(DeviceHolder(model))
        )

        addOptIns(json)

        return PluginData(gson.toJson(json))
    }

    private fun getAppVersion(): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // versionName may be null and the package lookup may throw; both cases yield "N/A".
            packageInfo.versionName ?: "N/A"
        } catch (e: Exception) {
            "N/A"
        }
    }

    private fun getBatteryInfo(): BatteryInfo {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED intent returns the
        // last broadcast without subscribing. If none is available, status falls back to 0, which
        // reads as not charging, and level falls back to -1.
        val batteryStatus = context.applicationContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, 0) ?: 0
        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1

        return BatteryInfo(
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING,
            level = level
        )
    }

    private fun getConnectionType(): String {
        @Suppress("DEPRECATION")
        val info = connectivity.activeNetworkInfo ?: return "none"
        // Only mobile and Wi-Fi are named. Any other active network type, such as Ethernet,
        // reports "unknown", while no active network returns "none" above.
        return when (info.type) {
            ConnectivityManager.TYPE_MOBILE -> "cellular"
            ConnectivityManager.TYPE_WIFI -> "wifi"
            else -> "unknown"
        }
    }

    private fun isGpsEnabled(): Boolean =
            location.isProviderEnabled(LocationManager.GPS_PROVIDER)

    private fun getLocationPermission(): String {
        val permissions = hashMapOf(
            Manifest.permission.ACCESS_COARSE_LOCATION to "always"
        )

        // Returns the value paired with the first granted permission found in the map, or "deny"
        // if none is granted. HashMap iteration order is unspecified, which matters only once the
        // map holds several entries.
        for ((permission, value) in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED) {
                return value
            }
        }

        return "deny"
    }

    // Adds an "optin_<id>" flag to the device object for every plugin id.
    private fun addOptIns(json: JsonObject) {

        val ids = pluginHolder.getIds()
        // An id counts as opted in whenever loadLongs returns an entry for it, whatever the stored
        // number. For example, ids [a, b] with only a stored give optin_a true and optin_b false.
        val optMap = optStorage.loadLongs(ids)

        // The DeviceHolder serialized in collect always carries a non-null "device" object, so
        // this lookup finds it.
        val device = json.getAsJsonObject("device")

        for (id in ids) {
            val optedIn = optMap.containsKey(id)
            device.add("optin_$id", JsonPrimitive(optedIn))
        }
    }

    private data class BatteryInfo(
        val isCharging: Boolean,
        val level: Int
    )

    private data class DeviceData(
        @SerializedName("device_model") val deviceModel: String = Build.MODEL,
        @SerializedName("device_manufacturer") val deviceManufacturer: String = Build.MANUFACTURER,
        @SerializedName("os_version") val osVersion: String = "Android ${Build.VERSION.RELEASE}",
        @SerializedName("platform") val platform: String = "android",
        @SerializedName("sdk_version") val sdkVersion: String = "0.4.5",
        @SerializedName("ad_id_type") val adIdType: String = "aaid",
        @SerializedName("device_timestamp_utc") val deviceTimestampUtc: Long = System.currentTimeMillis(),
        @SerializedName("timezone") val timezone: String = formatUtcOffset(),
        @SerializedName("ad_id") val adId: String?,
        @SerializedName("ad_opt_out") val adOptOut: Boolean?,
        @SerializedName("app_version") val appVersion: String,
        @SerializedName("battery_level") val batteryLevel: Int,
        @SerializedName("battery_is_charging") val batteryIsCharging: Boolean,
        @SerializedName("carrier_name") val carrierName: String?,
        @SerializedName("connection_type") val connectionType: String,
        @SerializedName("wifi_ssid") val wifiSsid: String?,
        @SerializedName("wifi_bssid") val wifiBssid: String?,
        @SerializedName("gps") val gps: Boolean,
        @SerializedName("location_permission") val locationPermission: String,
        @SerializedName("device_name") val deviceName: String?,
        @SerializedName("install_id") val installId: String?,
        @SerializedName("sync_error") val syncError: String?,
        @SerializedName("airplane_mode") val airplaneMode: Boolean?,
        @SerializedName("session_id") val sessionId: String
    )

    private companion object {
        // Current offset of the default time zone as "+HHMM" / "-HHMM".
        fun formatUtcOffset(): String {
            val tz = TimeZone.getDefault()
            // Daylight saving in force now is included.
            val offsetMs = tz.getOffset(System.currentTimeMillis())

            if (offsetMs == 0) return "+0000"

            // Hours truncate toward zero and keep the sign, and minutes are the leftover made
            // positive. An offset of +5:30 gives 5 and 30, printed "+0530"; an offset of -3:30
            // gives -3 and 30, printed "-0330".
            val hours = TimeUnit.MILLISECONDS.toHours(offsetMs.toLong())
            val minutes = Math.abs(TimeUnit.MILLISECONDS.toMinutes(offsetMs.toLong()) -
                    TimeUnit.HOURS.toMinutes(hours))

            return String.format("%+03d%02d", hours, Math.abs(minutes))
        }
    }

    /**
     * Wraps the device data so that the top level of the JSON is an object holding only the
     * "device" key that addOptIns reads.
     */
    private data class DeviceHolder(
        @SerializedName("device") val device: DeviceData
    )
}
