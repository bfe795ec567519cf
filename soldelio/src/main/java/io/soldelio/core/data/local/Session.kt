/*
 * Pairs an id with a creation time, with defaults from randomId and timestamp.
 */
package io.soldelio.core.data.local

import io.soldelio.randomId
import io.soldelio.timestamp

data class Session(val id: String = randomId(), val created: Long = timestamp())
