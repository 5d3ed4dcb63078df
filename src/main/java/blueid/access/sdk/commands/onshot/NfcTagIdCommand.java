/*
 * Returns the id of the NFC tag currently held by the SDK's NFC scanner service. The no-argument
 * run reaches that service through the SDK component's nfcProvider, reads the current value of its
 * tag state flow and takes the id from it. The other overloads only restate the Command defaults.
 */
package blueid.access.sdk.commands.onshot;

import blueid.access.sdk.Command;
import blueid.access.sdk.CommandInvoker;
import blueid.access.sdk.Sdk;
import blueid.access.sdk.core.BlueError;
import blueid.access.sdk.core.sp.BlueOssNfc;
import blueid.access.sdk.di.DaggerSdkComponent;
import blueid.access.sdk.nfc.NfcScannerService;
import blueid.access.sdk.pb.BlueCore;

import java.lang.reflect.InvocationTargetException;

import javax.inject.Inject;

import kotlinx.coroutines.flow.StateFlow;

import org.jetbrains.annotations.NotNull;

/**
 * ID Command, fetches the currently scanned tag Id
 */
public final class NfcTagIdCommand implements Command {

    /**
     * The command holds no state; it looks up the scanner service anew on each run.
     */
    @Inject
    public NfcTagIdCommand() {
    }

    @Override
    public Object run(Object first, Object second, Object third) throws BlueError, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return CommandInvoker.invoke(this, first, second, third);
    }

    @Override
    public Object run(Object owner, Object token) throws IllegalAccessException {
        throw new IllegalAccessException("Expected two arguments for this command but not provided the correct parameters");
    }

    @Override
    public Object run(Object argument) throws IllegalAccessException {
        throw new IllegalAccessException("Expected one argument for this command but not provided the correct parameters");
    }

    @NotNull
    @Override
    public final String run() throws BlueError {

        // Takes a snapshot of the state flow, so a tag that arrives later is not waited for. The
        // casts assume the component is a DaggerSdkComponent; any other type throws
        // ClassCastException.
        BlueOssNfc blueOssNfc = (BlueOssNfc) ((StateFlow)
                ((NfcScannerService)((DaggerSdkComponent)Sdk.INSTANCE.
                getSdkComponent()).nfcProvider
                        .get()).getTagStateFlow()).getValue();
        String id;

        // A missing tag state and a tag without an id give the same InvalidState error, so callers
        // cannot tell the two apart.
        if (blueOssNfc == null || (id = blueOssNfc.getId()) == null) {
            throw new BlueError(BlueCore.BlueReturnCode.InvalidState,
                    "NFC tag not connected");
        }
        return  id;
    }
}
