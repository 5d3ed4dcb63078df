/*
 * Refreshes a single OSS SO credential for a string identifier and returns a
 * BlueOssSoConfiguration, or null. Argument handling matches the read command: the identifier is
 * required and must be a String, and the fourth argument is an optional flag defaulting to true.
 * argument2 and argument3 are ignored. After validation, a RefreshOssSoCredentialLambda, built
 * from this command, the identifier and the flag, runs on sdkService.dispatcher.
 */
package blueid.access.sdk.commands.onshot

import androidx.compose.runtime.internal.StabilityInferred

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.commands.access.ClassSimpleNameBuilder
import blueid.access.sdk.commands.access.ObjectSimpleNameBuilder
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore
import blueid.access.sdk.services.SocketServices

import com.google.protobuf.Message

import java.io.ByteArrayInputStream
import java.io.InputStream

import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
public class BlueRefreshOssSoCredentialCommand(sdkService: SocketServices) : BlueAsyncCommand {
   /**
    * Provides the dispatcher on which the refresh lambda executes.
    */
   public val sdkService: SocketServices

   init {
      this.sdkService = sdkService;
   }

   /**
    * The caller suspends until the lambda returns, and its value is handed back unchanged.
    */
   private suspend fun run(identifier: String, boolArg: Boolean): BlueCore.BlueOssSoConfiguration? {
      return withContext(
         this.sdkService.dispatcher) { RefreshOssSoCredentialLambda(this@BlueRefreshOssSoCredentialCommand, identifier, boolArg)() }
   }

   /**
    * The three-argument call behaves like the four-argument one with true as the flag.
    */
   public override suspend fun run(argument: Any?, argument2: Any?, argument3: Any?): BlueCore.BlueOssSoConfiguration? {
      return this.run(argument, argument2, argument3, true);
   }

   public override suspend fun run(argument: Any?, argument2: Any?, argument3: Any?, argument4: Any?): BlueCore.BlueOssSoConfiguration? {
      // A null first argument is rejected at once with an error naming the String class, so no
      // refresh is attempted.
      if (argument == null) {
         throw BlueError(
            BlueCore.BlueReturnCode.InvalidArguments,
            ClassSimpleNameBuilder.appendSimpleName(java.lang.String::class.java, StringBuilder("Argument is null for type "))
         );
      } else {
         val identifier: String;
         if (argument is String) {
            identifier = argument;
         } else if (Message::class.java.isAssignableFrom(java.lang.String::class.java)
            && argument is ByteArray) {
            val messageParser: java.lang.reflect.Method = java.lang.String::class.java
               .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java);
            identifier = messageParser.invoke(null, ByteArrayInputStream(argument)) as String
         } else {
            // Every first argument other than a String, ByteArray included, is rejected here with
            // InvalidArguments.
            throw BlueError(
               BlueCore.BlueReturnCode.InvalidArguments,
               ObjectSimpleNameBuilder.appendSimpleName(argument, StringBuilder("Else Invalid argument type: "))
            );
         }

         // Values of any other type than Boolean fall back to true
         val boolArg: Boolean;
         // For example, an Int of 0 yields boolArg = true, not false and not an error.
         if (argument4 !is Boolean? || argument4 == null) {
            boolArg = true;
         } else if (argument4 is Boolean) {
            boolArg = argument4;
         } else if (Message::class.java.isAssignableFrom(java.lang.Boolean::class.java)
            && argument4 is ByteArray) {
            val messageParser: java.lang.reflect.Method = java.lang.Boolean::class.java
               .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java);
            val parsedBoolArg: Boolean? = messageParser.invoke(null, ByteArrayInputStream(argument4)) as Boolean?;
            if (parsedBoolArg != null) {
               boolArg = parsedBoolArg;
            } else {
               boolArg = true;
            }
         } else {
            throw BlueError(
               BlueCore.BlueReturnCode.InvalidArguments,
               ObjectSimpleNameBuilder.appendSimpleName(argument4, StringBuilder("Else Invalid argument type: "))
            );
         }

         // Called only once both values are settled, so argument errors never reach the
         // dispatcher.
         return this.run(identifier, boolArg);
      }
   }
}
