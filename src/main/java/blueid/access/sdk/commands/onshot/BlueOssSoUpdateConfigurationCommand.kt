/*
 * Turns four loosely typed arguments into OSS SO settings, a configuration, a verify flag and a
 * dialog flag, then passes them to OssSoNfcCommands.executeOssSoNfc. The callback given to
 * executeOssSoNfc calls ossSoUpdateConfiguration on the receiver it is handed. The public
 * four-argument run parses the arguments in order: settings, configuration, verify, then
 * showDialog. The private run is reached only after all four parse, so a bad argument fails with a
 * BlueError carrying InvalidArguments before any NFC call starts. The three-argument run only
 * forwards to the four-argument one.
 */
package blueid.access.sdk.commands.onshot

import androidx.compose.runtime.internal.StabilityInferred

import blueid.access.sdk.BlueAsyncCommand
import blueid.access.sdk.commands.access.ClassSimpleNameBuilder
import blueid.access.sdk.commands.access.ObjectSimpleNameBuilder
import blueid.access.sdk.core.BlueError
import blueid.access.sdk.pb.BlueCore

import com.google.protobuf.Message

import java.io.ByteArrayInputStream
import java.io.InputStream

@StabilityInferred(parameters = 1)
public class BlueOssSoUpdateConfigurationCommand : BlueAsyncCommand {
   /**
    * Settings may stay null and are passed on unchanged. A null configuration is not an error: it
    * is replaced by OssSoNfcCommands.createDefaultConfiguration() before ossSoUpdateConfiguration
    * is called.
    */
   private suspend fun run(
      settings: BlueCore.BlueOssSoSettings?,
      configuration: BlueCore.BlueOssSoConfiguration?,
      verify: Boolean,
      showDialog: Boolean
   ) {
      OssSoNfcCommands.executeOssSoNfc(settings, { it.ossSoUpdateConfiguration(
            if (configuration != null) configuration else OssSoNfcCommands.createDefaultConfiguration(),
            verify
         ) }, showDialog = showDialog);
   }

   /**
    * Arguments in order: settings, configuration, verify and showDialog. Only the third is mandatory;
    * the other three fall back to defaults.
    */
   public override suspend fun run(
      argument: Any?,
      argument2: Any?,
      argument3: Any?,
      argument4: Any?
   ): Unit {
      // Values of any other type than the expected one are treated as absent
      val parsedSettings: BlueCore.BlueOssSoSettings?
      if (argument !is BlueCore.BlueOssSoSettings? && argument !is ByteArray || argument == null) {
         parsedSettings = null
      } else if (argument is BlueCore.BlueOssSoSettings) {
         parsedSettings = argument;
      } else if (Message::class.java.isAssignableFrom(BlueCore.BlueOssSoSettings::class.java)
         && argument is ByteArray) {
         // A ByteArray is decoded with the static parseDelimitedFrom, so the bytes must start with
         // a varint length prefix followed by the encoded message. An empty array makes
         // parseDelimitedFrom return null, which leaves settings absent.
         val messageParser: java.lang.reflect.Method = BlueCore.BlueOssSoSettings::class.java
            .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java);
         parsedSettings = messageParser.invoke(
            null, ByteArrayInputStream(argument)
         ) as BlueCore.BlueOssSoSettings?
      } else {
         // Reached only for a ByteArray when BlueOssSoSettings is not a protobuf Message. The
         // error text comes from ObjectSimpleNameBuilder applied to the offending argument.
         throw BlueError(
            BlueCore.BlueReturnCode.InvalidArguments,
            ObjectSimpleNameBuilder.appendSimpleName(argument, StringBuilder("Else Invalid argument type: "))
         );
      }

      val settings: BlueCore.BlueOssSoSettings? = parsedSettings;
      val parsedConfiguration: BlueCore.BlueOssSoConfiguration?
      if (argument2 !is BlueCore.BlueOssSoConfiguration? && argument2 !is ByteArray || argument2 == null) {
         parsedConfiguration = null
      } else if (argument2 is BlueCore.BlueOssSoConfiguration) {
         parsedConfiguration = argument2;
      } else if (Message::class.java.isAssignableFrom(BlueCore.BlueOssSoConfiguration::class.java)
         && argument2 is ByteArray) {
         // This uses the same length-delimited parsing as settings. A null result here, including
         // one from an empty array, later becomes the default configuration in the private run.
         val messageParser: java.lang.reflect.Method = BlueCore.BlueOssSoConfiguration::class.java
            .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java);
         parsedConfiguration = messageParser.invoke(
            null, ByteArrayInputStream(argument2)
         ) as BlueCore.BlueOssSoConfiguration?
      } else {
         throw BlueError(
            BlueCore.BlueReturnCode.InvalidArguments,
            ObjectSimpleNameBuilder.appendSimpleName(argument2, StringBuilder("Else Invalid argument type: "))
         );
      }

      val configuration: BlueCore.BlueOssSoConfiguration? = parsedConfiguration;
      val parsedFlag: Boolean;
      // Unlike the other three, verify has no default: a null third argument is rejected with an
      // error naming the Boolean class.
      if (argument3 == null) {
         throw BlueError(
            BlueCore.BlueReturnCode.InvalidArguments,
            ClassSimpleNameBuilder.appendSimpleName(java.lang.Boolean::class.java, StringBuilder("Argument is null for type "))
         );
      } else if (argument3 is Boolean) {
         parsedFlag = argument3;
      } else if (Message::class.java.isAssignableFrom(java.lang.Boolean::class.java)
         && argument3 is ByteArray) {
         val messageParser: java.lang.reflect.Method = java.lang.Boolean::class.java
            .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java);
         parsedFlag = messageParser.invoke(null, ByteArrayInputStream(argument3)) as Boolean
      } else {
         // Any third argument that is not a Boolean, including a ByteArray, ends in this
         // InvalidArguments error.
         throw BlueError(
            BlueCore.BlueReturnCode.InvalidArguments,
            ObjectSimpleNameBuilder.appendSimpleName(argument3, StringBuilder("Else Invalid argument type: "))
         );
      }

      val verify: Boolean = parsedFlag;
      val showDialog: Boolean;
      // A null or non-Boolean fourth argument makes showDialog true. As a result this argument
      // never causes an error, whatever its type.
      if (argument4 !is Boolean? || argument4 == null) {
         showDialog = true;
      } else if (argument4 is Boolean) {
         showDialog = argument4;
      } else if (Message::class.java.isAssignableFrom(java.lang.Boolean::class.java)
         && argument4 is ByteArray) {
         val messageParser: java.lang.reflect.Method = java.lang.Boolean::class.java
            .getDeclaredMethod("parseDelimitedFrom", InputStream::class.java);
         val parsedShowDialog: Boolean? = messageParser.invoke(null, ByteArrayInputStream(argument4)) as Boolean?;
         if (parsedShowDialog != null) {
            showDialog = parsedShowDialog;
         } else {
            showDialog = true;
         }
      } else {
         throw BlueError(
            BlueCore.BlueReturnCode.InvalidArguments,
            ObjectSimpleNameBuilder.appendSimpleName(argument4, StringBuilder("Else Invalid argument type: "))
         );
      }

      // All four values are final by this point, so the NFC exchange never starts with a partly
      // validated set.
      this.run(settings, configuration, verify, showDialog);
   }

   /**
    * In the three-argument form showDialog is always true. The result is Unit, since the
    * four-argument form returns nothing.
    */
   public override suspend fun run(argument: Any?, argument2: Any?, argument3: Any?): Any? {
      return this.run(argument, argument2, argument3, true);
   }
}
