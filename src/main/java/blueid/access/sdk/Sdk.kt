/*
 * Singleton entry point that loads the native library on first access and ties the platform to the
 * SDK's services. initialize assigns sdkComponent through AndroidX Startup, runs the native init,
 * sets the shared initialized flag, creates the sync scheduler on the main thread, starts the
 * transponder service, registers one Bluetooth state receiver per Application, tries to turn
 * Bluetooth on when permitted and refreshes NFC. Most internal accessors read sdkComponent on
 * every call, so they throw until initialize has assigned it. Setting the front activity goes
 * through an observable delegate that publishes the activity and starts network observation while
 * it is resumed.
 */
package blueid.access.sdk

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.startup.AppInitializer
import androidx.work.WorkManager

import blueid.access.sdk.commands.access.sync.BlueAccessSynchronizeIdentitiesCommand
import blueid.access.sdk.commands.nearby.NearbyBeaconHandler
import blueid.access.sdk.commands.onshot.InitializationFlag
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.core.blueInit
import blueid.access.sdk.core.blueRelease
import blueid.access.sdk.data.BlueEventType
import blueid.access.sdk.db.BlueAppDatabase
import blueid.access.sdk.di.FrontActivityProvider
import blueid.access.sdk.di.SdkComponent
import blueid.access.sdk.network.BlueApiService
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.repositories.BlueRepository
import blueid.access.sdk.scheduler.BlueAccessSyncScheduler
import blueid.access.sdk.security.SecurityComponent
import blueid.access.sdk.services.BlueEventListenerManager
import blueid.access.sdk.services.BlueSpTransponder
import blueid.access.sdk.services.BluetoothScannerService
import blueid.access.sdk.services.ServiceBridge
import blueid.access.sdk.services.SocketServices
import blueid.access.sdk.services.bluetooth.BluetoothStateChecker
import blueid.access.sdk.services.bluetooth.BluetoothStateReceiver
import blueid.access.sdk.utils.I18nHolder
import blueid.access.sdk.utils.TaskQueue
import blueid.access.sdk.workmanager.SDKComponentInitializer
import blueid.access.sdk.workmanager.SdkWorkManagerInitializer

import io.sentry.Sentry

import kotlin.jvm.JvmStatic
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

import kotlinx.coroutines.launch

@SuppressLint("StaticFieldLeak")
object Sdk {

    /**
     * Runs on first access to Sdk, so the native library is loaded before blueInit or blueRelease
     * can be reached.
     */
    init {
        System.loadLibrary("blueid-lib")
    }

    /**
     * Stored in InitializationFlag rather than in a field, so other code reading that flag sees
     * the same value that init and release write.
     */
    private var initialized: Boolean
        get() = InitializationFlag.initialized.get()
        set(value) = InitializationFlag.initialized.set(value)
    /**
     * Assigned only in initialize; reading it earlier throws, which is why setFrontActivity,
     * refreshNfc and observeNetwork check isInitialized before touching any provider getter.
     */
    @get:JvmName("getSdkComponent")
    internal lateinit var sdkComponent: SdkComponent
        private set
    /**
     * Filled only by FrontActivityProperty, so frontActivity reads null until a non-null activity
     * has been assigned.
     */
    internal val frontActivityProvider: FrontActivityProvider = FrontActivityProvider()
    private val frontActivityProperty = FrontActivityProperty()
    /**
     * Every assignment passes through frontActivityProperty, which forwards non-null values to the
     * provider and starts network observation.
     */
    private var frontendActivity: AppCompatActivity? by frontActivityProperty
    val isInitalized: Boolean get() = initialized

    /**
     * Set at the start of initialize; setSentryLogging derives the environment type from it.
     */
    internal var evnBaseUrl: String = ""
    internal var evnBaseWssUrl: String = ""
    private var accessSyncScheduler: BlueAccessSyncScheduler? = null
    /**
     * Remembers which Application holds the Bluetooth receiver; release does not clear it, so a
     * later initialize with the same Application registers nothing new.
     */
    private var bluetoothStateReceiverOwner: Application? = null

