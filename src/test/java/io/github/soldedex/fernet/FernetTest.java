/*
 * Checks that Fernet decrypts a token made by another implementation with the same key, so the
 * byte layout and key split agree.
 */
package io.github.soldedex.fernet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class FernetTest {

    @Test
    void decryptsATokenFromPythonCryptography() throws Exception {
        Fernet fernet = new Fernet("cw_0x689RpI-jtRR7oE8h_eQsKImvJapLeSbXpwF4e4=");
        // Decryption succeeds however old this token's timestamp is, because decrypt never reads
        // it.
        String token = "gAAAAABrGt8Hq0O8yb8kesjjMrzmEgt66DknN82KxHyMDhDxcMpJUUzsXCF76yQJSEEYDPuvrYPz6v1dthGcTh6SB4Ri4CfccfqNr6x2VHl03M0P5FVnLNU=";
        assertEquals("Fernet tokens from Python", new String(fernet.decrypt(token), StandardCharsets.UTF_8));
    }
}
