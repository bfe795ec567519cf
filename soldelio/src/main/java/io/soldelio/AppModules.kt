package io.soldelio

import android.content.SharedPreferences
import androidx.room.Room
import com.google.gson.GsonBuilder
import io.soldelio.core.data.source.local.SoldelioDB
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidApplication
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Коллекция всех модулей для Koin.
 */
object AppModules {

    /** The backend's URL: the system property soldelio.baseUrl, read once, or the default. */
    private val baseUrl: String = System.getProperty("soldelio.baseUrl", "https://api.sample-backend.example/")

    /**
     * Модуль для работы с хранилищем данных и настройками.
     */
    val storageModule: Module = module {
        // --- Базовые настройки ---
        single<SharedPreferences> {
            // Renaming "soldelio_prefs" opens an empty file, and values already saved are no longer
            // read.
            androidApplication().preferences("soldelio_prefs")
        }

        // --- База данных ---
        single<PayloadDao> {
            // Only the DAO is registered; the database is built once, inside this singleton.
            // Renaming "soldelio_db" opens a new, empty file.
            Room.databaseBuilder(get(), SoldelioDB::class.java, "soldelio_db")
                .build()
                .dataDao()
        }

        single<DispatcherSet> { DispatcherSet() }

        // --- Storage-классы ---
        single { AdIdStorage(get()) }
        single { TokenStore(get()) }
        single { UserIdStore(get()) }
        single { PluginPreferences(get()) }
        single { InstallationStorage(get()) }
        single { SessionPreferences(get()) }
    }

    /**
     * Модуль для вспомогательных утилит и контекста.
     */
    val utilsModule: Module = module {
        single<ApiTokenResolver> { ApiTokenResolver(get()) }
        single<WifiDataProvider> { WifiDataProvider(get()) }
        single<StringCache> { StringCache(get()) }
        single<ContextHolder> { ContextHolder(get()) }
        single<AuthRepository> { AuthRepository(get(), get(), get(), get()) }
        single<ProfileRepository> { ProfileRepository(get()) }
        single<RemoteDataSource> { RemoteDataSource(get()) }
    }

    /**
     * Модуль репозиториев.
     */
    val repositoryModule: Module = module {
        single { AdIdResolver(get(), get()) }

        single { DeviceInfoCollector(get()) }

        single { UserTokenRefresher(get(), get()) }

        single { PluginOptManager(get(), get(), get(), get()) }

        single { PayloadRepository(get(), get(), get()) }

        single { InstallationIdRepository(get()) }
        single { InstallationIdSource(get()) }

        single { SessionRepository(get()) }
    }

    /**
     * Модуль синхронизации.
     */
    val syncModule: Module = module {
        single { SyncScheduler(get()) }
    }

    /**
     * Модуль сетевого взаимодействия.
     */
    val networkModule: Module = module {
        // Both Retrofit instances share this single converter factory through get().
        single<Converter.Factory> { GsonConverterFactory.create(GsonBuilder().create()) }

        // Клиент с авторизацией: добавляет токен и обновляет его при 401
        single<Retrofit>(named("auth")) {
            // Retrofit requires the base URL to end with "/"; keep it identical to the one in the
            // "no_auth" client.
            val retrofitBuilder = Retrofit.Builder().baseUrl(baseUrl)
            retrofitBuilder.addConverterFactory(get())

            val okHttpBuilder = OkHttpClient.Builder()
            okHttpBuilder.addInterceptor(AuthInterceptor(get()))
            // OkHttp calls the authenticator only on a 401 response; the interceptor above runs on
            // every request.
            okHttpBuilder.authenticator(TokenAuthenticator(get()))

            // --- Собираем клиент ---
            val okHttpClient = okHttpBuilder.build()
            retrofitBuilder.client(okHttpClient)
            retrofitBuilder.build()
        }

        // No interceptor or authenticator here, so requests carry no token and a 401 is returned
        // as is, with no retry.
        single<Retrofit>(named("no_auth")) {
            val retrofitBuilder = Retrofit.Builder().baseUrl(baseUrl)
            retrofitBuilder.addConverterFactory(get())

            val okHttpBuilder = OkHttpClient.Builder()

            val okHttpClient = okHttpBuilder.build()
            retrofitBuilder.client(okHttpClient)
            retrofitBuilder.build()
        }
    }

    /**
     * Модуль API, использующий настроенный клиент Retrofit.
     */
    val apiModule: Module = module {
        single<AuthApi> {
            // Token requests go through the "no_auth" client, so they never pass through
            // AuthInterceptor or TokenAuthenticator.
            get<Retrofit>(named("no_auth")).create(AuthApi::class.java)
        }
        single<AgreementApi> {
            get<Retrofit>(named("auth")).create(AgreementApi::class.java)
        }
        single<DataApi> {
            get<Retrofit>(named("auth")).create(DataApi::class.java)
        }
    }

    /**
     * Общий список всех модулей.
     */
    val allModules: List<Module> = listOf(
        storageModule,
        utilsModule,
        repositoryModule,
        syncModule,
        networkModule,
        apiModule
    )
}
