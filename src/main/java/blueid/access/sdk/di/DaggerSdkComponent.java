package blueid.access.sdk.di;

import blueid.access.sdk.commands.access.CheckAccessTypeCommandFactory;
import blueid.access.sdk.commands.access.KioskRefreshTransponderCommandFactory;
import blueid.access.sdk.commands.access.sync.SynchronizeIdentitiesCommandFactory;
import blueid.access.sdk.commands.nearby.BeaconScanCommandFactory;
import blueid.access.sdk.commands.nearby.NearbyCommandFactory;
import blueid.access.sdk.commands.nearby.NearbyCoordinatorFactory;
import blueid.access.sdk.commands.nearby.NearbyFactories;
import blueid.access.sdk.commands.nearby.NearbyBeaconStopCommand;
import blueid.access.sdk.commands.nearby.NearbyReporterFactory;
import blueid.access.sdk.commands.onshot.BluetoothActivateScanningFactory;
import blueid.access.sdk.commands.onshot.BluetoothAdvertiseCommandFactory;
import blueid.access.sdk.commands.onshot.BluetoothDisableCommandFactory;
import blueid.access.sdk.commands.onshot.BluetoothEnableCommandFactory;
import blueid.access.sdk.commands.onshot.ClearDataCommandFactory;
import blueid.access.sdk.commands.onshot.ContextCommandFactory;
import blueid.access.sdk.commands.onshot.ContextProviderCommandFactory;
import blueid.access.sdk.commands.onshot.ContextScanCommandFactory;
import blueid.access.sdk.commands.onshot.DefaultCommandHolder;
import blueid.access.sdk.commands.onshot.IsNfcCardConnectedCommandFactory;
import blueid.access.sdk.commands.onshot.NfcTagIdCommandHolder;
import blueid.access.sdk.commands.onshot.ScanStateCommandFactory;
import blueid.access.sdk.commands.onshot.TryAccessDeviceCommandFactory;
import blueid.access.sdk.dfu.DeviceScannerFactory;
import blueid.access.sdk.nfc.NfcReaderFactory;
import blueid.access.sdk.nfc.NfcScannerService;
import blueid.access.sdk.security.SecurityFactories;
import blueid.access.sdk.services.AvrRepositoryFactory;
import blueid.access.sdk.services.BlueSpTransponderFactory;
import blueid.access.sdk.services.BluetoothScannerServiceFactory;
import blueid.access.sdk.services.NetworkMonitorFactory;
import blueid.access.sdk.services.IdentityJwtServiceFactory;
import blueid.access.sdk.services.WebSocketClientFactory;
import blueid.access.sdk.services.TokenProviderFactory;
import blueid.access.sdk.services.SocketServicesFactory;
import blueid.access.sdk.services.ServiceModule;
import blueid.access.sdk.services.bluetooth.BluetoothStateCheckerFactory;
import blueid.access.sdk.utils.UtilsHelper;

import android.content.Context;

import blueid.access.sdk.commands.access.sync.BlueAccessSynchronizeIdentitiesCommand;
import blueid.access.sdk.commands.nearby.NearbyBeaconHandler;
import blueid.access.sdk.db.BlueAppDatabase;
import blueid.access.sdk.network.BlueApiService;
import blueid.access.sdk.repositories.BlueRepository;
import blueid.access.sdk.security.SecurityComponent;
import blueid.access.sdk.services.BlueSpTransponder;
import blueid.access.sdk.services.BluetoothScannerService;
import blueid.access.sdk.services.ServiceBridge;
import blueid.access.sdk.services.SocketServices;
import blueid.access.sdk.services.bluetooth.BluetoothStateChecker;
import blueid.access.sdk.utils.TaskQueue;

import dagger.internal.DoubleCheck;
import dagger.internal.Provider;

/**
 * Root object graph. Every provider is wrapped in DoubleCheck, so each binding is created lazily
 * on its first get() and then reused for the component's lifetime.
 */
public final class DaggerSdkComponent implements SdkComponent {
	public final ActivityFactory activityHolder;
	public final Provider accessCommandProvider;
	public final Provider accessProvider;
	public final Provider beaconManagerProvider;
	public final Provider bluetoothServiceProvider;
	public final Provider cancelProvider;
	public final Provider connectProvider;
	public final Provider databaseProvider;
	public final Provider dfuFactoryProvider;
	public final Provider dfuProvider;
	public final Provider dispatcherProvider;
	public final Provider keyStoreProvider;
	public final Provider mainServiceProvider;
	public final Provider nearbyControllerProvider;
	public final Provider nearbyProvider;
	public final Provider nearbyScannerProvider;
	public final Provider nearbyStartProvider;
	public final Provider<NearbyBeaconStopCommand> nearbyTaskProvider;
	public final Provider<NfcScannerService> nfcProvider;
	public final Provider noopProvider;
	public final Provider oneShotHandlerProvider;
	public final Provider oneShotProvider;
	public final Provider pendingProvider;
	public final Provider prefsProvider;
	public final Provider resetProvider;
	public final Provider resourceProvider;
	public final Provider scanStateProvider;
	public final Provider scannerProvider;
	public final Provider serviceDataProvider;
	public final Provider serviceProvider;
	public final Provider sessionProvider;
	public final Provider shutdownProvider;
	public final Provider statusProvider;
	public final Provider stopProvider;
	public final Provider storageProvider;
	public final Provider syncHelperProvider;
	public final Provider syncProvider;
	public final Provider timerProvider;
	public final Provider uiProvider;
	public final Provider utilsProvider;
	public final Provider writeProvider;

