/*
 * Refreshes OSS SO credentials and returns a BlueRefreshOssSoIdentities result. All work is
 * delegated to a RefreshOssSoCredentialsWorker, created from the raw fourth argument and this
 * command and invoked on sdkService.dispatcher. The first three arguments are never read.
 */
package blueid.access.sdk.commands.onshot

import androidx.compose.runtime.internal.StabilityInferred

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.pb.BlueSDK
import blueid.access.sdk.services.SocketServices

import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
public class BlueRefreshOssSoCredentialsCommand(sdkService: SocketServices) : BlueAsyncCommand {
   public val sdkService: SocketServices

   init {
      this.sdkService = sdkService;
   }

   public override suspend fun run(argument: Any?, argument2: Any?, argument3: Any?): BlueSDK.BlueRefreshOssSoIdentities {
      // true is passed as the fourth argument, which the worker receives unparsed.
      return this.run(argument, argument2, argument3, true);
   }

   public override suspend fun run(argument: Any?, argument2: Any?, argument3: Any?, argument4: Any?): BlueSDK.BlueRefreshOssSoIdentities {
      return withContext(
         this.sdkService.dispatcher) { with(RefreshOssSoCredentialsWorker(argument4, this@BlueRefreshOssSoCredentialsCommand)) { invoke() } }
   }
}
