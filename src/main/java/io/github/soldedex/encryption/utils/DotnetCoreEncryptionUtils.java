/*
 * Hashes and verifies passwords with PBKDF2 in two byte layouts told apart by a leading marker
 * byte, and turns PKCS#1 key bytes into a PKCS#8 key spec. hashPassword picks the layout, V3 by
 * default, and both layouts derive their subkey through generateSubKey. V3 stores its PRF,
 * iteration count and salt length with putInt so that verifyHashedPasswordV3 can read them back
 * with getInt. verifyHashedPassword dispatches on the first byte, and the only shared state is the
 * SecureRandom behind generateSalt.
 */
package io.github.soldedex.encryption.utils;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Random;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class DotnetCoreEncryptionUtils {

    private static final Random RANDOM = new SecureRandom();

    public static byte[] generateSalt() {
        // 128 bits, i.e. 16 bytes, which is the salt size verifyHashedPasswordV2 requires.
        byte[] bytes = new byte[128 / 8];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    public static PKCS8EncodedKeySpec fromPkcs1Key(byte[] keys) {
        return new PKCS8EncodedKeySpec(buildPkcs8KeyFromPkcs1Key(keys));
    }

    // Wraps a PKCS#1 RSA key in a PKCS#8 header and patches in the outer and inner lengths
    public static byte[] buildPkcs8KeyFromPkcs1Key(byte[] innerKey) {
        // The output is the 26-byte header followed by the inner key, so the outer length patched
        // at offset 2 counts everything after the first four bytes.
        byte[] result = new byte[innerKey.length + 26];
        System.arraycopy(Base64.getDecoder().decode("MIIEvAIBADANBgkqhkiG9w0BAQEFAASCBKY="), 0, result, 0, 26);
        // Each length is written as the first two bytes of BigInteger.toByteArray(), which equal
        // the big-endian value only for values from 128 to 32767; for a 1000-byte inner key the
        // result is 1026 bytes, offset 2 gets 1022 (0x03FE) and offset 24 gets 1000 (0x03E8).
        System.arraycopy(BigInteger.valueOf(result.length - 4).toByteArray(), 0, result, 2, 2);
        System.arraycopy(BigInteger.valueOf(innerKey.length).toByteArray(), 0, result, 24, 2);
        System.arraycopy(innerKey, 0, result, 26, innerKey.length);
        return result;
    }

    /**
     * Layout is marker 0x00, then the salt, then a 32-byte subkey from 1000 rounds of PBKDF2 with
     * HMAC-SHA1; with a 16-byte salt the result is 49 bytes, the only length
     * verifyHashedPasswordV2 accepts.
     */
    public static byte[] hashPasswordV2(String passwordStr, byte[] salt) throws GeneralSecurityException {
        byte[] subKey = generateSubKey(passwordStr.toCharArray(), salt, PBKDF2Algorithm.HMAC_SHA1, 1000, 256);

        byte[] outputBytes = new byte[1 + salt.length + subKey.length];
        outputBytes[0] = 0x00;
        System.arraycopy(salt, 0, outputBytes, 1, salt.length);
        System.arraycopy(subKey, 0, outputBytes, 1 + salt.length, subKey.length);

        return outputBytes;
    }

    public static boolean verifyHashedPasswordV3(byte[] hashedPassword, String password) {
        try {
            // Header fields are big-endian ints at offsets 1, 5 and 9, so an input shorter than 13
            // bytes or an unknown PRF id throws inside the try and yields false.
            final PBKDF2Algorithm prf = PBKDF2Algorithm.fromValue(getInt(hashedPassword, 1));
            final int iterCount = getInt(hashedPassword, 5);
            final int saltLength = getInt(hashedPassword, 9);
            // Salts and subkeys shorter than 16 bytes are rejected before any key derivation is
            // done.
            if (saltLength < 16)
                return false;
            final byte[] salt = new byte[saltLength];
            System.arraycopy(hashedPassword, 13, salt, 0, salt.length);

            // The subkey is everything after the salt, so a 61-byte input with a 16-byte salt has
            // a 32-byte subkey.
            final int subKeyLength = hashedPassword.length - 13 - salt.length;
            if (subKeyLength < 16)
                return false;
            final byte[] expectedSubKey = new byte[subKeyLength];
            System.arraycopy(hashedPassword, 13 + salt.length, expectedSubKey, 0, expectedSubKey.length);


            // Asking for subKeyLength * 8 bits makes the derived key as long as the stored one,
            // using the stored PRF and iteration count.
            final byte[] actualSubKey = generateSubKey(password.toCharArray(), salt, prf, iterCount, subKeyLength * 8);
            // MessageDigest.isEqual compares the whole arrays instead of stopping at the first
            // differing byte.
            return MessageDigest.isEqual(actualSubKey, expectedSubKey);
        } catch (Exception e) {
            return false;
        }
    }

    public static byte[] hashPassword(String password) throws GeneralSecurityException {
        return hashPassword(password, generateSalt(), PasswordHasherCompatibilityMode.V3);
    }

    public static byte[] hashPassword(String password, byte[] salt, PasswordHasherCompatibilityMode passwordHasherCompatibilityMode) throws GeneralSecurityException {
        // A null mode falls back to V3.
        PasswordHasherCompatibilityMode mode = passwordHasherCompatibilityMode != null ? passwordHasherCompatibilityMode : PasswordHasherCompatibilityMode.V3;

        switch (mode) {
            case V2:
                return hashPasswordV2(password, salt);
            case V3:
                return hashPasswordV3(password, salt);
            default:
                throw new IllegalStateException();
        }
    }

    public static boolean verifyHashedPassword(byte[] decodedHashedPassword, String password) {
        if (decodedHashedPassword == null || decodedHashedPassword.length == 0) {
            return false;
        }

        switch (decodedHashedPassword[0]) {
            case 0: // Version 2
                return verifyHashedPasswordV2(decodedHashedPassword, password);
            case 1: // Version 3
                return verifyHashedPasswordV3(decodedHashedPassword, password);
            default:
                return false; // unknown format marker
        }
    }

    public static boolean verifyHashedPassword(String hashedPassword, String password) {
        // Malformed Base64 makes the decoder throw IllegalArgumentException, which propagates
        // instead of giving false.
        byte[] decodedHashedPassword = Base64.getDecoder().decode(hashedPassword);
        return verifyHashedPassword(decodedHashedPassword, password);
    }

    public static boolean verifyHashedPasswordV2(byte[] hashedPassword, String password) {
        final PBKDF2Algorithm pbkdf2Algorithm = PBKDF2Algorithm.HMAC_SHA1;
        final int pbkdf2SubKeyLength = 256 / 8; // 256 bits
        final int saltSize = 128 / 8; // 128 bits
        if (hashedPassword.length != 1 + saltSize + pbkdf2SubKeyLength) {
            return false; // bad size
        }

        byte[] salt = new byte[saltSize];
        System.arraycopy(hashedPassword, 1, salt, 0, salt.length);

        byte[] expectedSubKey = new byte[pbkdf2SubKeyLength];
        System.arraycopy(hashedPassword, 1 + salt.length, expectedSubKey, 0, expectedSubKey.length);

        // Hash the incoming password and verify it
        try {
            // The 256-bit request matches the 32-byte pbkdf2SubKeyLength, and the 1000 iterations
            // match hashPasswordV2.
            byte[] actualSubKey = generateSubKey(password.toCharArray(), salt, pbkdf2Algorithm, 1000, 256);
            return MessageDigest.isEqual(actualSubKey, expectedSubKey);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * keyLength is in bits, and the encoded secret is the derived key of keyLength / 8 bytes; an
     * unknown algorithm name or bad parameters surface as GeneralSecurityException.
     */
    public static byte[] generateSubKey(char[] password, byte[] salt, PBKDF2Algorithm algorithm, int iterationCount, int keyLength) throws GeneralSecurityException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm.getAlgorithm());

        final KeySpec spec = new PBEKeySpec(password, salt, iterationCount, keyLength);
        final SecretKey secretKey = factory.generateSecret(spec);

        return secretKey.getEncoded();
    }

    public static byte[] writePasswordV3(byte[] salt, byte[] subkey, PBKDF2Algorithm pbkdf2Algorithm, int iterationCount) {
        // The 13 header bytes are the marker plus three 4-byte fields.
        byte[] outputBytes = new byte[13 + salt.length + subkey.length];

        // Format: { 0x01, prf (UInt32), iter count (UInt32), salt length (UInt32), salt, subkey }
        outputBytes[0] = 0x01;
        // For HMAC_SHA512, 100000 iterations and a 16-byte salt, the header reads 01, 00 00 00 02,
        // 00 01 86 A0, 00 00 00 10, and the whole output is 61 bytes with a 32-byte subkey.
        putInt(outputBytes, 1, pbkdf2Algorithm.getValue());
        putInt(outputBytes, 5, iterationCount);
        putInt(outputBytes, 9, salt.length);
        System.arraycopy(salt, 0, outputBytes, 13, salt.length);
        System.arraycopy(subkey, 0, outputBytes, 13 + salt.length, subkey.length);

        return outputBytes;
    }

    public static byte[] hashPasswordV3(String password, byte[] salt) throws GeneralSecurityException {
        // Produce a version 3 hash.
        byte[] subKey = generateSubKey(password.toCharArray(), salt, PBKDF2Algorithm.HMAC_SHA512, 100000, 256);
        return writePasswordV3(salt, subKey, PBKDF2Algorithm.HMAC_SHA512, 100000);
    }

    /**
     * Writes value big-endian into the four bytes starting at offset; getInt reverses it.
     */
    private static void putInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >> 24);
        buffer[offset + 1] = (byte) (value >> 16);
        buffer[offset + 2] = (byte) (value >> 8);
        buffer[offset + 3] = (byte) value;
    }

    /**
     * Bytes after the first are masked with 0xff so sign extension cannot set high bits: 00 01 86
     * A0 gives 100000, whereas an unmasked 0xA0 would OR in 0xFFFFFFA0. The first byte needs no
     * mask because the shift by 24 drops its extended bits.
     */
    private static int getInt(byte[] buffer, int offset) {
        return (buffer[offset] << 24)
                | (buffer[offset + 1] & 0xff) << 16
                | (buffer[offset + 2] & 0xff) << 8
                | buffer[offset + 3] & 0xff;
    }
}
