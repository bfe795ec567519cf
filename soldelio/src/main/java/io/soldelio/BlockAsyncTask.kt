package io.soldelio

import android.os.AsyncTask

class BlockAsyncTask<R> (val block: () -> R, val post: (R) -> Unit) : AsyncTask<Void, Void, R>() {

    // A failing block yields a null result instead of crashing the task
    override fun doInBackground(vararg params: Void?): R? = try { block() } catch (e: Exception) { e.printStackTrace(); null }

    /**
     * A failed block arrives here as null, so post must accept null even for non-null R.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onPostExecute(result: R?) = post(result as R)

}
