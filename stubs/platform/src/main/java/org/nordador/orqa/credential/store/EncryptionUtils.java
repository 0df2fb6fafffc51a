/*
 * Stands in for the automation platform's encryption of credential stores: AES-GCM with a key
 * read from a key file, or with a key derived from a password (PBKDF2, random salt) for exported
 * files. A wrong key or password fails the authentication tag and throws.
 */
package org.nordador.orqa.credential.store;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int IV_LENGTH = 12;
    private static final int SALT_LENGTH = 16;
    private static final int KEY_LENGTH = 32;
    private static final int PBKDF2_ITERATIONS = 65536;

    public static byte[] generateKey() {
        return random(KEY_LENGTH);
    }

    public static byte[] encryptData(byte[] data, byte[] key) throws Exception {
        byte[] iv = random(IV_LENGTH);
        return concat(iv, cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data));
    }

    public static byte[] decryptData(byte[] data, byte[] key) throws Exception {
        byte[] iv = Arrays.copyOfRange(data, 0, IV_LENGTH);
        return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    public static byte[] encryptData(byte[] data, String password) throws Exception {
        byte[] salt = random(SALT_LENGTH);
        return concat(salt, encryptData(data, passwordKey(password, salt)));
    }

    public static byte[] decryptData(byte[] data, String password) throws Exception {
        byte[] salt = Arrays.copyOfRange(data, 0, SALT_LENGTH);
        return decryptData(Arrays.copyOfRange(data, SALT_LENGTH, data.length), passwordKey(password, salt));
    }

    private static byte[] passwordKey(String password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, PBKDF2_ITERATIONS, KEY_LENGTH * 8);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        return ByteBuffer.allocate(first.length + second.length).put(first).put(second).array();
    }
}
