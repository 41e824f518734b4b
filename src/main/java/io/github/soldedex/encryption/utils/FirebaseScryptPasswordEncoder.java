/*
 * Produces and checks password strings of the form $hash$salt, using the signer key, salt
 * separator, rounds and memory cost fixed in each instance and delegating hashing, the signer-key
 * step and the comparison to FirebaseScrypt. encode draws a fresh 16-byte salt from a shared
 * SecureRandom on every call, and matches splits the stored string back into hash and salt.
 */
package io.github.soldedex.encryption.utils;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Random;

public class FirebaseScryptPasswordEncoder {

    private static final Random RANDOM = new SecureRandom();

    private final String signerKey;
    private final String saltSeparator;
    private final int rounds;
    private final int memoryCost;

    private FirebaseScryptPasswordEncoder(String signerKey, String saltSeparator, int rounds, int memoryCost) {
        this.signerKey = signerKey;
        this.saltSeparator = saltSeparator;
        this.rounds = rounds;
        this.memoryCost = memoryCost;
    }

    public static FirebaseScryptPasswordEncoder createEncoder(String signerKey, String saltSeparator, int rounds, int memoryCost) {
        return new FirebaseScryptPasswordEncoder(signerKey, saltSeparator, rounds, memoryCost);
    }

    public String encode(final CharSequence rawPassword) {
        final byte[] saltBytes = new byte[16];
        RANDOM.nextBytes(saltBytes);
        // Standard Base64 never contains '$', so the separators in the output stay unambiguous.
        final String salt = Base64.getEncoder().encodeToString(saltBytes);
        try {
            final String hash = Base64.getEncoder().encodeToString(FirebaseScrypt.encryptSignerKey(FirebaseScrypt.hashWithSalt(rawPassword.toString(), salt, saltSeparator, rounds, memoryCost), signerKey));
            // A 16-byte salt encodes to 24 Base64 characters, so the result is $, the Base64 hash,
            // $, then those 24 characters.
            return "$" + hash + "$" + salt;
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean matches(final CharSequence rawPassword, final String encodedPassword) {
        // Null or empty inputs give false, whereas a non-empty string of the wrong shape throws.
        if (rawPassword == null || rawPassword.length() == 0 || encodedPassword == null || encodedPassword.isEmpty())
            return false;
        // Splitting $hash$salt on $ yields an empty first element, the hash and the salt, hence a
        // count of three and indexes 1 and 2.
        final String[] parts = encodedPassword.split("\\$");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Encoded password does not look like SCrypt: " + encodedPassword);
        } else {
            try {
                return FirebaseScrypt.check(rawPassword.toString(), parts[1], parts[2], saltSeparator, signerKey, rounds, memoryCost);
            } catch (GeneralSecurityException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }


}
