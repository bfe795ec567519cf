/*
 * Authenticates users against the backend using the manifest app token, the user ID and the saved
 * installation ID.
 */
package io.soldelio

import io.soldelio.core.data.local.Result

class AuthRepository(
    private val authApi: AuthApi,
    private val tokenResolver: ApiTokenResolver,
    private val userIdStore: UserIdStore,
    private val installation: InstallationIdSource
) {
    /** Asks the backend for a token of [userId]; OK carries the token. */
    fun authenticateUser(userId: UserId): Result = toResult {
        // The app token is resolved on every call, inside the toResult block rather than at the
        // caller.
        authApi.authenticate(AuthRequest(tokenResolver.resolve(), userId, installation.getSavedInstallationId()))
    }

    /** Authenticates the current user, whose ID is generated if none is stored yet. */
    fun authenticateUser(): Result = authenticateUser(userIdStore.load() ?: randomId().also(userIdStore::save))
}
