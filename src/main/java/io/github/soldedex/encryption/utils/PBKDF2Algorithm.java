/*
 * Maps each supported PBKDF2 pseudo-random function to the numeric id stored in V3 hashes and to
 * the SecretKeyFactory algorithm name used to derive subkeys.
 */
package io.github.soldedex.encryption.utils;

public enum PBKDF2Algorithm {
    HMAC_SHA1(0, "PBKDF2WithHmacSHA1"),
    HMAC_SHA256(1, "PBKDF2WithHmacSHA256"),
    HMAC_SHA512(2, "PBKDF2WithHmacSHA512");


    /**
     * Id written by writePasswordV3 and read back through fromValue, so changing it stops existing
     * V3 hashes from verifying.
     */
    private final int value;
    private final String algorithm;

    private PBKDF2Algorithm(int value, String algorithm) {
        this.value = value;
        this.algorithm = algorithm;
    }

    /**
     * Reverses getValue; any other id throws, which verifyHashedPasswordV3 catches and reports as
     * a failed match.
     */
    public static PBKDF2Algorithm fromValue(int value) {
        switch (value) {
            case 0:
                return HMAC_SHA1;
            case 1:
                return HMAC_SHA256;
            case 2:
                return HMAC_SHA512;
            default:
                throw new IllegalArgumentException("Algorithm with value " + value + " not supported");
        }
    }

    public int getValue() {
        return value;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
