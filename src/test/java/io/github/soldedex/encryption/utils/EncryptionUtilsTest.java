/*
 * Tests JWK set building and encrypted key-pair storage. A secret key, an RSA pair and an EC pair
 * become a JWK set, and the test checks its order, key types, key IDs and private parts. A non-key
 * argument is refused. generateKeys writes a JSON array of Fernet-encrypted keys to a supplied
 * stream. createKeyPairs reads that array back through the same Fernet and rebuilds the pairs, and
 * a different Fernet key makes reading fail. Algorithm and size lists of different lengths are
 * refused.
 */
package io.github.soldedex.encryption.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKMatcher;
import com.nimbusds.jose.jwk.JWKSelector;
import com.nimbusds.jose.jwk.KeyType;

import io.github.soldedex.fernet.Fernet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

class EncryptionUtilsTest {

    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * One fixed Fernet key is used for both writing and reading, so tokens written in a test can
     * be read back in it.
     */
    private final Fernet fernet = new Fernet("cw_0x689RpI-jtRR7oE8h_eQsKImvJapLeSbXpwF4e4=");

    @Test
    void buildsAJwkSourceWithKeyIds() throws Exception {
        SecretKey secretKey = KeyGenerator.getInstance("HmacSHA256").generateKey();
        KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        KeyPairGenerator ecGenerator = KeyPairGenerator.getInstance("EC");
        ecGenerator.initialize(256);
        KeyPair ec = ecGenerator.generateKeyPair();

        // A matcher built with no criteria selects every key in the set. No security context is
        // needed here, so null is passed.
        List<JWK> keys = EncryptionUtils.jwkSet(secretKey, rsa, ec).get(new JWKSelector(new JWKMatcher.Builder().build()), null);

        assertEquals(3, keys.size());
        assertEquals(KeyType.OCT, keys.get(0).getKeyType());
        assertEquals(KeyType.RSA, keys.get(1).getKeyType());
        assertEquals(KeyType.EC, keys.get(2).getKeyType());
        // The key ID is the SHA-256 hex of the encoded key. For key pairs it is taken from the
        // public key, even though the JWK also holds private parts (checked below).
        assertEquals(DigestUtils.sha256Hex(secretKey.getEncoded()), keys.get(0).getKeyID());
        assertEquals(DigestUtils.sha256Hex(rsa.getPublic().getEncoded()), keys.get(1).getKeyID());
        assertEquals(DigestUtils.sha256Hex(ec.getPublic().getEncoded()), keys.get(2).getKeyID());
        assertTrue(keys.stream().allMatch(JWK::isPrivate));
        assertThrows(GeneralSecurityException.class, () -> EncryptionUtils.jwkSet("not a key"));
    }

    @Test
    void writesAndReadsBackEncryptedKeyPairs() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Algorithms and sizes are paired by index: RSA with 2048 and EC with 256. The supplier
        // returns the same stream each time, so the written JSON can be read from out afterwards.
        EncryptionUtils.generateKeys(new String[]{"RSA", "EC"}, new int[]{2048, 256}, fernet, () -> out, mapper);
        JsonNode written = mapper.readTree(out.toByteArray());
        assertEquals(2, written.size());
        // Entries keep the order of the algorithm list.
        assertEquals("RSA", written.get(0).get(EncryptionUtils.ALGORITHM).asText());

        List<KeyPair> pairs = EncryptionUtils.createKeyPairs(mapper, fernet, () -> new ByteArrayInputStream(out.toByteArray()));

        assertEquals(2, pairs.size());
        for (int i = 0; i < pairs.size(); i++) {
            JsonNode node = written.get(i);
            assertEquals(node.get(EncryptionUtils.ALGORITHM).asText(), pairs.get(i).getPrivate().getAlgorithm());
            // The KEY and PUB fields are Fernet tokens whose plaintexts equal the encoded private
            // and public keys.
            assertArrayEquals(fernet.decrypt(node.get(EncryptionUtils.KEY).asText()), pairs.get(i).getPrivate().getEncoded());
            assertArrayEquals(fernet.decrypt(node.get(EncryptionUtils.PUB).asText()), pairs.get(i).getPublic().getEncoded());
        }
        // Any key other than the writer's fails the HMAC check, so createKeyPairs surfaces a
        // GeneralSecurityException.
        Fernet otherKey = new Fernet("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=");
        assertThrows(GeneralSecurityException.class,
                () -> EncryptionUtils.createKeyPairs(mapper, otherKey, () -> new ByteArrayInputStream(out.toByteArray())));
    }

    @Test
    void refusesMismatchedAlgorithmAndKeySizeLists() {
        // Two algorithms with one size count as a mismatch.
        assertThrows(IllegalArgumentException.class,
                () -> EncryptionUtils.generateKeys(new String[]{"RSA", "EC"}, new int[]{2048}, fernet, ByteArrayOutputStream::new, mapper));
    }
}
