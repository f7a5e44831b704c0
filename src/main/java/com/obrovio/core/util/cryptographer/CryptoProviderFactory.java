package com.obrovio.core.util.cryptographer;

import com.obrovio.core.util.cryptographer.types.SHA256Cryptographer;

/**
 * Gives the provider of each encryption type, wrapped in a Cryptographer.
 */
public class CryptoProviderFactory {

    public static Cryptographer getCryptographer(Cryptographer.EncryptType type) {
        return new Cryptographer(getProvider(type));
    }

    /**
     * Every type, and any later type without its own case, gives a new SHA256Cryptographer, so a
     * key set on one instance never reaches another caller.
     */
    static ICryptoProvider getProvider(Cryptographer.EncryptType type) {
        switch (type) {
            case SHA256:
            default:
                return new SHA256Cryptographer();
        }
    }
}
