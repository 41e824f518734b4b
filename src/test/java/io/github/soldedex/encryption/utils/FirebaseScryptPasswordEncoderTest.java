/*
 * Tests an encoder built from a base64 signer key, a base64 separator, rounds 8 and memory cost
 * 14. It must accept a known hash for the right password and reject another password. It must
 * match its own output, and it must refuse empty or malformed values.
 */
package io.github.soldedex.encryption.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FirebaseScryptPasswordEncoderTest {

    private final FirebaseScryptPasswordEncoder encoder = FirebaseScryptPasswordEncoder.createEncoder(
            "jxspr8Ki0RYycVU8zykbdLGjFQ3McFUH0uiiTvC8pVMXAn210wjLNmdZJzxUECKbm0QsEmYUSDzZvpjeJ9WmXA==", "Bw==", 8, 14);

    @Test
    void matchesFirebasesPublishedHash() {
        // The encoded form is "$hash$salt", so splitting on $ gives an empty first part, then the
        // hash, then the salt.
        String encoded = "$lSrfV15cpx95/sZS2W9c9Kp6i/LVgQNDNC/qzrCnh1SAyZvqmZqAjTdn3aoItz+VHjoZilo78198JAdRuid5lQ==$42xEC+ixf3L2lw==";
        assertTrue(encoder.matches("user1password", encoded));
        assertFalse(encoder.matches("user2password", encoded));
    }

    @Test
    void matchesWhatItEncodes() {
        String encoded = encoder.encode("correct horse");
        String[] parts = encoded.split("\\$");
        assertEquals(3, parts.length);
        // Two encodings of the same password have different salts, so a fresh salt is drawn for
        // each call.
        assertNotEquals(parts[2], encoder.encode("correct horse").split("\\$")[2]);
        assertTrue(encoder.matches("correct horse", encoded));
        assertFalse(encoder.matches("correct horses", encoded));
    }

    @Test
    void refusesEmptyAndMalformedValues() {
        // Empty inputs make matches return false. A value without the $ layout throws
        // IllegalArgumentException instead.
        assertFalse(encoder.matches("", "$a$b"));
        assertFalse(encoder.matches("password", ""));
        assertThrows(IllegalArgumentException.class, () -> encoder.matches("password", "not-scrypt"));
    }
}
