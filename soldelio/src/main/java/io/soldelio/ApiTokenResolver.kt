/*
 * Looks up the app token in the manifest meta-data on every call. When the meta-data bundle or the
 * key is missing, it throws UnresolvedTokenException instead of returning null.
 */
package io.soldelio

import android.content.Context
import android.content.pm.PackageManager
import io.soldelio.util.UnresolvedTokenException

/** Reads the app's token from the soldelio_token meta-data of its manifest. */
class ApiTokenResolver(private val context: Context) {
    fun resolve(): String = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData?.getString("soldelio_token") ?: throw UnresolvedTokenException()
}