	/**
	 * Order matters: each provider is assigned before any factory that takes it, because final
	 * fields cannot be read before they are assigned.
	 */
	public DaggerSdkComponent(AppModule module) {
		// These five providers are the inputs of the beacon scan command built below.
		this.beaconManagerProvider = DoubleCheck.provider(new BeaconManagerFactory(module));
		this.nearbyProvider = DoubleCheck.provider(NearbyFactories.stateFactory);
		// The logger is kept local, because its only consumer is the session provider.
		Provider loggerProvider = DoubleCheck.provider(ServiceModule.INSTANCE);
		this.sessionProvider = DoubleCheck.provider(new ServiceLoggerFactory(module, loggerProvider));
		// Not wrapped in DoubleCheck, so each get() asks the tracker for the current activity
		// again instead of keeping the first one.
		ActivityFactory activityFactory = new ActivityFactory(module);
		this.activityHolder = activityFactory;
		this.nearbyScannerProvider = DoubleCheck.provider(new NearbyCommandFactory(activityFactory));
		this.serviceDataProvider = DoubleCheck.provider(new BlueServiceDataFactory(module));
		this.nearbyControllerProvider = DoubleCheck.provider(new BeaconScanCommandFactory(this.beaconManagerProvider,
				this.nearbyProvider, this.sessionProvider, this.nearbyScannerProvider, this.serviceDataProvider));
		this.nearbyTaskProvider = DoubleCheck.provider(new NearbyReporterFactory(this.nearbyControllerProvider));
		// The Retrofit instance is local and only feeds the API service stored as scannerProvider.
		Provider retrofitProvider = DoubleCheck.provider(new RetrofitFactory(module));
		this.scannerProvider = DoubleCheck.provider(new BlueApiServiceFactory(module, retrofitProvider));
		// Application context, reused below by the Bluetooth, DFU, storage and command factories.
		this.resourceProvider = DoubleCheck.provider(new ApplicationContextFactory(module));
		// The default dispatcher goes only to the Bluetooth scanner service; the IO dispatcher
		// below is a separate provider.
		Provider defaultDispatcherProvider = DoubleCheck.provider(new DispatcherFactory(module));
		this.serviceProvider = DoubleCheck.provider(new BluetoothScannerServiceFactory(this.resourceProvider,
				this.sessionProvider, defaultDispatcherProvider, this.serviceDataProvider, this.activityHolder));
		this.databaseProvider = DoubleCheck.provider(new DatabaseFactory(module));
		// The security provider is local and feeds only the key store.
		Provider securityProvider = DoubleCheck.provider(SecurityFactories.factory);
		this.keyStoreProvider = DoubleCheck.provider(new KeyStoreFactory(module, securityProvider));
		// The repository needs the database, key store and session, so those three are built
		// first.
		this.dfuProvider = DoubleCheck.provider(
				new RepositoryFactory(module, this.databaseProvider, this.keyStoreProvider, this.sessionProvider));
		this.bluetoothServiceProvider = DoubleCheck
				.provider(new BluetoothStateCheckerFactory(this.resourceProvider, this.serviceProvider));
		this.nfcProvider = DoubleCheck.provider(new NfcReaderFactory(this.sessionProvider, this.activityHolder));
		this.prefsProvider = DoubleCheck
				.provider(new IdentityJwtServiceFactory(this.databaseProvider, this.keyStoreProvider));
		this.dispatcherProvider = DoubleCheck.provider(new IoDispatcherFactory(module));
		// Yields one DeviceScanner bound to the application context, not to an activity.
		this.dfuFactoryProvider = DoubleCheck.provider(new DeviceScannerFactory(this.resourceProvider));
		this.storageProvider = DoubleCheck.provider(new NetworkMonitorFactory(this.resourceProvider));
		// Kiosk websocket URL from the module, used only by the keyed service.
		Provider stringValueProvider = DoubleCheck.provider(new StringValueFactory(module));
		this.uiProvider = DoubleCheck.provider(new WebSocketClientFactory(stringValueProvider, this.sessionProvider));
		// This API service wrapper is consumed only by the aggregate service below.
		Provider apiServiceProvider = DoubleCheck.provider(new AvrRepositoryFactory(this.scannerProvider));
		// The aggregate depends on twelve earlier providers and must stay after all of them are
		// assigned.
		this.mainServiceProvider = DoubleCheck.provider(new SocketServicesFactory(this.sessionProvider,
				this.scannerProvider, this.databaseProvider, this.keyStoreProvider, this.serviceProvider,
				this.nfcProvider, this.prefsProvider, this.dispatcherProvider, this.dfuFactoryProvider,
				this.storageProvider, this.uiProvider, apiServiceProvider));
		this.utilsProvider = DoubleCheck.provider(
				new UtilsHelper(this.sessionProvider, this.bluetoothServiceProvider, this.dispatcherProvider));
		this.oneShotProvider = DoubleCheck.provider(new BluetoothEnableCommandFactory(this.bluetoothServiceProvider));
		this.oneShotHandlerProvider = DoubleCheck
				.provider(new BluetoothDisableCommandFactory(this.bluetoothServiceProvider));
		this.timerProvider = DoubleCheck.provider(new ContextCommandFactory(this.resourceProvider));
		this.cancelProvider = DoubleCheck
				.provider(new BluetoothActivateScanningFactory(this.bluetoothServiceProvider));
		this.stopProvider = DoubleCheck
				.provider(new ContextScanCommandFactory(this.sessionProvider, this.resourceProvider));
		this.noopProvider = DoubleCheck.provider(NfcTagIdCommandHolder.factory);
		this.shutdownProvider = DoubleCheck
				.provider(new BluetoothAdvertiseCommandFactory(this.bluetoothServiceProvider));
		// The scan-state command is reachable only through the terminal run provider.
		Provider scanStateCommandProvider = DoubleCheck.provider(new ScanStateCommandFactory(this.sessionProvider));
		this.pendingProvider = DoubleCheck.provider(new TerminalRunFactory(module, scanStateCommandProvider));
		// Wraps the repository; both access commands below share this single instance.
		this.accessProvider = DoubleCheck.provider(new TokenProviderFactory(this.dfuProvider));
		this.connectProvider = DoubleCheck.provider(
				new TryAccessDeviceCommandFactory(this.mainServiceProvider, this.pendingProvider, this.accessProvider));
		this.accessCommandProvider = DoubleCheck
				.provider(new CheckAccessTypeCommandFactory(this.dispatcherProvider, this.accessProvider));
		this.resetProvider = DoubleCheck.provider(DefaultCommandHolder.factory);
		// Built but not kept.
		DoubleCheck.provider(new ClearDataCommandFactory(this.mainServiceProvider));
		this.syncProvider = DoubleCheck
				.provider(new ContextProviderCommandFactory(this.resourceProvider, this.activityHolder));
		this.scanStateProvider = DoubleCheck
				.provider(new BlueSpTransponderFactory(this.sessionProvider, this.dfuProvider));
		this.syncHelperProvider = DoubleCheck
				.provider(new SynchronizeIdentitiesCommandFactory(this.mainServiceProvider));
		this.writeProvider = DoubleCheck.provider(new IsNfcCardConnectedCommandFactory(this.nfcProvider));
		this.statusProvider = DoubleCheck
				.provider(new KioskRefreshTransponderCommandFactory(this.mainServiceProvider));
		// Built last because it needs both the context command provider and the beacon scan
		// command provider.
		this.nearbyStartProvider = DoubleCheck.provider(new NearbyCoordinatorFactory(this.activityHolder,
				this.timerProvider, this.nearbyControllerProvider));
	}

