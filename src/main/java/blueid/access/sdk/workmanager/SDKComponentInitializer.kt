/*
 * Builds the SDK's Dagger component during androidx.startup by handing an AppModule the
 * application context, serviceData, three values read from Sdk and the application-wide
 * BeaconManager. It declares no startup dependencies, and SdkWorkManagerInitializer names it as
 * its own dependency, so it runs before that initializer.
 */
package blueid.access.sdk.workmanager

import android.content.Context
import androidx.startup.Initializer
import blueid.access.sdk.Sdk
import blueid.access.sdk.di.AppModule
import blueid.access.sdk.di.DaggerSdkComponent
import blueid.access.sdk.di.SdkComponent
import blueid.access.sdk.utils.serviceData
import org.altbeacon.beacon.BeaconManager

class SDKComponentInitializer :
    Initializer<SdkComponent> {
    override fun create(context: Context): SdkComponent {
        // The Sdk values are read when startup calls create, so the module receives whatever they
        // hold at that moment.
        return DaggerSdkComponent(
                AppModule(
                    context,
                    serviceData,
                    Sdk.frontActivityProvider,
                    Sdk.evnBaseUrl,
                    Sdk.evnBaseWssUrl,
                    BeaconManager.getInstanceForApplication(context)
                )
            )
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }
}
