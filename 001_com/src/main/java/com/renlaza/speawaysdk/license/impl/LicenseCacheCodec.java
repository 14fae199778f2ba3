/*
 * Encrypts the license cache with a key derived from the activation token: a magic header, a
 * random 12-byte IV and AES/GCM with SHA-256(token) as the key. decrypt throws when the bytes were
 * not written with the same token or were altered.
 */
package com.renlaza.speawaysdk.license.impl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Codec of the encrypted license cache file.
 */
public final class LicenseCacheCodec {

    /**
     * The file layout is this 4-byte header, then the 12-byte IV, then the ciphertext with its GCM
     * tag.
     */
    private static final byte[] MAGIC = "RLC1".getBytes(StandardCharsets.US_ASCII);
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private LicenseCacheCodec() {
        throw new AssertionError("LicenseCacheCodec is a static utility");
    }

    public static boolean isEncrypted(byte[] data) {
        // The data must be longer than header plus IV, 16 bytes. Real output is always longer,
        // since the GCM tag alone adds 16 bytes.
        return data != null && data.length > MAGIC.length + IV_LENGTH
                && Arrays.equals(data, 0, MAGIC.length, MAGIC, 0, MAGIC.length);
    }

    public static byte[] encrypt(String json, String token) {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV on each write, because GCM must never reuse an IV under the same key,
        // and the key is fixed per token.
        RANDOM.nextBytes(iv);
        try {
            // doFinal returns the ciphertext followed by the 128-bit authentication tag.
            byte[] body = cipher(Cipher.ENCRYPT_MODE, token, iv).doFinal(json.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[MAGIC.length + IV_LENGTH + body.length];
            System.arraycopy(MAGIC, 0, out, 0, MAGIC.length);
            System.arraycopy(iv, 0, out, MAGIC.length, IV_LENGTH);
            System.arraycopy(body, 0, out, MAGIC.length + IV_LENGTH, body.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not encrypt the license cache", e);
        }
    }

    public static String decrypt(byte[] data, String token) {
        if (!isEncrypted(data)) {
            throw new IllegalArgumentException("Not an encrypted license cache");
        }
        byte[] iv = Arrays.copyOfRange(data, MAGIC.length, MAGIC.length + IV_LENGTH);
        try {
            // GCM checks the tag first. A wrong token or altered bytes raise a
            // GeneralSecurityException, which is rethrown below as IllegalStateException.
            byte[] plain = cipher(Cipher.DECRYPT_MODE, token, iv)
                    .doFinal(data, MAGIC.length + IV_LENGTH, data.length - MAGIC.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not decrypt the license cache", e);
        }
    }

    private static Cipher cipher(int mode, String token, byte[] iv) throws GeneralSecurityException {
        // The 32-byte digest serves as an AES-256 key, so the same token always gives the same
        // key.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
        return cipher;
    }
}