    internal val frontActivity: AppCompatActivity? get() = frontActivityProvider.frontActivity
    /**
     * These getters call the component's provider on each read instead of caching the result.
     */
    internal val scannerService: BluetoothScannerService get() = sdkComponent.scannerServiceProvider()
    internal val apiService: BlueApiService get() = sdkComponent.apiServiceProvider()
    internal val appDatabase: BlueAppDatabase get() = sdkComponent.databaseProvider()
    internal val appContext: Context get() = sdkComponent.contextProvider()
    internal val keyStore: SecurityComponent get() = sdkComponent.keyStoreProvider()
    internal val terminalRepository: BlueRepository get() = sdkComponent.repositoryProvider()
    internal val blueCentralManagerListener: BluetoothStateChecker get() = sdkComponent.bluetoothServiceProvider()
    internal val sdkService: SocketServices get() = sdkComponent.mainServiceProvider()
    internal val syncCommand: BlueAccessSynchronizeIdentitiesCommand get() = sdkComponent.synchronizeIdentitiesProvider()
    internal val beaconManager: NearbyBeaconHandler get() = sdkComponent.nearbyControllerProvider()
    internal val taskQueue: TaskQueue get() = sdkComponent.taskQueueProvider()
    internal val logger: ServiceBridge get() = sdkComponent.loggerProvider()
    private val spTransponder: BlueSpTransponder get() = sdkComponent.spTransponderProvider()

    /**
     * Returns enable on every path that does not throw; throws BlueError InvalidState only when
     * enabling while Sentry is absent, and closes Sentry when disabling while it is present.
     */
    internal fun setSentryLogging(enable: Boolean): Boolean {
        try {
            // Probing by name checks for Sentry on the classpath without linking it, so the absent
            // case is handled before Sentry.close could be reached.
            Class.forName("io.sentry.Sentry")
        } catch (e: ClassNotFoundException) {
            if (enable) {
                throw BlueError(
                    BlueCore.BlueReturnCode.InvalidState,
                    "Sentry not available, make sure it has been added as a dependency"
                )
            }
            return enable
        }
        if (enable) {
            val isDev = BlueEnvironment.getEnvironmentType(evnBaseUrl).isDev
            try {
                Class.forName("io.sentry.Sentry")
            } catch (e: ClassNotFoundException) {
                logger.terribleError("Sdk", "Sentry not available, make sure it has been added as a dependency")
                return enable
            }
            logger.info("Sdk", "Sentry is available")
        } else {
            // Reached only when Sentry is present and enable is false.
            Sentry.close()
        }
        return enable
    }

    fun setFrontActivity(activity: Activity) {
        // logger reads sdkComponent, so logging is skipped when setFrontActivity runs before
        // initialize.
        if (::sdkComponent.isInitialized)
            logger.info("Sdk", "setFrontActivity")
        if (activity !is AppCompatActivity) {
            throw IllegalAccessException("FrontActivity must be AppCompatActivity")
        } else {
            frontendActivity = activity
            // Runs after the assignment so refreshNfc sees the new activity; before initialize it
            // does nothing, and initialize calls it again later.
            refreshNfc()
        }
    }

    /**
     * Order is native release, transponder release, then the flag; spTransponder reads
     * sdkComponent, so calling this before initialize throws.
     */
    fun release() {
        blueRelease()
        spTransponder
            .blueSpTransponderRelease()
        initialized = false
    }

    @JvmStatic
    @JvmOverloads
    fun init(application: Application, envConfig: EnvironmentConfig, frontActivity: AppCompatActivity?, enabledAutoCrashReporting: Boolean = false) {
        initialize(application, envConfig, frontActivity, enabledAutoCrashReporting)
    }

