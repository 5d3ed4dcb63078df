/*
 * Wires the SDK object graph by hand. The constructor creates a factory for each service or
 * command, wraps most of them in DoubleCheck so each is built on its first get() and then reused,
 * and hands those providers to later factories as their dependencies. The constructor itself calls
 * get() on none of them, so instances appear only when an SdkComponent accessor, or a factory,
 * asks. The activity holder is the one stored factory left unwrapped, so it reports the activity
 * in front at each call. The accessors at the bottom fetch from the cached providers and cast.
 */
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
import blueid.access.sdk.commands.onshot.StopScanCommandFactory;
import blueid.access.sdk.commands.onshot.ActivateBluetoothCommandFactory;
import blueid.access.sdk.commands.onshot.ScanningStateCommandFactory;
import blueid.access.sdk.commands.onshot.ClearDataCommandFactory;
import blueid.access.sdk.commands.onshot.ContextCommandFactory;
import blueid.access.sdk.commands.onshot.ContextProviderCommandFactory;
import blueid.access.sdk.commands.onshot.ContextScanCommandFactory;
import blueid.access.sdk.commands.onshot.DefaultCommandHolder;
import blueid.access.sdk.commands.onshot.IsNfcCardConnectedCommandFactory;
import blueid.access.sdk.commands.onshot.NfcTagIdCommandHolder;
import blueid.access.sdk.commands.onshot.LoggerCommandFactory;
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
import blueid.access.sdk.utils.TaskQueueFactory;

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

public final class DaggerSdkComponent implements SdkComponent {
	/**
	 * Kept as the raw ActivityFactory, not a DoubleCheck wrapper, so every get() asks the module's
	 * tracker again; caching it would pin whichever activity, or null, was current at first use.
	 */
	public final ActivityFactory activityHolder;
	public final Provider checkAccessTypeProvider;
	public final Provider tokenProvider;
	public final Provider beaconManagerProvider;
	public final Provider bluetoothServiceProvider;
	public final Provider startScanningProvider;
	public final Provider tryAccessDeviceProvider;
	public final Provider databaseProvider;
	public final Provider deviceScannerProvider;
	public final Provider repositoryProvider;
	/**
	 * Holds Dispatchers.IO from IoDispatcherFactory; the separate DispatcherFactory value stays
	 * local and goes only to the Bluetooth scanner service.
	 */
	public final Provider dispatcherProvider;
	public final Provider keyStoreProvider;
	public final Provider mainServiceProvider;
	public final Provider nearbyControllerProvider;
	public final Provider beaconParserProvider;
	public final Provider beaconNotifierProvider;
	public final Provider nearbyStartProvider;
	public final Provider<NearbyBeaconStopCommand> nearbyStopProvider;
	public final Provider<NfcScannerService> nfcProvider;
	public final Provider readTransponderIdProvider;
	public final Provider isBluetoothActiveProvider;
	public final Provider isScanningActiveProvider;
	public final Provider terminalRunProvider;
	public final Provider identityJwtServiceProvider;
	public final Provider versionInfoProvider;
	public final Provider contextProvider;
	public final Provider spTransponderProvider;
	public final Provider apiServiceProvider;
	public final Provider serviceDataProvider;
	public final Provider scannerServiceProvider;
	public final Provider loggerProvider;
	public final Provider stopScanningProvider;
	public final Provider kioskRefreshTransponderProvider;
	public final Provider isNfcActiveProvider;
	public final Provider networkMonitorProvider;
	public final Provider synchronizeIdentitiesProvider;
	public final Provider openAppSettingsProvider;
	public final Provider checkBluetoothPermissionsProvider;
	public final Provider webSocketClientProvider;
	public final Provider taskQueueProvider;
	public final Provider checkIfNfcCardConnectedProvider;

