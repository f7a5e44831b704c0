package com.obrovio.core.util.cryptographer;

/**
 * Encrypts or decrypts text either with the provider it was made with, or with the provider of
 * the type given on each call.
 */
public class Cryptographer {

    public enum EncryptType {
        SHA256
    }

    private ICryptoProvider mProvider;

    public Cryptographer() {
    }

    Cryptographer(ICryptoProvider provider) {
        mProvider = provider;
    }

    public String encrypt(String text) {
        return mProvider.encrypt(text);
    }

    /**
     * A fresh provider is made for each call, so the key applies to this call only and the
     * provider given to the constructor is not used.
     */
    public String encrypt(EncryptType type, String text, String key) {
        ICryptoProvider provider = CryptoProviderFactory.getProvider(type);
        provider.setKey(key);
        return provider.encrypt(text);
    }

    /**
     * A hash type cannot be reversed; its provider gives null.
     */
    public String decrypt(EncryptType type, String text, String key) {
        ICryptoProvider provider = CryptoProviderFactory.getProvider(type);
        provider.setKey(key);
        return provider.decrypt(text);
    }
}
