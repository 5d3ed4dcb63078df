package blueid.access.sdk

import blueid.access.sdk.data.BlueServiceData
import blueid.access.sdk.di.AppModule
import blueid.access.sdk.di.DaggerSdkComponent
import blueid.access.sdk.di.FrontActivityProvider
import org.altbeacon.beacon.BeaconManager
import org.robolectric.RuntimeEnvironment

/**
 * Gives Sdk the component Sdk.initialize would build, without the native start-up. Tests using it
 * run with instrumentedPackages = ["blueid.access.sdk"], which makes Sdk's loadLibrary a no-op.
 */
internal fun installTestComponent(baseUrl: String = "http://127.0.0.1/") {
    val context = RuntimeEnvironment.getApplication()
    val serviceData = BlueServiceData("0x0A0B", "0xB1E0", "0xB1E1", "0xB1E2", "0xB1E3", "0000B1E4-0000-1000-8000-00805F9B34FB")
    // The library's own manifest, which tests get, does not declare the beacon library's service.
    BeaconManager.setManifestCheckingDisabled(true)
    val module = AppModule(
        context, serviceData, FrontActivityProvider(), baseUrl, baseUrl.replaceFirst("http", "ws") + "wsskiosk",
        BeaconManager.getInstanceForApplication(context),
    )
    Sdk::class.java.getDeclaredField("sdkComponent").apply { isAccessible = true }.set(null, DaggerSdkComponent(module))
}
