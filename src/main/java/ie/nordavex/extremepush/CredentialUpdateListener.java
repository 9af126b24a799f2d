/*
 * Callback receiving a credential the push server assigned, as a key and its value.
 */
package ie.nordavex.extremepush;

/**
 * Told when the push server has given this device a credential, such as "XPushDeviceID".
 */
public interface CredentialUpdateListener {
    void credentialUpdated(String key, String value);
}