	@Override
	public BluetoothScannerService serviceProvider() {
		return (BluetoothScannerService) serviceProvider.get();
	}

	@Override
	public BlueApiService scannerProvider() {
		return (BlueApiService) scannerProvider.get();
	}

	@Override
	public BlueAppDatabase databaseProvider() {
		return (BlueAppDatabase) databaseProvider.get();
	}

	@Override
	public Context resourceProvider() {
		return (Context) resourceProvider.get();
	}

	@Override
	public SecurityComponent keyStoreProvider() {
		return (SecurityComponent) keyStoreProvider.get();
	}

	@Override
	public BlueRepository dfuProvider() {
		return (BlueRepository) dfuProvider.get();
	}

	@Override
	public BluetoothStateChecker bluetoothServiceProvider() {
		return (BluetoothStateChecker) bluetoothServiceProvider.get();
	}

	@Override
	public SocketServices mainServiceProvider() {
		return (SocketServices) mainServiceProvider.get();
	}

	@Override
	public BlueAccessSynchronizeIdentitiesCommand syncHelperProvider() {
		return (BlueAccessSynchronizeIdentitiesCommand) syncHelperProvider.get();
	}

	@Override
	public NearbyBeaconHandler nearbyControllerProvider() {
		return (NearbyBeaconHandler) nearbyControllerProvider.get();
	}

	/**
	 * The task queue is what utilsProvider builds.
	 */
	@Override
	public TaskQueue taskQueueProvider() {
		return (TaskQueue) utilsProvider.get();
	}

	@Override
	public ServiceBridge sessionProvider() {
		return (ServiceBridge) sessionProvider.get();
	}

	@Override
	public BlueSpTransponder scanStateProvider() {
		return (BlueSpTransponder) scanStateProvider.get();
	}

	@Override
	public NfcScannerService nfcProvider() {
		return nfcProvider.get();
	}
}
