package io.soldelio.core.data.local

import retrofit2.HttpException
import java.io.IOException

/**
 * Subclasses must be declared in this package and module.
 */
sealed class Result {
}

/** A successful call; [data] is the response body, or true when there is none. */
data class OK(val data: Any = true) : Result()

sealed class Error(val e: Exception) : Result() {
    val message: String get() = e.toString()

    /** The backend answered with an HTTP error [code]. */
    class REST(val code: Int, e: HttpException) : Error(e)

    /** The backend could not be reached. */
    class DISCONNECTED(e: IOException) : Error(e)

    class OTHER(e: Exception) : Error(e)
}
