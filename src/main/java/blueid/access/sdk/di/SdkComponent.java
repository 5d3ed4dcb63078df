/*
 * Lists the objects the rest of the SDK pulls from the dependency graph. DaggerSdkComponent
 * implements each method by calling get() on the field of the same name and casting. Since those
 * fields are DoubleCheck wrappers, a method returns one shared instance for the component's
 * lifetime, built on the first call.
 */
package blueid.access.sdk.di;

import android.content.Context;

import blueid.access.sdk.commands.access.sync.BlueAccessSynchronizeIdentitiesCommand;
import blueid.access.sdk.commands.nearby.NearbyBeaconHandler;
import blueid.access.sdk.db.BlueAppDatabase;
import blueid.access.sdk.network.BlueApiService;
import blueid.access.sdk.nfc.NfcScannerService;
import blueid.access.sdk.repositories.BlueRepository;
import blueid.access.sdk.security.SecurityComponent;
import blueid.access.sdk.services.BlueSpTransponder;
import blueid.access.sdk.services.BluetoothScannerService;
import blueid.access.sdk.services.ServiceBridge;
import blueid.access.sdk.services.SocketServices;
import blueid.access.sdk.services.bluetooth.BluetoothStateChecker;
import blueid.access.sdk.utils.TaskQueue;

/**
 * The instances Sdk reads from the component, each under the name of the provider that builds it.
 */
public interface SdkComponent {
	/**
	 * Repeated calls return the same scanner, because the backing provider caches its first
	 * result.
	 */
	BluetoothScannerService scannerServiceProvider();

	BlueApiService apiServiceProvider();

	BlueAppDatabase databaseProvider();

	Context contextProvider();

	SecurityComponent keyStoreProvider();

	BlueRepository repositoryProvider();

	BluetoothStateChecker bluetoothServiceProvider();

	SocketServices mainServiceProvider();

	BlueAccessSynchronizeIdentitiesCommand synchronizeIdentitiesProvider();

	NearbyBeaconHandler nearbyControllerProvider();

	TaskQueue taskQueueProvider();

	ServiceBridge loggerProvider();

	BlueSpTransponder spTransponderProvider();

	/**
	 * The only method here whose implementation needs no cast, because its provider field is
	 * declared with a generic type.
	 */
	NfcScannerService nfcProvider();
}
