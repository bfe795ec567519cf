/*
 * Attaches the bearer token to outgoing requests. When the backend answers 401, it refreshes the
 * token once and replays the request.
 */
package io.soldelio

import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * header() replaces any Authorization header already present, so a retried request carries only
 * the new token.
 */
private fun Request.withToken(token: Token): Request =
    newBuilder().header("Authorization", "Bearer $token").build()

/** Adds the stored token, if any, to every request. */
class AuthInterceptor(private val tokenStore: TokenStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = tokenStore.load() ?: return chain.proceed(chain.request())
        return chain.proceed(chain.request().withToken(token))
    }
}

/** On a 401, gets a fresh token and retries the request once with it. */
class TokenAuthenticator(private val refresher: UserTokenRefresher) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        // A prior response means this request is already a retry. Returning null stops OkHttp,
        // which then hands the 401 back to the caller.
        if (response.priorResponse() != null) return null
        val token = refresher.refreshToken() ?: return null
        return response.request().withToken(token)
    }
}
