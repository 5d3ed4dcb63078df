package blueid.access.sdk.security;

/**
 * Encrypts and decrypts data under a named key, and deletes that key. Callers build one alias per
 * stored item, so the same alias must be given to all three methods.
 */
public interface SecurityComponent {
    byte[] encrypt(String keyAlias, byte[] data);

    byte[] decrypt(String keyAlias, byte[] encryptedData);

    void deleteKey(String keyAlias);
}
