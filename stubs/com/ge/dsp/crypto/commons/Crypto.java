/*
 * Stand-in for com.ge.dsp.crypto.commons.Crypto, the maker's own crypto library, which can't be had.
 * It holds only the members that SecurityUtilsImpl calls: AES/GCM with the secret key of a keystore.
 */
package com.ge.dsp.crypto.commons;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

public class Crypto {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    private final SecureRandom random = new SecureRandom();

    private String keyStoreFileName;

    private String keyStorePassword;

    private String keyAlias;

    private String keyPassword;

    private String keyStoreType;

    private String provider;

    private Key key;

    public void setKeyStoreFileName(String keyStoreFileName) {
        this.keyStoreFileName = keyStoreFileName;
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    public void setKeyPassword(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * Loads the secret key under the alias from the keystore.
     */
    public void initialize() {
        try (FileInputStream in = new FileInputStream(keyStoreFileName)) {
            KeyStore store = KeyStore.getInstance(keyStoreType == null ? KeyStore.getDefaultType() : keyStoreType);
            store.load(in, keyStorePassword.toCharArray());
            key = store.getKey(keyAlias, keyPassword.toCharArray());
        }
        catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot load the encryption key", e);
        }
    }

    /**
     * @return Base64 of a fresh IV followed by the cipher text
     */
    public String encrypt(String plainText) {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        byte[] sealed = run(Cipher.ENCRYPT_MODE, iv, plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array());
    }

    /**
     * @return the plain text of what {@link #encrypt(String)} returned
     */
    public String decrypt(String encryptedText) {
        byte[] data = Base64.getDecoder().decode(encryptedText);
        byte[] plain = run(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH), Arrays.copyOfRange(data, IV_LENGTH, data.length));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private byte[] run(int mode, byte[] iv, byte[] input) {
        try {
            Cipher cipher = provider == null ? Cipher.getInstance(TRANSFORMATION) : Cipher.getInstance(TRANSFORMATION, provider);
            cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, iv));
            return cipher.doFinal(input);
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt or decrypt", e);
        }
    }
}
