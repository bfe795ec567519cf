package io.soldelio

import android.app.Application

import androidx.annotation.MainThread
import androidx.annotation.WorkerThread

import io.soldelio.core.data.local.OptState
import io.soldelio.core.data.local.Result
import io.soldelio.plugin.Plugin
import io.soldelio.plugin.PluginAPI
import io.soldelio.plugin.PluginDispatcher

import kotlin.jvm.JvmStatic

import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin

/**
 * # Primary SDK
 *
 * This is the primary interface for interacting with soldelio-android.
 */
object Soldelio {

    /**
     * Enable data collection for the use with the given plugin.
     *
     * @param plugin Which [Plugin] should be notified
     */
    @JvmStatic
    @WorkerThread
    fun optIn(plugin: PluginDispatcher): Result {
        return koin().get<PluginOptManager>().optIn(plugin)
    }

    /**
     * Enable data collection for the use with the given plugin.
     *
     * @param plugin Which [Plugin] should be notified
     */
    @JvmStatic
    @MainThread
    fun optIn(plugin: PluginDispatcher, callback: (Result?) -> Unit) {
        // The callback receives a nullable result, so callers must handle null as well as a
        // Result.
        runAsync({ optIn(plugin) }, { callback(it) })
    }

    /**
     * Disable data collection for the given plugin.
     *
     * @param plugin Which [Plugin] dispatcher that will be provided data.
     */
    @JvmStatic
    @WorkerThread
    fun optOut(plugin: PluginDispatcher): Result {
        return koin().get<PluginOptManager>().optOut(plugin)
    }

    /**
     * Disable data collection for the given plugin.
     *
     * @param plugin Which [Plugin] dispatcher that will be provided data.
     */
    @JvmStatic
    @MainThread
    fun optOut(plugin: PluginDispatcher, callback: (Result?) -> Unit) {
        runAsync({ optOut(plugin) }, { callback(it) })
    }

    /**
     * Get the given plugins Opt IN State
     */
    @JvmStatic
    @WorkerThread
    fun isOptIn(plugin: Plugin): OptState {
        // Expects one state back per requested plugin. An empty list from getOptStates makes
        // first() throw NoSuchElementException.
        return isOptIn(listOf(plugin)).first()
    }

    /**
     * Get the OptIn State for all plugins
     */
    @JvmStatic
    @WorkerThread
    fun isOptIn(): List<OptState> {
        // Queries every dispatcher registered in init, not only those that were opted in.
        return isOptIn(koin().get<DispatcherSet>().toList())
    }

    /**
     * Get the OptIn State for the given plugins
     */
    @JvmStatic
    @WorkerThread
    fun isOptIn(plugins: List<Plugin>): List<OptState> {
        return koin().get<PluginOptManager>().getOptStates(plugins)
    }

    @JvmStatic
    @MainThread
    fun isOptIn(plugin: Plugin, callback: (OptState?) -> Unit) {
        runAsync({ isOptIn(plugin) }, { callback(it) })
    }

    @JvmStatic
    @MainThread
    fun isOptIn(callback: (List<OptState>?) -> Unit) {
        runAsync({ isOptIn() }, { callback(it) })
    }

    @JvmStatic
    @MainThread
    fun isOptIn(plugins: List<Plugin>, callback: (List<OptState>?) -> Unit) {
        runAsync({ isOptIn(plugins) }, { callback(it) })
    }


    /**
     * Delete the user account data.
     */
    @JvmStatic
    @WorkerThread
    fun deleteAccount(): Result {
        return koin().get<PluginOptManager>().deleteAccount()
    }

    /**
     * Delete the user account data.
     */
    @JvmStatic
    @MainThread
    fun deleteAccount(callback: (Result?) -> Unit) {
        runAsync({ deleteAccount() }, { callback(it) })
    }

    /**
     * Deletes the user data.
     */
    @JvmStatic
    @WorkerThread
    fun deleteData(): Result {
        return koin().get<PayloadRepository>().deleteData()
    }

    /**
     * Deletes the user data.
     */
    @JvmStatic
    @MainThread
    fun deleteData(callback: (Result?) -> Unit) {
        runAsync({ deleteData() }, { callback(it) })
    }

    /**
     * Fetches the user data to be viewed locally.
     */
    @JvmStatic
    @WorkerThread
    fun exportData(): Result {
        return koin().get<PayloadRepository>().exportData()
    }

    /**
     * Fetches the user data to be viewed locally.
     */
    @JvmStatic
    @MainThread
    fun exportData(callback: (Result?) -> Unit) {
        runAsync({ exportData() }, { callback(it) })
    }

    @JvmStatic
    fun reset() {
        // Dispatch and periodic sync are stopped first, and only then are the stored payloads and
        // user data cleared.
        koin().get<DispatcherSet>().cancelAll()
        koin().get<SyncScheduler>().cancelPeriodicSync()
        koin().get<PayloadRepository>().clearPayloads()
        koin().get<PluginOptManager>().clearUserData()
    }

    @JvmStatic
    fun init(app: Application, vararg plugins: PluginAPI) {
        // Every other method resolves its dependencies through koin(), so init has to run before
        // any of them.
        startKoin {
            androidContext(app)
            modules(AppModules.allModules)
        }

        val repository = koin().get<PayloadRepository>()
        // Each plugin gets its context and the shared repository before it is added to
        // DispatcherSet and the sync is scheduled.
        plugins.forEach {
            it.setContext(app.applicationContext)
            it.setPluginDataStorage(repository)
        }

        koin().get<DispatcherSet>().addAll(plugins)
        koin().get<SyncScheduler>().schedulePeriodicSync()
    }

    /**
     * Set the user ID for the given client.
     *
     * @param userId User ID to be used to assign to the user data.
     */
    @JvmStatic
    @WorkerThread
    fun setUserId(userId: String): Result {
        return koin().get<PluginOptManager>().changeUser(userId)
    }

    /**
     * Set the user ID for the given client.
     *
     * @param userId User ID to be used to assign to the user data.
     */
    @JvmStatic
    @MainThread
    fun setUserId(userId: String, callback: (Result?) -> Unit) {
        runAsync({ setUserId(userId) }, { callback(it) })
    }

    /**
     * Returns the current User ID.
     */
    @JvmStatic
    fun getUserId(): String {
        return koin().get<PluginOptManager>().getUserId()
    }

    /**
     * Reads the global Koin instance, so this fails if init has not started Koin yet.
     */
    internal fun koin(): Koin {
        return GlobalContext.get()
    }

    /**
     * Re-dispatches the active opt states and schedules the periodic sync.
     *
     * The opt states are loaded asynchronously.
     */
    internal fun refreshCollection() {
        // Only active opt states are dispatched again. If the loaded list is null, dispatch is
        // skipped, but the periodic sync is still scheduled.
        runAsync({ isOptIn() }) { list ->
            list?.filterActive()?.dispatchAll()
            koin().get<SyncScheduler>().schedulePeriodicSync()
        }
    }
}
