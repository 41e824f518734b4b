/*
 * Checks passwords against Firebase's scrypt variant. The base64 salt and separator are decoded
 * and joined, scrypt derives 64 bytes from them, and the first 32 of those bytes key AES to
 * encrypt the decoded signer key. The base64 of that ciphertext is then compared with the stored
 * hash. check runs hashWithSalt, then encryptSignerKey, and no state is kept between calls.
 */
package io.github.soldedex.encryption.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.generators.SCrypt;

// Firebase's modified scrypt: scrypt(password, salt + separator), then its first 32 bytes encrypt the signer key with AES-256-CTR
public class FirebaseScrypt {

    public static byte[] hashWithSalt(String password, String salt, String saltSeparator, int rounds, int memoryCost) throws GeneralSecurityException {
        byte[] saltBytes = Base64.getDecoder().decode(salt);
        byte[] separatorBytes = Base64.getDecoder().decode(saltSeparator);
        byte[] fullSalt = new byte[saltBytes.length + separatorBytes.length];
        System.arraycopy(saltBytes, 0, fullSalt, 0, saltBytes.length);
        System.arraycopy(separatorBytes, 0, fullSalt, saltBytes.length, separatorBytes.length);
        // memoryCost is an exponent, so 14 gives N = 16384. rounds is passed as the scrypt block
        // size r, parallelism is 1, and the output is 64 bytes.
        return SCrypt.generate(password.getBytes(StandardCharsets.UTF_8), fullSalt, 1 << memoryCost, rounds, 1, 64);
    }

    public static byte[] encryptSignerKey(byte[] derivedKey, String signerKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        // Only bytes 0 to 31 of the derived key are used. The IV is fixed at zero, so the same
        // password and salt always give the same ciphertext, and check depends on that to
        // recompute the stored hash.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derivedKey, 0, 32, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(Base64.getDecoder().decode(signerKey));
    }

    public static boolean check(String password, String knownHash, String salt, String saltSeparator, String signerKey, int rounds, int memoryCost) throws GeneralSecurityException {
        byte[] derivedKey = hashWithSalt(password, salt, saltSeparator, rounds, memoryCost);
        String hash = Base64.getEncoder().encodeToString(encryptSignerKey(derivedKey, signerKey));
        // MessageDigest.isEqual compares the two base64 strings' UTF-8 bytes without stopping at
        // the first differing byte.
        return MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8), knownHash.getBytes(StandardCharsets.UTF_8));
    }
}