	/**
	 * Order follows dependencies: each factory captures the provider objects it is given, so a
	 * provider is created before any factory that takes it. Because every wrapper caches, two
	 * consumers of the same provider receive the same instance.
	 */
	public DaggerSdkComponent(AppModule module) {
		// Cached once per component; the factory rejects a null manager from the module.
		this.beaconManagerProvider = DoubleCheck.provider(new BeaconManagerFactory(module));
		this.beaconParserProvider = DoubleCheck.provider(NearbyFactories.stateFactory);
		// The Timber and Sentry logger is kept local, because its only consumer is the logger provider.
		Provider timberSentryLoggerProvider = DoubleCheck.provider(ServiceModule.INSTANCE);
		// Created early because most factories below take the logger as a dependency.
		this.loggerProvider = DoubleCheck.provider(new ServiceLoggerFactory(module, timberSentryLoggerProvider));
		ActivityFactory activityFactory = new ActivityFactory(module);
		this.activityHolder = activityFactory;
		// The notifier receives the activity factory itself, not an activity, so the activity is
		// looked up whenever that provider's get() is called.
		this.beaconNotifierProvider = DoubleCheck.provider(new NearbyCommandFactory(activityFactory));
		this.serviceDataProvider = DoubleCheck.provider(new BlueServiceDataFactory(module));
		// All five inputs (beacon manager, parser, logger, notifier, service data) are assigned on
		// the lines above.
		this.nearbyControllerProvider = DoubleCheck.provider(new BeaconScanCommandFactory(this.beaconManagerProvider,
				this.beaconParserProvider, this.loggerProvider, this.beaconNotifierProvider, this.serviceDataProvider));
		// Because the controller provider caches, this stop command and the start coordinator
		// built last share one controller instance.
		this.nearbyStopProvider = DoubleCheck.provider(new NearbyReporterFactory(this.nearbyControllerProvider));
		// The Retrofit instance is local and only feeds the API service stored as apiServiceProvider.
		Provider retrofitProvider = DoubleCheck.provider(new RetrofitFactory(module));
		this.apiServiceProvider = DoubleCheck.provider(new BlueApiServiceFactory(module, retrofitProvider));
		// Application context, reused below by the Bluetooth, DFU, network monitor and command factories.
		this.contextProvider = DoubleCheck.provider(new ApplicationContextFactory(module));
		Provider defaultDispatcherProvider = DoubleCheck.provider(new DispatcherFactory(module));
		// Gets the default dispatcher rather than the IO one, plus the activity holder so it can
		// reach the current activity.
		this.scannerServiceProvider = DoubleCheck.provider(new BluetoothScannerServiceFactory(this.contextProvider,
				this.loggerProvider, defaultDispatcherProvider, this.serviceDataProvider, this.activityHolder));
		this.databaseProvider = DoubleCheck.provider(new DatabaseFactory(module));
		Provider securityProvider = DoubleCheck.provider(SecurityFactories.factory);
		// The key store combines the module with the security provider; the repository, identity
		// JWT service and socket services all take this same cached instance.
		this.keyStoreProvider = DoubleCheck.provider(new KeyStoreFactory(module, securityProvider));
		// The repository needs the database, key store and logger, so those three are built
		// first.
		this.repositoryProvider = DoubleCheck.provider(
				new RepositoryFactory(module, this.databaseProvider, this.keyStoreProvider, this.loggerProvider));
		// The state checker wraps the scanner service; the task queue and the scan-state,
		// activate, start and stop commands below all go through this one checker.
		this.bluetoothServiceProvider = DoubleCheck
				.provider(new BluetoothStateCheckerFactory(this.contextProvider, this.scannerServiceProvider));
		// The NFC service gets the unwrapped activity holder, so it resolves the activity when it
		// asks rather than here.
		this.nfcProvider = DoubleCheck.provider(new NfcReaderFactory(this.loggerProvider, this.activityHolder));
		this.identityJwtServiceProvider = DoubleCheck
				.provider(new IdentityJwtServiceFactory(this.databaseProvider, this.keyStoreProvider));
		this.dispatcherProvider = DoubleCheck.provider(new IoDispatcherFactory(module));
		this.deviceScannerProvider = DoubleCheck.provider(new DeviceScannerFactory(this.contextProvider));
		this.networkMonitorProvider = DoubleCheck.provider(new NetworkMonitorFactory(this.contextProvider));
		Provider kioskWebsocketUrlProvider = DoubleCheck.provider(new KioskWebsocketUrlFactory(module));
		this.webSocketClientProvider = DoubleCheck.provider(new WebSocketClientFactory(kioskWebsocketUrlProvider, this.loggerProvider));
		Provider avrRepositoryProvider = DoubleCheck.provider(new AvrRepositoryFactory(this.apiServiceProvider));
		// The widest node: its factory receives twelve providers, including the locally built AVR
		// repository. Its result is then shared by the try-access, clear-data, synchronize and
		// kiosk refresh commands.
		this.mainServiceProvider = DoubleCheck.provider(new SocketServicesFactory(this.loggerProvider,
				this.apiServiceProvider, this.databaseProvider, this.keyStoreProvider, this.scannerServiceProvider,
				this.nfcProvider, this.identityJwtServiceProvider, this.dispatcherProvider, this.deviceScannerProvider,
				this.networkMonitorProvider, this.webSocketClientProvider, avrRepositoryProvider));
		// Combines logger, Bluetooth state checker and IO dispatcher.
		this.taskQueueProvider = DoubleCheck.provider(
				new TaskQueueFactory(this.loggerProvider, this.bluetoothServiceProvider, this.dispatcherProvider));
		this.isScanningActiveProvider = DoubleCheck.provider(new ScanningStateCommandFactory(this.bluetoothServiceProvider));
		this.isBluetoothActiveProvider = DoubleCheck
				.provider(new ActivateBluetoothCommandFactory(this.bluetoothServiceProvider));
		this.checkBluetoothPermissionsProvider = DoubleCheck.provider(new ContextCommandFactory(this.contextProvider));
		this.startScanningProvider = DoubleCheck
				.provider(new BluetoothActivateScanningFactory(this.bluetoothServiceProvider));
		this.isNfcActiveProvider = DoubleCheck
				.provider(new ContextScanCommandFactory(this.loggerProvider, this.contextProvider));
		this.readTransponderIdProvider = DoubleCheck.provider(NfcTagIdCommandHolder.factory);
		this.stopScanningProvider = DoubleCheck
				.provider(new StopScanCommandFactory(this.bluetoothServiceProvider));
		// The logger command is reachable only through the terminal run provider.
		Provider loggerCommandProvider = DoubleCheck.provider(new LoggerCommandFactory(this.loggerProvider));
		// Built from the module plus the local logger command provider.
		this.terminalRunProvider = DoubleCheck.provider(new TerminalRunFactory(module, loggerCommandProvider));
		// The token provider derives from the repository and is shared by the try-access and
		// check-access-type commands.
		this.tokenProvider = DoubleCheck.provider(new TokenProviderFactory(this.repositoryProvider));
		// Needs the socket services, terminal run and token providers, all assigned above.
		this.tryAccessDeviceProvider = DoubleCheck.provider(
				new TryAccessDeviceCommandFactory(this.mainServiceProvider, this.terminalRunProvider, this.tokenProvider));
		this.checkAccessTypeProvider = DoubleCheck
				.provider(new CheckAccessTypeCommandFactory(this.dispatcherProvider, this.tokenProvider));
		this.versionInfoProvider = DoubleCheck.provider(DefaultCommandHolder.factory);
		// Built but not kept.
		DoubleCheck.provider(new ClearDataCommandFactory(this.mainServiceProvider));
		this.openAppSettingsProvider = DoubleCheck
				.provider(new ContextProviderCommandFactory(this.contextProvider, this.activityHolder));
		this.spTransponderProvider = DoubleCheck
				.provider(new BlueSpTransponderFactory(this.loggerProvider, this.repositoryProvider));
		this.synchronizeIdentitiesProvider = DoubleCheck
				.provider(new SynchronizeIdentitiesCommandFactory(this.mainServiceProvider));
		this.checkIfNfcCardConnectedProvider = DoubleCheck.provider(new IsNfcCardConnectedCommandFactory(this.nfcProvider));
		this.kioskRefreshTransponderProvider = DoubleCheck
				.provider(new KioskRefreshTransponderCommandFactory(this.mainServiceProvider));
		// Built last because it needs both the permission check command and the nearby controller.
		this.nearbyStartProvider = DoubleCheck.provider(new NearbyCoordinatorFactory(this.activityHolder,
				this.checkBluetoothPermissionsProvider, this.nearbyControllerProvider));
	}

