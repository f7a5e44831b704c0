/*
 * Acts as a crypto provider that only hashes: encrypt digests the string's bytes in the platform
 * default charset with SHA-256 and renders them through ByteArrayToString, decrypt returns null,
 * and setKey has no effect.
 */
package com.obrovio.core.util.cryptographer.types;

import com.obrovio.core.util.cryptographer.ICryptoProvider;
import com.obrovio.core.util.cryptographer.util.ByteArrayToString;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA256Cryptographer implements ICryptoProvider {
    @Override
    public String encrypt(String plainkey) {
        byte[] bKey = plainkey.getBytes();
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(bKey);
            byte[] hashArray = sha256.digest();
            return ByteArrayToString.get(hashArray);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Gives an empty string if the runtime has no SHA-256 provider.
            return "";
        }
    }

    @Override
    public String decrypt(String hashString) {
        return null;
    }

    @Override
    public void setKey(String key) {
    }
}
