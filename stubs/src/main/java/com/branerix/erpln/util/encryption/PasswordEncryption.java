// Stand-in for the backend connector's password encryption library, which can't be had here.
// One scheme, shared by the installer (which writes general/adminpassword into webuiProperties.xml
// through getEncryptionPassword) and the server (WebuiProperties.getPassword reads it back through
// getDecryptionPassword): AES-128/CBC/PKCS5 with a random IV, key = the first 16 bytes of the
// SHA-256 of a fixed phrase; the stored text is Base64(IV + cipher text).
package com.branerix.erpln.util.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordEncryption {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * @return the encrypted form of a_plain, as stored in the configuration files.
     */
    public static String getEncryptionPassword(String a_plain) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(a_plain.getBytes(StandardCharsets.UTF_8));
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.getEncoder().encodeToString(result);
    }

    /**
     * @return the plain password of a text made by getEncryptionPassword.
     * @throws Exception if a_encrypted was not made by getEncryptionPassword
     */
    public static String getDecryptionPassword(String a_encrypted) throws Exception {
        byte[] data = Base64.getDecoder().decode(a_encrypted.trim());
        if (data.length <= IV_LENGTH) {
            throw new IllegalArgumentException("Not an encrypted password");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("webui password store".getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }
}
