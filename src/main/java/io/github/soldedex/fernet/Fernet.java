/*
 * Creates and opens Fernet tokens. One base64url key is split into an HMAC-SHA256 half and an AES
 * half. encrypt writes the version byte, a timestamp in seconds, a random IV and the CBC
 * ciphertext, then appends an HMAC over all of those bytes. decrypt checks the length, the version
 * and the HMAC before it decrypts anything. It does not read the timestamp.
 */
package io.github.soldedex.fernet;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Fernet tokens (https://github.com/fernet/spec): version 0x80, timestamp, IV, AES-128-CBC ciphertext, HMAC-SHA256
public class Fernet {

    private static final Random RANDOM = new SecureRandom();
    private static final byte VERSION = (byte) 0x80;
    /**
     * The header holds 1 version byte, an 8-byte big-endian timestamp and a 16-byte IV, for 25
     * bytes in all.
     */
    private static final int HEADER_LENGTH = 1 + 8 + 16;
    private static final int HMAC_LENGTH = 32;

    private final SecretKeySpec signingKey;
    private final SecretKeySpec encryptionKey;

    /**
     * The key must decode to at least 32 bytes. Bytes 0 to 15 sign and bytes 16 to 31 encrypt. A
     * shorter key makes SecretKeySpec throw IllegalArgumentException.
     */
    public Fernet(String key) {
        byte[] bytes = Base64.getUrlDecoder().decode(key);
        this.signingKey = new SecretKeySpec(bytes, 0, 16, "HmacSHA256");
        this.encryptionKey = new SecretKeySpec(bytes, 16, 16, "AES");
    }

    public String encrypt(byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(data);

        // The buffer is sized exactly. For example, a 5-byte plaintext pads to 16 bytes, giving 25
        // + 16 + 32 = 73 bytes.
        ByteBuffer token = ByteBuffer.allocate(HEADER_LENGTH + cipherText.length + HMAC_LENGTH);
        token.put(VERSION).putLong(System.currentTimeMillis() / 1000).put(iv).put(cipherText);
        // array() returns the whole backing buffer, whose last 32 bytes are still zero. The length
        // limit makes the HMAC cover only the header and ciphertext.
        token.put(sign(token.array(), token.position()));
        return Base64.getUrlEncoder().encodeToString(token.array());
    }

    public byte[] decrypt(String token) throws GeneralSecurityException {
        byte[] bytes;
        try {
            bytes = Base64.getUrlDecoder().decode(token);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Invalid Fernet token", e);
        }
        int signedLength = bytes.length - HMAC_LENGTH;
        // A token must hold at least one byte after the header. For example, a 57-byte token gives
        // signedLength 25 and is rejected.
        if (signedLength <= HEADER_LENGTH || bytes[0] != VERSION) {
            throw new GeneralSecurityException("Invalid Fernet token");
        }
        // The signature is checked before decryption, so tampered bytes never reach the padding
        // check.
        if (!MessageDigest.isEqual(sign(bytes, signedLength), Arrays.copyOfRange(bytes, signedLength, bytes.length))) {
            throw new GeneralSecurityException("Invalid Fernet token signature");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The IV starts at offset 9, after the version byte and the 8-byte timestamp.
        cipher.init(Cipher.DECRYPT_MODE, encryptionKey, new IvParameterSpec(bytes, 9, 16));
        return cipher.doFinal(bytes, HEADER_LENGTH, signedLength - HEADER_LENGTH);
    }

    /**
     * A new Mac is made for each call, so encrypt and decrypt share no Mac state.
     */
    private byte[] sign(byte[] data, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(signingKey);
        mac.update(data, 0, length);
        return mac.doFinal();
    }
}
