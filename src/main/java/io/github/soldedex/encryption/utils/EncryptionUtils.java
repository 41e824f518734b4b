/*
 * Builds JWK sources from secret keys and key pairs, and generates asymmetric key pairs whose
 * encodings are stored as JSON after passing through a Fernet instance. generateKeys calls
 * generateKey once per algorithm and size and writes the resulting list of maps. createKeyPairs
 * reads that list back and decrypts and decodes each entry into a KeyPair. The map keys algorithm,
 * key and pub are the contract between writer and reader.
 */
package io.github.soldedex.encryption.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.OctetSequenceKey;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;

import io.github.soldedex.fernet.Fernet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.crypto.SecretKey;

import org.apache.commons.codec.digest.DigestUtils;

public class EncryptionUtils {

    /**
     * Name of the SecureRandom algorithm that generateKey passes to the key-pair generator.
     */
    public static final String SHA1_PRNG = "SHA1PRNG";
    public static final String KEY = "key";
    public static final String PUB = "pub";
    public static final String ALGORITHM = "algorithm";

    /**
     * Each key ID is the hex SHA-256 of the encoded key, using the public key for pairs, so a
     * given key always gets the same ID; for pairs the private half is attached to the RSA or EC
     * JWK.
     */
    public static JWKSource<SecurityContext> jwkSet(Object... values) throws GeneralSecurityException {
        List<JWK> keys = new ArrayList<>(values.length);
        for (Object value : values) {
            if (value instanceof SecretKey) {
                SecretKey secretKey = (SecretKey) value;
                String keyID = DigestUtils.sha256Hex(secretKey.getEncoded());
                keys.add(new OctetSequenceKey.Builder(secretKey).keyID(keyID).build());
            } else if (value instanceof KeyPair) {
                KeyPair keyPair = (KeyPair) value;
                PublicKey publicKey = keyPair.getPublic();
                String keyID = DigestUtils.sha256Hex(publicKey.getEncoded());
                if (publicKey instanceof RSAPublicKey) {
                    RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
                    keys.add(new RSAKey.Builder(rsaPublicKey).privateKey(keyPair.getPrivate()).keyID(keyID).build());
                } else if (publicKey instanceof ECPublicKey) {
                    ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
                    keys.add(new ECKey.Builder(Curve.forECParameterSpec(ecPublicKey.getParams()), ecPublicKey)
                            .privateKey(keyPair.getPrivate()).keyID(keyID).build());
                } else {
                    throw new GeneralSecurityException("Unsupported key type: " + publicKey.getClass().getName());
                }
            } else {
                // A null argument matches neither instanceof test and reaches this line, where
                // getClass throws NullPointerException.
                throw new GeneralSecurityException("Unsupported key type: " + value.getClass());
            }
        }
        return new ImmutableJWKSet<>(new JWKSet(keys));
    }


    /**
     * algorithms[i] is paired with keysize[i], so both arrays must be non-null and equally long.
     * Every key is generated before the output stream is requested, so a generation failure writes
     * nothing; the stream is closed after writing and IOException is rethrown unchecked.
     */
    public static void generateKeys(String[] algorithms, int[] keysize, Fernet fernet, Supplier<OutputStream> outputStreamSource, ObjectMapper mapper)
            throws GeneralSecurityException {
        Objects.requireNonNull(algorithms);
        Objects.requireNonNull(keysize);
        if (algorithms.length != keysize.length) {
            throw new IllegalArgumentException("Key size does not match key length");
        }
        List<Map<String, String>> generatedKeys = new ArrayList<>();
        for (int i = 0; i < algorithms.length; i++) {
            generatedKeys.add(generateKey(algorithms[i], keysize[i], fernet));
        }
        try (OutputStream output = outputStreamSource.get()) {
            // The JSON is an array of objects with the fields algorithm, key and pub, the shape
            // createKeyPairs reads.
            mapper.writerWithDefaultPrettyPrinter().writeValue(output, generatedKeys);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Map<String, String> generateKey(String algorithm, int keySize, Fernet fernet)
            throws GeneralSecurityException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(algorithm);
        // SecureRandom.getInstance throws NoSuchAlgorithmException when no provider offers
        // SHA1PRNG.
        SecureRandom secureRandom = SecureRandom.getInstance(SHA1_PRNG);
        keyPairGenerator.initialize(keySize, secureRandom);
        final KeyPair pair = keyPairGenerator.generateKeyPair();
        final PrivateKey privateKey = pair.getPrivate();
        final PublicKey publicKey = pair.getPublic();
        // LinkedHashMap keeps algorithm, key and pub in that order in the written JSON.
        Map<String, String> signature = new LinkedHashMap<>();
        signature.put(ALGORITHM, algorithm);
        // createKeyPairs decodes these bytes as PKCS#8 for the private key and X.509 for the
        // public key, so the round trip relies on getEncoded producing those formats.
        signature.put(KEY, fernet.encrypt(privateKey.getEncoded()));
        signature.put(PUB, fernet.encrypt(publicKey.getEncoded()));
        return signature;
    }

    public static List<KeyPair> createKeyPairs(ObjectMapper mapper, final Fernet fernet, Supplier<InputStream> inputStreamSource)
            throws GeneralSecurityException {
        JsonNode jsonNode;
        try (InputStream inputStream = inputStreamSource.get()) {
            jsonNode = mapper.readTree(inputStream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<KeyPair> keyPairs = new ArrayList<>();
        // Each element needs algorithm, pub and key text fields; the algorithm name selects the
        // KeyFactory and must be one that generateKey used.
        for (JsonNode node : jsonNode) {
            KeyFactory kf = KeyFactory.getInstance(node.get(ALGORITHM).asText());
            byte[] pub = fernet.decrypt(node.get(PUB).asText());
            byte[] key = fernet.decrypt(node.get(KEY).asText());
            PrivateKey privateKey = kf.generatePrivate(new PKCS8EncodedKeySpec(key));
            PublicKey publicKey = kf.generatePublic(new X509EncodedKeySpec(pub));
            keyPairs.add(new KeyPair(publicKey, privateKey));
        }
        return keyPairs;
    }
    
}