    fun initialize(application: Application, config: EnvironmentConfig, activity: AppCompatActivity?, enabledAutoCrashReporting: Boolean) {
        evnBaseUrl = config.baseUrl
        evnBaseWssUrl = config.getWssUrl("wsskiosk")

        val appInitializer = AppInitializer.getInstance(application)
        // AndroidX Startup returns the already created component on later calls, so repeated inits
        // reuse it.
        sdkComponent =
            appInitializer.initializeComponent(SDKComponentInitializer::class.java) as SdkComponent
        // Runs immediately when already on the UI thread, otherwise posted; sdkComponent is
        // assigned by then, so setFrontActivity can log.
        activity?.runOnUiThread {
            setFrontActivity(activity)
        }
        // This branch only probes for Sentry and logs the outcome; it does not enable Sentry.
        if (enabledAutoCrashReporting) {
            // Environment values are read here without further use
            config.isProduction
            config.name
            config.isDev
            try {
                Class.forName("io.sentry.Sentry")
                logger.info("Sdk", "Sentry is available")
            } catch (e: ClassNotFoundException) {
                logger.terribleError("Sdk", "Sentry not available, make sure it has been added as a dependency")
            }
        }
        // initialized is set only after this check returns, so a throw here leaves the flag
        // unchanged.
        I18nHolder.checkReturnCode(I18nHolder.toReturnCode(blueInit()))

        initialized = true
        val workManager = appInitializer.initializeComponent(SdkWorkManagerInitializer::class.java) as WorkManager
        // Schedules the identity synchronization when a credential is added; the scheduler observes
        // its work state, which must start on the main thread. One scheduler serves repeated inits:
        // a second one would update the unique work and cancel the first one's running sync.
        Handler(Looper.getMainLooper()).post {
            // Posts run one at a time on the main looper, so the null check and creation cannot
            // interleave between two inits; the scheduler does not exist yet when initialize
            // returns.
            if (accessSyncScheduler == null) accessSyncScheduler = BlueAccessSyncScheduler(application, logger)
        }
        spTransponder.blueSpTransponderService()
        val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // One receiver for the application, so repeated inits add no second one.
        if (bluetoothStateReceiverOwner !== application) {
            application.registerReceiver(BluetoothStateReceiver(), intentFilter)
            bluetoothStateReceiverOwner = application
        }
        val bluetoothManager = application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        // A null adapter means the device has no Bluetooth; the throw comes after initialized has
        // already been set to true and the services started.
        if (bluetoothAdapter != null) {
            // Up to API 30 either legacy permission suffices; from API 31 only BLUETOOTH_CONNECT
            // is checked.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                if (ContextCompat.checkSelfPermission(application, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(application, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED)
                {
                    if (!bluetoothAdapter.isEnabled) {
                        // enable() only starts switching the adapter on, so isEnabled read right
                        // after is often still false and the event fires only if the adapter
                        // already reports on; a later change arrives as ACTION_STATE_CHANGED,
                        // which the receiver above is registered for.
                        bluetoothAdapter.enable()
                        if (bluetoothAdapter.isEnabled) {
                            BlueEventListenerManager.blueFireListeners(
                                BlueEventType.BluetoothStateChanged(
                                    true
                                )
                            )
                        }
                    }
                }
            } else {
                if  (ContextCompat.checkSelfPermission(application, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    if (!bluetoothAdapter.isEnabled) {
                        bluetoothAdapter.enable()
                        if (bluetoothAdapter.isEnabled) {
                            BlueEventListenerManager.blueFireListeners(
                                BlueEventType.BluetoothStateChanged(
                                    true
                                )
                            )
                        }
                    }
                }
            }
            // Reached only when an adapter exists.
            refreshNfc()
        } else {
            throw BlueError(BlueCore.BlueReturnCode.InvalidState, "Bluetooth is not supported")
        }
    }

    /**
     * Does nothing unless a front activity is set and sdkComponent is assigned, because
     * nfcProvider reads the component.
     */
    fun refreshNfc() {
        if (frontendActivity != null)
            if (::sdkComponent.isInitialized) {
                val nfcManager = sdkComponent.nfcProvider()
                nfcManager.initialize()
            }
    }

    private fun observeNetwork(activity: AppCompatActivity) {
        // Returns silently before initialize, so an activity set earlier gets no network
        // observation from this assignment.
        if (!::sdkComponent.isInitialized) {
            return
        }

        val handler = Handler(Looper.getMainLooper())
        // Posting to the main looper makes the lifecycle launch happen on the main thread whatever
        // thread set the activity.
        handler.post {
            launchObserver(activity)
        }
    }

    private fun launchObserver(activity: AppCompatActivity) {
        activity.lifecycleScope.launch {
            // The block starts each time the activity reaches RESUMED and is cancelled when it
            // drops below it, so observation runs only while the activity is in the foreground.
            activity.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                observeNetworkStatus()
            }
        }
    }

    /**
     * afterChange runs after every assignment, including one with the same activity; null values
     * are ignored, so the provider keeps the last non-null activity.
     */
    class FrontActivityProperty :
        ObservableProperty<AppCompatActivity?>(null) {
        override fun afterChange(
            property: KProperty<*>,
            oldValue: AppCompatActivity?,
            newValue: AppCompatActivity?
        ) {
            if (newValue != null) {
                Sdk.frontActivityProvider.frontActivity = newValue
                Sdk.observeNetwork(newValue)
            }
        }
    }

}
