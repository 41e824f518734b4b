/*
 * Tests the password-hashing and key-conversion helpers. Generated V2 and V3 hashes verify, in raw
 * bytes and as base64, only for the exact password. A fixed V3 string verifies, and a fixed salt
 * reproduces an exact expected V3 encoding. Empty or unknown-format hashes are rejected. A PKCS#1
 * body cut from a PKCS#8 encoding converts back to an equal key.
 */
package io.github.soldedex.encryption.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class DotnetCoreEncryptionUtilsTest {

    @Test
    void hashesVerifyForTheRightPasswordOnly() throws Exception {
        byte[] v3 = DotnetCoreEncryptionUtils.hashPassword("secret");
        byte[] v2 = DotnetCoreEncryptionUtils.hashPassword("secret", DotnetCoreEncryptionUtils.generateSalt(), PasswordHasherCompatibilityMode.V2);
        // The first byte marks the format: 1 for V3, 0 for V2.
        assertEquals(1, v3[0]);
        assertEquals(0, v2[0]);
        for (byte[] hash : Arrays.asList(v3, v2)) {
            assertTrue(DotnetCoreEncryptionUtils.verifyHashedPassword(hash, "secret"));
            assertTrue(DotnetCoreEncryptionUtils.verifyHashedPassword(Base64.getEncoder().encodeToString(hash), "secret"));
            // A difference only in letter case is enough for verification to fail.
            assertFalse(DotnetCoreEncryptionUtils.verifyHashedPassword(hash, "Secret"));
        }
    }

    @Test
    void verifiesAnAspNetCoreIdentityV3Hash() {
        String hash = "AQAAAAEAACcQAAAAEAECAwQFBgcICQoLDA0ODxAjWSHshzcWbPJ3Xx0PahpgljoVNgms7HmFkuCwBhFKvw==";
        assertTrue(DotnetCoreEncryptionUtils.verifyHashedPassword(hash, "Pa55w0rd!"));
        assertFalse(DotnetCoreEncryptionUtils.verifyHashedPassword(hash, "Pa55w0rd"));
    }

    @Test
    void hashesV3AsAspNetCoreIdentityDoesByDefault() throws Exception {
        // A salt of bytes 0 to 15 makes the output fixed, so it can be compared with the literal.
        byte[] salt = new byte[16];
        for (int i = 0; i < salt.length; i++) {
            salt[i] = (byte) i;
        }
        assertEquals("AQAAAAIAAYagAAAAEAABAgMEBQYHCAkKCwwNDg/x8dy3lo0mDHqARFSCqKJ/Stq/mZpPAaomjsDexOp6tQ==",
                Base64.getEncoder().encodeToString(DotnetCoreEncryptionUtils.hashPassword("Pa55w0rd!", salt, PasswordHasherCompatibilityMode.V3)));
    }

    @Test
    void rejectsEmptyAndUnknownFormats() throws Exception {
        assertFalse(DotnetCoreEncryptionUtils.verifyHashedPassword(new byte[0], "secret"));
        byte[] hash = DotnetCoreEncryptionUtils.hashPassword("secret");
        // Marker 2 is neither V2's 0 nor V3's 1. Verification returns false instead of throwing.
        hash[0] = 2;
        assertFalse(DotnetCoreEncryptionUtils.verifyHashedPassword(hash, "secret"));
    }

    @Test
    void turnsAPkcs1KeyIntoPkcs8() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        PrivateKey key = generator.generateKeyPair().getPrivate();
        byte[] pkcs8 = key.getEncoded();
        // For a 2048-bit RSA key, the PKCS#8 wrapper takes 26 bytes: the outer SEQUENCE header,
        // the version, the algorithm identifier and the OCTET STRING header. The rest is the
        // PKCS#1 RSAPrivateKey.
        byte[] pkcs1 = Arrays.copyOfRange(pkcs8, 26, pkcs8.length);

        PrivateKey result = KeyFactory.getInstance("RSA").generatePrivate(DotnetCoreEncryptionUtils.fromPkcs1Key(pkcs1));
        // Key equality shows that the rewrapped encoding decodes to the same private key.
        assertEquals(key, result);
    }
}
