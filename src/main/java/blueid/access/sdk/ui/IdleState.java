/*
 * Singleton-style NFC state whose text form is "Connected". Every IdleState instance equals every
 * other and shares one fixed hash, so a fresh instance compares equal to CONNECTED.
 */
package blueid.access.sdk.ui;

public final class IdleState extends NfcState {
    public static final IdleState CONNECTED = new IdleState();

    public IdleState() {
        super();
    }

    @Override
    public final String toString() {
        return "Connected";
    }

    @Override
    public final int hashCode() {
        return -1413133551;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IdleState)) {
            return false;
        }
        return true;
    }
}
