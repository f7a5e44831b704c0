package com.obrovio.core.util.cryptographer;

/**
 * One encryption or hash algorithm.
 */
public interface ICryptoProvider {
    String encrypt(String plainText);

    String decrypt(String cipherText);

    /**
     * Key for the later encrypt and decrypt calls on the same instance.
     */
    void setKey(String key);
}