	/**
	 * Each accessor calls get() on its cached provider and casts: the first call builds the
	 * instance along with whatever its factory pulls in, and later calls return the same object.
	 */
	@Override
	public BluetoothScannerService scannerServiceProvider() {
		return (BluetoothScannerService) scannerServiceProvider.get();
	}

	@Override
	public BlueApiService apiServiceProvider() {
		return (BlueApiService) apiServiceProvider.get();
	}

	@Override
	public BlueAppDatabase databaseProvider() {
		return (BlueAppDatabase) databaseProvider.get();
	}

	@Override
	public Context contextProvider() {
		return (Context) contextProvider.get();
	}

	@Override
	public SecurityComponent keyStoreProvider() {
		return (SecurityComponent) keyStoreProvider.get();
	}

	@Override
	public BlueRepository repositoryProvider() {
		return (BlueRepository) repositoryProvider.get();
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
	public BlueAccessSynchronizeIdentitiesCommand synchronizeIdentitiesProvider() {
		return (BlueAccessSynchronizeIdentitiesCommand) synchronizeIdentitiesProvider.get();
	}

	@Override
	public NearbyBeaconHandler nearbyControllerProvider() {
		return (NearbyBeaconHandler) nearbyControllerProvider.get();
	}

	@Override
	public TaskQueue taskQueueProvider() {
		return (TaskQueue) taskQueueProvider.get();
	}

	@Override
	public ServiceBridge loggerProvider() {
		return (ServiceBridge) loggerProvider.get();
	}

	@Override
	public BlueSpTransponder spTransponderProvider() {
		return (BlueSpTransponder) spTransponderProvider.get();
	}

	@Override
	public NfcScannerService nfcProvider() {
		// The provider is declared with a generic type, so no cast is needed here.
		return nfcProvider.get();
	}
}
