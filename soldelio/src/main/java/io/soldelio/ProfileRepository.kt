/*
 * Wraps the agreement endpoints into Results. Opt-in and opt-out send the plugin IDs as a JSON
 * array, fetchProfile reads the agreements, and deleteProfile removes the user's profile.
 */
package io.soldelio

import io.soldelio.core.data.local.Result

class ProfileRepository(private val agreementApi: AgreementApi) {

    /** Opts the plugins in; OK carries the user's OptResult. */
    fun optIn(pluginIds: List<PluginID>): Result =
        toResult { agreementApi.addAgreements(pluginIds.toJsonArray()) }

    /** Opts the plugins out. */
    fun optOut(pluginIds: List<PluginID>): Result =
        toResult { agreementApi.removeAgreements(pluginIds.toJsonArray()) }

    fun fetchProfile(): Result = toResult { agreementApi.getAgreements() }

    fun deleteProfile(): Result = toResult { agreementApi.deleteProfile() }
}
