package blueid.access.sdk.repositories;

import blueid.access.sdk.pb.BlueCore;

/**
 * Stored terminal data for the native core and the token provider: the token an identity holds
 * for a device and command, and a device's published public key. Both give null when none is
 * stored.
 */
public interface BlueRepository {
    BlueCore.BlueSPToken getTerminalToken(String identityId, String deviceId, String command);

    byte[] publicKey(String deviceId);

    /** The tokens for a command that any identity holds on a device. */
    java.util.List<BlueCore.BlueSPToken> listTerminalTokens(String deviceId, String command);
}
