package io.soldelio.core.data.local

/**
 * Subclasses must be declared in this package and module.
 */
sealed class Result {
}
