/*
 * Runs block in a BlockAsyncTask and hands its result to post.
 */
package io.soldelio

@JvmOverloads
fun <R> runAsync(block: () -> R, post: (R) -> Unit = {}) { BlockAsyncTask(block, post).execute() }
