/*
 * Reads the user-set device name once and falls back to Build.MODEL. Later renames are not seen by
 * this instance.
 */
package io.soldelio

import android.content.Context
import android.os.Build
import android.provider.Settings

/** The device name, read once. */
class StringCache(private val context: Context) {
    private val deviceName: String by lazy {
        Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME) ?: Build.MODEL
    }

    fun getValue(): String = deviceName
}
