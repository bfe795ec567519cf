/*
 * Module-internal exception whose fixed message reports that the manifest's meta-data token could
 * not be resolved.
 */
package io.soldelio.util

internal class UnresolvedTokenException : Exception("Unable to resolve soldelio_token from app's meta-data in manifest file")
